package SyriVex;

/**
 * Says whether a MaxRows limit may be added to a query: a SELECT of rows without an aggregate
 * function or GROUP BY.
 */
public class LimitChecker {

    private SqlString query;

    public void set(SqlString query) {
        this.query = query;
    }

    public boolean isLimitable() {
        // False for a null query or a statement that is not a JoinNode.
        return query != null && query.getStatement() instanceof JoinNode && !((JoinNode) query.getStatement()).isGrouped();
    }
}
