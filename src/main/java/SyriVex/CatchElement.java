/*
 * Matches a caught RSBException against the node's code attribute and, on a match, runs the node's
 * children through the script runner. setException must come before execute, since execute reads
 * the exception and setException clears the handled flag for each new error. For Java code
 * generation it emits the same test guarded by a caughtEx flag, which the generated code checks
 * and sets, so a later catch guarded by that flag is skipped.
 */
package SyriVex;

/**
 * rsb:catch code="..." inside rsb:try: runs its body for an error of that code ("*" for any
 * error) and then counts the error as handled.
 */
public class CatchElement implements ScriptElement {

    private final ScriptNode node;
    private final String code;
    private RSBException exception;
    private boolean handled;

    public CatchElement(ScriptNode node) {
        this.node = node;
        String c = node.getElement().getAttribute("code");
        // An empty code attribute becomes "*", which catches any error.
        code = c.isEmpty() ? "*" : c;
    }

    public void setException(RSBException ex) {
        exception = ex;
        handled = false;
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public void execute(ConfigModel cm) throws RSBException {
        // Codes compare without regard to case; handled is set before the body runs, so it stays
        // true even if the body throws.
        if (code.equals("*") || code.equalsIgnoreCase(exception.getCode())) {
            handled = true;
            ((ScriptRunner) cm.engine).run(node, cm);
        }
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public void generate(CodeGenerator cg) throws RSBException {
        // Generators other than the Java one only get an unsupported marker for this element.
        if (!(cg instanceof JavaCodeGenerator)) {
            cg.writeUnsupported(getName());
            return;
        }
        JavaCodeGenerator generator = (JavaCodeGenerator) cg;
        generator.append(code.equals("*") ? "if (!" + generator.variableName("caughtEx") + ") {"
                : "if (!" + generator.variableName("caughtEx") + " && \"" + code + "\".equalsIgnoreCase(" + generator.variableName("exr") + ".getCode())) {").newLine().indent();
        generator.append(generator.variableName("caughtEx") + " = true").endStatement();
        for (ScriptNode child : node.getChildren()) {
            ((ScriptElement) child.handler).generate(generator);
        }
        generator.outdent().append("}").newLine();
    }
}
