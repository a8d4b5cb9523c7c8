package SyriVex;

/**
 * The writer of mode 4, whatever the action: the cache database has no bulk-copy writer
 * (DatabaseSession.createBulkCopy), so the rows go in as batched INSERTs.
 */
class BulkCopier extends BulkInserter
{
	public BulkCopier(DatabaseSession session, Logger logger, int logLevel)
	{
		// Same statement and batching as BulkInserter; nothing is overridden.
		super(session, logger, logLevel);
	}
}
