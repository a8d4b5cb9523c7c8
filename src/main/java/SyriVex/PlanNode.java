package SyriVex;

/**
 * The evaluation of a SQL function as its FunctionFactory builds it: the result for the values of
 * the arguments (for an aggregate, the values of its argument over the rows).
 */
public abstract class PlanNode {

    /**
     * Declared to throw Exception, so any failure of the function reaches the caller.
     */
    public abstract Object evaluate(QueryContext context, Object[] args) throws Exception;
}
