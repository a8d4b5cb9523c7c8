package SyriVex;

/**
 * The engine statement of a query: the provider connection runs it and returns its rows.
 */
public class QueryStatement extends AbstractStatement {

    @Override
    protected BinaryDataResult createResult() throws Exception {
        DbConnection conn = getDbConnection();
        // Each call builds a new StatementRequest from the current query and fetch size.
        return conn.execute(createStatement(conn, new StatementRequest(query, fetchSize, null, null)), parameters, queryType);
    }
}
