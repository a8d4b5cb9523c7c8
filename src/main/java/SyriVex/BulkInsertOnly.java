package SyriVex;

/**
 * Writes only the rows whose key is not in the table yet (ACTION_INSERT_IGNORE): INSERT IGNORE.
 */
class BulkInsertOnly extends BulkInserter
{
	public BulkInsertOnly(DatabaseSession session, Logger logger, int logLevel)
	{
		super(session, logger, logLevel);
	}

	@Override
	protected String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex,
			ConverterContext context) throws Exception
	{
		// Swaps the leading INSERT for INSERT IGNORE, so the generated text must start with
		// exactly INSERT.
		return "INSERT IGNORE" + buildInsert(destination, destinationMeta, colIndex).substring("INSERT".length());
	}
}
