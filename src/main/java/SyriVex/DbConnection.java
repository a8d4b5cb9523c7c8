package SyriVex;

/**
 * A provider connection: prepares and runs statements on the data source.
 */
public interface DbConnection {

    DbStatement prepare(StatementRequest request) throws Exception;

    ResultPair describe(DbStatement statement) throws Exception;

    void cancelStatement(DbStatement statement) throws Exception;

    OutputResult execute(DbStatement statement, ParamList parameters, int queryType) throws Exception;
    /**
     * The columns of a table; none when there is no such table or the connection lists none.
     */
    default ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception {
        // Lists no columns; a connection that can describe its tables overrides this.
        return new ColumnMeta[0];
    }
}
