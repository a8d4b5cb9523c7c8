/*
 * Forwards every DbConnection call unchanged to the one connection taken from the SourceAdapter,
 * so preparing, describing, cancelling, executing and looking up columns all run on that source.
 */
package SyriVex;

/**
 * The provider connection of a request whose only rows are those of a source: every statement
 * runs on the source.
 */
class IndexedDatabase implements DbConnection
{
    private final DbConnection source;

    /**
     * The request goes unused. adapter.source is read once here, so if the adapter's field is
     * later reassigned, this object keeps the old connection.
     */
    public IndexedDatabase(ServiceRequest request, SourceAdapter adapter)
    {
        this.source = adapter.source;
    }

    @Override
    public DbStatement prepare(StatementRequest statement) throws Exception
    {
        return source.prepare(statement);
    }

    @Override
    public ResultPair describe(DbStatement statement) throws Exception
    {
        return source.describe(statement);
    }

    @Override
    public void cancelStatement(DbStatement statement) throws Exception
    {
        source.cancelStatement(statement);
    }

    @Override
    public OutputResult execute(DbStatement statement, ParamList parameters, int queryType) throws Exception
    {
        return source.execute(statement, parameters, queryType);
    }

    @Override
    public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception
    {
        return source.getColumns(catalog, schema, table);
    }
}
