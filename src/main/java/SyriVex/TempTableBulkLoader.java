/*
 * Loads rows into a target table through a temporary table. run names and creates the temporary
 * table, shaping it from the source columns or from the destination table, loads the rows into it,
 * merges it into the target, and drops it at the end whether or not the load succeeded. The
 * overridden addBatchRow and flushBatch buffer rows for bulkCopy when the session provides one,
 * and otherwise fall back to the base class's PreparedStatement batching. All of this runs inside
 * one synchronized block on the session lock. mergeIntoTarget can wrap the merge in a transaction.
 */
package SyriVex;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableBulkLoader extends AbstractBulkExecutor
{
	/**
	 * Rows waiting for bulkCopy. The buffer is created on the first addBatchRow and cleared after
	 * each flush that writes. It is only used while bulkCopy is non-null.
	 */
	private Vector<Vector> pendingRows;

	public TempTableBulkLoader(DatabaseSession session, Logger logger,
			int logLevel)
	{
		super(session, logger, logLevel);
	}

	/**
	 * Transfer data to the table.
	 *
	 * @param dataReader
	 *            the data to transfer
	 * @param target
	 *            the tables to store the data
	 * @param fields
	 *            the fields of the target table
	 * @param columnMap
	 *            for each column of the data reader, the index of its field in the target
	 *            table
	 * @param options
	 *            the data transfer options
	 * @throws Exception
	 *             throw this exception if failed.
	 */
	@Override
	public BatchResult run(OutputResult dataReader, TableReference target, ColumnMeta[] fields,
			Integer[] columnMap, ConverterContext options) throws Exception
	{
		// Stays null until processRows returns. It is replaced by an empty BatchResult before
		// returning, so a normal return is never null.
		BatchResult rowsAffected = null;

		PreparedStatement pstmt = null;
		// Assigned as soon as the name is built, so the finally block tries to drop the table even
		// when a later step fails.
		TableReference tempTarget = null;
		try
		{
			if (logger != null)
			{
				logger.log(
						5,
						"[" + session.getSessionId()
								+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
						"Begin to transfer rows into the table {0}.",
						new String[] { target.getQuotedName('[', ']'),
								"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
			}

			// Naming, loading and merging all hold the session lock, so no other block
			// synchronized on that lock runs at the same time.
			synchronized (session.getLock())
			{
				String tempName = options.tempTableSuffix;

				// A null or empty suffix falls back to BulkCacheTransfer.TEMP_TABLE_SUFFIX.
				if (PlatformUtil.isNullOrEmpty(tempName))
				{
					tempName = BulkCacheTransfer.TEMP_TABLE_SUFFIX;
				}

				// Naming example with suffix "tmp": table Orders with no schema becomes
				// Orders_tmp, and sales.Orders becomes sales_Orders_tmp in schema sales.
				if (PlatformUtil.isNullOrEmpty(target.getSchema()))
				{
					tempTarget = new TableReference(target.getCatalog(), target.getSchema(), target.getName()
							+ "_" + tempName);
				}
				else
				{
					tempTarget = new TableReference(target.getCatalog(), target.getSchema(), target.getSchema()
							+ "_" + target.getName() + "_" + tempName);
				}

				// Every later step uses the reference returned by the session, not the one built
				// above.
				tempTarget = session.resolveTable(tempTarget);

				if (options.useSourceMetadata)
				{
					// Source-metadata branch: drops any table of that name and creates it from the
					// reader's own columns.
					tempTarget = prepareTempTable(tempTarget, dataReader.getColumns(),
							options.maxVarLength);
					if (logger != null)
					{
						logger.log(
								2,
								"[" + session.getSessionId()
										+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
								"The temporary table {0} was created by source metadata. ",
								new String[] { tempTarget.getQuotedName('[', ']'),
										"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
					}
					// The temporary table's columns are the reader's columns in the same order, so
					// the identity map fits them.
					pstmt = prepare(tempTarget, dataReader.getColumns(),
							identityMap(dataReader.getColumns()), options);
					ConverterContext newOptions = options.clone();
					// A negative commitSize is derived from batchSize. For example, batchSize 100
					// gives 50000.
					if (newOptions.commitSize < 0)
					{
						newOptions.commitSize = newOptions.batchSize * 500;
					}

					// A null result means there is no bulk copy, and the overridden batching hooks
					// then use the PreparedStatement.
					bulkCopy = session.createBulkCopy(options);
					if (bulkCopy != null)
					{
						bulkCopy.setTarget(tempTarget);
						bulkCopy.setColumns(dataReader.getColumns());

						if (logger != null)
						{
							logger.log(
									5,
									"[" + session.getSessionId()
											+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
									"Use the BulkCopy mode to insert data to temporary table {0}",
									new String[] {
											bulkCopy.getTargetName(),
											"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
						}
					}

					try
					{
						// The finally block runs endTableLoad even when processRows throws.
						session.beginTableLoad(tempTarget);
						rowsAffected = processRows(pstmt, dataReader, dataReader.getColumns(),
								identityMap(dataReader.getColumns()), newOptions);
					}
					finally
					{
						session.endTableLoad(tempTarget);
					}
				}
				else
				{
					// Destination branch: the temporary table is created from the target's
					// definition, and columnMap selects the fields.
					tempTarget = session.createTempTable(target, tempTarget, true, options);
					if (logger != null)
					{
						logger.log(
								2,
								"[" + session.getSessionId()
										+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
								"The temporary table {0} was created by destination metadata. ",
								new String[] { tempTarget.getQuotedName('[', ']'),
										"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
					}
					pstmt = prepare(tempTarget, fields, columnMap, options);
					ConverterContext newOptions = options.clone();
					if (newOptions.commitSize < 0)
					{
						newOptions.commitSize = newOptions.batchSize * 500;
					}

					bulkCopy = session.createBulkCopy(options);
					if (bulkCopy != null)
					{
						bulkCopy.setTarget(tempTarget);
						// Bulk copy columns are the mapped fields, in reader column order.
						bulkCopy.setColumns(DatabaseUtils.selectColumns(fields, columnMap));

						if (logger != null)
						{
							logger.log(
									5,
									"[" + session.getSessionId()
											+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
									"Use the BulkCopy mode to insert data to temporary table {0}",
									new String[] {
											bulkCopy.getTargetName(),
											"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
						}
					}

					try
					{
						session.beginTableLoad(tempTarget);
						rowsAffected = processRows(pstmt, dataReader, fields, columnMap,
								newOptions);
					}
					finally
					{
						session.endTableLoad(tempTarget);
					}
				}

				if (logger != null)
				{
					logger.log(
							5,
							"[" + session.getSessionId()
									+ "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
							"{0} row(s) is inserted into the temporary table {1}",
							new String[] {
									rowsAffected == null ? "0" : rowsAffected.count + "",
									tempTarget.getQuotedName('[', ']'),
									"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
				}

				// The merge runs only after the load succeeded, and still under the lock.
				mergeIntoTarget(tempTarget, target, options);
				if (logger != null)
				{
					logger.log(
							5,
							"[" + session.getSessionId()
									+ "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
							"Merge rows from table {0} to {1}",
							new String[] { tempTarget.getQuotedName('[', ']'),
									target.getQuotedName('[', ']'), "SQL ",
									"Bulk  " }, "SQL ", "Bulk  ");

				}
			}

			if (logger != null)
			{
				logger.log(
						5,
						"[" + session.getSessionId()
								+ "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
						"{0} row(s) is inserted/updated into the table {1}.",
						new String[] {
								rowsAffected == null ? "0" : rowsAffected.count + "",
								target.getQuotedName('[', ']'), "SQL ",
								"Bulk  " }, "SQL ", "Bulk  ");
			}
		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.log(5,
						"[" + session.getSessionId() + "|Q-Id]\t["
								+ "SQL " + "|"
								+ "Bulk  "
								+ "] [Temporary Table Mode] ",
						"Unable to transfer rows. " + PlatformUtil.describe(e), "SQL ",
						"Bulk  ");
			}

			// The failure has already been logged. Rethrowing it still lets the finally block drop
			// the temporary table.
			throw e;
		}
		finally
		{
			if (tempTarget != null)
			{
				// A failed drop is logged and swallowed, so it neither hides the original
				// exception nor the result.
				try
				{
					DatabaseUtils.dropTable(session, tempTarget);

					if (logger != null)
					{
						logger.log(
								5,
								"[" + session.getSessionId()
										+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
								"The temporary table {0} is deleted.",
								new String[] { tempTarget.getQuotedName('[', ']'),
										"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
					}
				}
				catch (Exception e)
				{
					if (logger != null)
					{
						logger.log(
								2,
								"[" + session.getSessionId()
										+ "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
								"Unable to delete the temporary table: {0}. Error: {1}",
								new String[] { tempTarget.getQuotedName('[', ']'),
										PlatformUtil.describe(e), "SQL ",
										"Bulk  " }, "SQL ", "Bulk  ");
					}
				}
			}

			if (pstmt != null)
			{
				// Closed after the drop. An exception here propagates out of finally.
				pstmt.close();
			}
		}

		if (rowsAffected == null)
		{
			rowsAffected = new BatchResult();
		}

		return rowsAffected;
	}

	@Override
	protected String buildSql(TableReference target, ColumnMeta[] fields, Integer[] columnMap,
			ConverterContext options) throws Exception
	{
		ExpressionList<Assignment> values = new ExpressionList<>();

		for (int i = 0; i < columnMap.length; i++)
		{
			// Columns mapped to -1 are skipped, while placeholder numbers keep their position, so
			// @p numbering can have gaps.
			if (columnMap[i].intValue() == -1) continue;

			// Example: columnMap [2,-1,0] assigns fields[2] to @p1 and fields[0] to @p3.
			Assignment value = new Assignment(fields[columnMap[i].intValue()].getName(),
					LiteralExpression.parameter("@p" + (i + 1)));
			values.add(value);
		}

		InsertNode insert = new InsertNode(null);
		insert.setTable(target);
		insert.setValues(values);

		// The session renders the insert node as SQL text.
		return session.generateSql(insert);

	}

	@Override
	protected BatchResult flushBatch(PreparedStatement pstmt) throws Exception
	{
		if (bulkCopy == null)
		{
			return super.flushBatch(pstmt);
		}
		else
		{
			BatchResult rowsAffected = new BatchResult();

			// With nothing buffered, a result with count 0 is returned and nothing is written.
			if (pendingRows != null && pendingRows.size() > 0)
			{
				// The buffered rows are exposed as a result with bulkCopy's columns, so each row's
				// values must follow that column order.
				OutputResult dataReader = new ResultSetBuilder(
						null, null).withColumns(
						bulkCopy.getColumns(), pendingRows).toResult();

				ResultWrapper collectedReader = new ResultWrapper(null,
						dataReader, null);

				bulkCopy.write(collectedReader);
				// The count is set and the buffer cleared only after write returns. If write
				// throws, the rows stay buffered.
				rowsAffected.count = pendingRows.size();
				pendingRows.clear();
			}

			return rowsAffected;
		}
	}

	@Override
	protected void addBatchRow(PreparedStatement pstmt, Object[] rowData)
			throws Exception
	{
		if (bulkCopy == null)
		{
			super.addBatchRow(pstmt, rowData);
		}
		else
		{
			if (pendingRows == null)
			{
				pendingRows = new Vector<Vector>();
			}

			// Values are copied one by one into a new Vector, so the buffered row does not share
			// the rowData array.
			Vector row = new Vector();
			for (int i = 0; i < rowData.length; i++)
			{
				row.add(rowData[i]);
			}

			pendingRows.add(row);
		}
	}

	/**
	 * These temporary data merge to target table.
	 */
	protected void mergeIntoTarget(TableReference tempSource, TableReference target, ConverterContext options)
			throws Exception
	{
		// commit transaction if needed
		boolean useTransaction = options.useTransaction;
		// resumeAutoCommit runs only when useTransaction is set and suspendAutoCommit returned
		// true.
		boolean suspended = false;
		if (useTransaction)
		{
			suspended = suspendAutoCommit();
		}

		if (useTransaction)
		{
			session.beginTransaction();
		}

		try
		{
			session.mergeTable(tempSource, target);

			if (useTransaction)
			{
				session.commit();
			}
		}
		catch (Exception e)
		{
			if (useTransaction)
			{
				try
				{
					// A failed rollback is logged at level 1 and swallowed, so the merge error is
					// the one rethrown.
					session.rollback();
				}
				catch (Exception rollbackException)
				{
					if (logger != null)
					{
						logger.log(
								1,
								"[" + session.getSessionId() + "|Q-Id]\t["
										+ "SQL " + "|"
										+ "Bulk  "
										+ "] ",
								"Unable to rollback transaction. Error: "
										+ PlatformUtil.describe(rollbackException),
								"SQL ",
								"Bulk  ");
					}
				}
			}

			throw e;
		}
		finally
		{
			if (useTransaction && suspended)
			{
				resumeAutoCommit();
			}
		}
	}

	private TableReference prepareTempTable(TableReference tempTargetName, ColumnMeta[] fields,
			int maxVarLen) throws Exception
	{
		try
		{
			// Any failure while checking or dropping is only logged, and creation below is still
			// attempted.
			if (DatabaseUtils.tableExists(session, tempTargetName))
			{
				DatabaseUtils.dropTable(session, tempTargetName);
			}

			if (logger != null)
			{
				logger.log(5,
						"[" + session.getSessionId()
								+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
						"The temporary table {0} was dropped.",
						new String[] { tempTargetName.getQuotedName('[', ']'),
								"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
			}

		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.log(2, "[" + session.getSessionId()
						+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
						"Unable to drop the temporary table {0}.",
						new String[] { tempTargetName.getQuotedName('[', ']'),
								"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
			}
		}

		// Column types come from the session's data type map.
		DatabaseUtils.createTable(session, tempTargetName, fields,
				session.getDataTypeMap(false), null);

		if (logger != null)
		{
			logger.log(5,
					"[" + session.getSessionId()
							+ "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
							"The temporary table {0} was created.",
							new String[] { tempTargetName.getQuotedName('[', ']'),
									"SQL ", "Bulk  " }, "SQL ", "Bulk  ");
		}

		return tempTargetName;
	}

	// maps every column to its own index
	private Integer[] identityMap(ColumnMeta[] fields)
	{
		// Example: three fields give [0,1,2].
		Integer[] map = new Integer[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			map[i] = i;
		}

		return map;
	}

}
