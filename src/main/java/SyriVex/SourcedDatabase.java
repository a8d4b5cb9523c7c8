package SyriVex;

/**
 * Use this connection if this is the only source of rows.
 */
public final class SourcedDatabase extends ServiceRequest
{
    /**
     * Unset until setSource is called; openCursor passes it along as it is.
     */
    private DbConnection source;

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(DbConnection source)
	{
		this.source = source;
	}

    public SourcedDatabase(String shareName)
    {
        super(shareName);
    }

    /**
     * @return <code>TransformHelper</code>
     */
    @Override
    public ServiceHelper createHelper()
    {
        return new TransformHelper();
    }

    /**
     * @return <code>IndexedDatabase</code>
     */
    @Override
    public DbConnection openCursor()
    {
		SourceAdapter dataSource = new SourceAdapter(this, source);

		// Each call wraps the source in a new adapter and database object.
		return new IndexedDatabase(this, dataSource);
    }

	/**
	 * @return the source
	 */
	public DbConnection getSource()
	{
		return source;
	}
}
