package SyriVex;

/**
 * A function whose value is a range of time, from its start up to (not including) its end. A
 * comparison with it tests the range: = within it, <> outside it, < and >= against its start,
 * > and <= against its end.
 */
public abstract class DateRangeFunction extends PlanNode {

    protected final ServiceRequest properties;

    protected DateRangeFunction(ServiceRequest properties) {
        this.properties = properties;
    }

    public abstract String getName();

    public abstract LiteralExpression getStartOfWeek();

    public abstract LiteralExpression getEndOfWeek();

    @Override
    public Object evaluate(QueryContext context, Object[] args) throws Exception {
        if (args.length > 0) {
            throw LicenseExceptionFactory.create("Function", "No parameters are accepted.", new Object[0]);
        }
        // Returns the function itself rather than a value, so the comparison that uses it receives
        // the range and calls test.
        return this;
    }

    public boolean test(Object value, Operator operator) {
        int start = Expression.compareValues(value, getStartOfWeek().getValue());
        int end = Expression.compareValues(value, getEndOfWeek().getValue());
        switch (operator) {
            case EQUAL: return start >= 0 && end < 0;
            case NOT_EQUAL: return start < 0 || end >= 0;
            case LESS: return start < 0;
            case GREATER_EQUAL: return start >= 0;
            case GREATER: return end >= 0;
            // Every other operator is read as <=, which holds for any value before the end.
            default: return end < 0;
        }
    }
}
