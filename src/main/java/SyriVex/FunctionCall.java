/*
 * Represents a SQL function call whose work is done by a PlanNode set through bind, which must run
 * before evaluation because call uses plan and context. A function whose name is an aggregate is
 * evaluated only against a Group, which holds one group's rows and acts as its first row. Every
 * other function evaluates its arguments against the current row and passes the values to the
 * plan. The xs type name from bind decides the reported data type.
 */
package SyriVex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A call of a SQL function: its name and arguments, evaluated by the node that the function's
 * FunctionFactory builds for the query.
 */
public class FunctionCall extends Expression {

    /**
     * A group of rows, read as its first row; an aggregate function takes its values over the rows.
     */
    static class Group extends TreeMap<String, Object> {
        /**
         * All rows of the group; the map entries themselves are a copy of the first row only.
         */
        final List<Map<String, Object>> rows;

        Group(List<Map<String, Object>> rows) {
            // Column names are looked up without case, so "Name" and "NAME" find the same value.
            super(String.CASE_INSENSITIVE_ORDER);
            this.rows = rows;
            // An empty group has no entries, so reading any column from it finds nothing.
            if (!rows.isEmpty()) {
                putAll(rows.get(0));
            }
        }
    }

    private final String name;
    private final ExpressionList<Expression> arguments;
    private PlanNode plan;
    private String typeName;
    private QueryContext context;

    public FunctionCall(String name, ExpressionList<Expression> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public ExpressionList<Expression> getArguments() {
        return arguments;
    }

    /**
     * The function's node for this query, and the xs:type of its result.
     */
    public void bind(PlanNode plan, String typeName, QueryContext context) {
        this.plan = plan;
        this.typeName = typeName;
        this.context = context;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public Object evaluate(Map<String, Object> row) throws SqlException {
        // An aggregate checks the row type first, so SUM(x) in a WHERE condition, where a plain
        // row is passed, fails with the verification error.
        if (AggregateFunctions.isAggregate(name)) {
            if (!(row instanceof Group)) {
                throw LicenseExceptionFactory.create("Verification", "The aggregate function {0} is allowed only in the select list, HAVING and ORDER BY.", new Object[]{name});
            }
            return aggregate(((Group) row).rows);
        }
        // Arguments are evaluated left to right against the same row, and their results keep that
        // order in values.
        Object[] values = new Object[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments.get(i).evaluate(row);
        }
        return call(values);
    }

    /**
     * An aggregate over the rows: the function takes the values of its argument.
     */
    public Object aggregate(List<Map<String, Object>> rows) throws SqlException {
        // Exactly one argument is required, which is why the message states the range as 1 to 1.
        if (arguments.size() != 1) {
            throw LicenseExceptionFactory.create("Function", "The function {0} takes {1} to {2} arguments.", new Object[]{name, 1, 1});
        }
        // The single argument is evaluated once per row; SUM(x) over three rows passes {x1, x2,
        // x3} to the plan as one array.
        Object[] values = new Object[rows.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments.get(0).evaluate(rows.get(i));
        }
        return call(values);
    }

    /**
     * A SqlException passes through unchanged; any other exception is wrapped under the "Function"
     * category with its formatted message.
     */
    private Object call(Object[] values) throws SqlException {
        try {
            return plan.evaluate(context, values);
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException("Function", ExceptionFormatter.format(e), e);
        }
    }

    @Override
    public DataType getDataType() {
        // "datetime" maps to DATETIME and "string" to STRING; every other name, including null
        // before bind, maps to NUMBER.
        return "datetime".equals(typeName) ? DataType.DATETIME : "string".equals(typeName) ? DataType.STRING : DataType.NUMBER;
    }

    @Override
    public void accept(VisitorContext v) throws Exception {
        // Only the arguments are visited; the call itself is not passed to the visitor.
        for (Expression e : arguments) {
            e.accept(v);
        }
    }

    @Override
    public String toString() {
        // Prints as NAME(arg, arg), for example "SUM(a, b)"; the COUNT(*) literal prints "*", so
        // that call prints as COUNT(*).
        StringBuilder b = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            b.append(i > 0 ? ", " : "").append(arguments.get(i));
        }
        return b.append(')').toString();
    }
}
