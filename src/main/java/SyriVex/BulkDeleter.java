package SyriVex;

/**
 * Deletes the rows of the cache table that have the keys of the source rows (ACTION_DELETE).
 */
class BulkDeleter extends BulkUpdater
{
	public BulkDeleter(DatabaseSession session, Logger logger, int logLevel)
	{
		super(session, logger, logLevel);
	}

	@Override
	protected String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex,
			ConverterContext context) throws Exception
	{
		// Only key columns are bound; keyCondition also fills keyPositions, which bindValues
		// reads.
		return "DELETE FROM " + SqlGenerator.getInstance().quoteTable(destination) + " WHERE " + keyCondition(destinationMeta, colIndex);
	}

	@Override
	protected Object[] bindValues(Object[] row)
	{
		// One value per key column, in keyCondition's order: keys at row positions 0 and 2 give
		// {row[0], row[2]}.
		Object[] values = new Object[keyPositions.size()];
		for (int k = 0; k < values.length; k++)
		{
			values[k] = row[keyPositions.get(k)];
		}
		return values;
	}
}
