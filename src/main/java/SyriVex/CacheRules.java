package SyriVex;

/**
 * Which statement kinds keep their parameters out of the query text: a batch binds new values for
 * every row, so its text stays with the parameters.
 */
public class CacheRules {

    public static boolean isCacheable(int queryType) {
        // Only batch statements count; every other type returns false.
        return queryType == AbstractStatement.STATEMENT_BATCH;
    }
}
