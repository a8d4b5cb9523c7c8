package SyriVex;

/**
 * A source connection as the rows of a request.
 */
class SourceAdapter
{
    /**
     * The connection is held as given.
     */
    final DbConnection source;

    public SourceAdapter(ServiceRequest request, DbConnection source)
    {
        this.source = source;
    }
}
