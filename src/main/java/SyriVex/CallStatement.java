package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of a procedure: CALL name(args), {call name(args)}, or EXEC name [param = value, ...].
 * The arguments are literals or parameters; an EXEC argument may be named.
 */
public class CallStatement extends SqlStatement {

    private final ExpressionList<LiteralExpression> arguments = new ExpressionList<LiteralExpression>();
    private final List<String> argumentNames = new ArrayList<String>();

    private final boolean exec;

    public CallStatement(StatementContext context, TableReference procedure, boolean exec) {
        super(context);
        // The procedure is held as the statement's target.
        this.target = procedure;
        this.exec = exec;
    }

    public boolean isExec() {
        return exec;
    }

    public void addArgument(String name, LiteralExpression value) {
        // Both lists grow together, keeping a name and its value at the same index.
        argumentNames.add(name);
        arguments.add(value);
    }

    @Override
    public ExpressionList getArguments() {
        return arguments;
    }

    /**
     * The name an EXEC gave the argument at that position; null for a positional one.
     */
    public String getArgumentName(int i) {
        // Throws IndexOutOfBoundsException past the last argument.
        return argumentNames.get(i);
    }

    @Override
    public ExpressionList getExpressions() {
        // The arguments are the statement's only expressions.
        return arguments;
    }
}
