package SyriVex;

/**
 * Writes each row with REPLACE (ACTION_REPLACE): a row with the key of an existing one takes its place.
 */
class BulkReplacer extends BulkInserter
{
	public BulkReplacer(DatabaseSession session, Logger logger, int logLevel)
	{
		super(session, logger, logLevel);
	}

	@Override
	protected String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex,
			ConverterContext context) throws Exception
	{
		// Only the first word changes: REPLACE INTO table (...) VALUES (...), with the same
		// placeholders as the INSERT.
		return "REPLACE" + buildInsert(destination, destinationMeta, colIndex).substring("INSERT".length());
	}
}
