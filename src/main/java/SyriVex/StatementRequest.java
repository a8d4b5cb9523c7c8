package SyriVex;

/**
 * What a provider is asked to prepare: the query and how many rows to fetch at a time.
 */
public class StatementRequest {

    private final SqlString query;
    private final int fetchSize;

    public StatementRequest(SqlString query, int fetchSize) {
        this(query, fetchSize, null, null);
    }

    /**
     * options and parent are not kept; only the query and fetch size are stored.
     */
    public StatementRequest(SqlString query, int fetchSize, Object options, Object parent) {
        this.query = query;
        this.fetchSize = fetchSize;
    }

    public SqlString getQuery() {
        return query;
    }

    public int getFetchSize() {
        return fetchSize;
    }
}
