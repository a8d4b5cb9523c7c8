/*
 * Loads batches of rows into a cache table through a database session. First it brings the table's
 * schema in line with the source columns, then it hands the rows to a bulk executor chosen from
 * the action and the options. transfer drives each call: it builds or reuses a TableState,
 * resolves the cache columns (which may drop, back up, create or alter the table) and maps the row
 * columns onto them. It then calls transferRows, which may truncate the table, narrow the action,
 * run the executor and replay duplicate rows the executor cached. The TableState is shared by all
 * these steps and outlives a call only while options.keepCache is set. Schema edits are gated by
 * options.allowsChange flags and by what the provider reports it supports.
 */
package SyriVex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The single state field is not keyed by table, so a kept state is reused for whatever table the
 * next transfer call names.
 */
class BulkCacheTransfer implements BatchTransfer 
{
	/**
	 * Progress of one table across the steps of a transfer: resolveColumns fills exists,
	 * tempCreated and possibly backup, transferRows reads them to decide on truncation and action
	 * narrowing, and backupAndTruncate sets truncated.
	 */
	class TableState
	{
		/**
		 * Created lazily by resolveColumns or backupAndTruncate only while null, restored by
		 * transferRows when its executor phase fails, and discarded by transfer after a success
		 * without keepCache.
		 */
		public TableBackup backup = null;
		public ColumnMeta[] columns = null;
		/**
		 * Rebuilt on every transfer call; each entry indexes into columns, and -1 marks a row
		 * column with no cache column.
		 */
		public Integer[] columnMap = null;
		public boolean exists = false;
		/**
		 * Set only when resolveColumns created the table; it suppresses truncation and lets
		 * optimizeAction fall back to plain inserts.
		 */
		public boolean tempCreated = false;
		/**
		 * Set only after a truncate succeeds, so a kept state truncates a table at most once.
		 */
		public boolean truncated = false;
	}

	/**
	 * Result of diffColumns: added holds source columns with no cached match, removed holds cached
	 * columns no source column matched, and changed holds matched pairs whose compare flags are
	 * nonzero.
	 */
	class SchemaDiff
	{
		public ColumnMeta[] added;
		public ColumnMeta[] removed;
		public ColumnDiff[] changed;
	}

	/**
	 * An action of NO_ACTION means no explicit action is set, so getAction falls back to the default
	 * given to the constructor.
	 */
	public static final int NO_ACTION = 0;
	/**
	 * The codes are not in declaration order; createTransferAction maps each one to an executor,
	 * and under mode flag 2 any other value throws.
	 */
	public static final int ACTION_UPSERT = 1;
	public static final int ACTION_INSERT_IGNORE = 6;
	public static final int ACTION_REPLACE = 2;
	public static final int ACTION_INSERT = 3;
	public static final int ACTION_DELETE = 4;
	public static final int ACTION_UPDATE = 5;

	public static final String TEMP_TABLE_SUFFIX = "cdata_d_temp";

	protected DatabaseSession provider;
	protected Logger logger;
	protected int logLevel;
	protected TableState state;

	private int defaultAction;
	/**
	 * Starts as NO_ACTION, so setAction(NO_ACTION) restores the constructor's default.
	 */
	private int action;
	/**
	 * Both lists are built lazily by getTypeChangeLevel and ordered from narrowest to widest,
	 * which isAfterInList relies on.
	 */
	private java.util.List<Integer> integerTypes;
	private java.util.List<Integer> floatTypes;

	public BulkCacheTransfer(DatabaseSession provider, Logger logger, int logLevel)
	{
		// The default action is ACTION_UPSERT.
		this(provider, logger, logLevel, ACTION_UPSERT);
	}

	/**
	 * State stays null until the first transfer call, and action starts unset so getAction yields
	 * the given default.
	 */
	public BulkCacheTransfer(DatabaseSession provider, Logger logger, int logLevel, int action)
	{
		this.provider = provider;
		this.logger = logger;
		this.logLevel = logLevel;
		this.defaultAction = action;
		this.action = NO_ACTION;
		this.state = null;
	}

	/**
	 * For example, with default ACTION_UPSERT and no setAction call this returns 1; after
	 * setAction(ACTION_DELETE) it returns 4.
	 */
	public int getAction()
	{
		if (action == NO_ACTION)
		{
			return this.defaultAction;
		}
		return this.action;
	}

	public void setAction(int value)
	{
		action = value;
	}

	public void onBegin(TableReference tableName)
	{
		//Do nothing
	}

	public void onEnd(TableReference table) 
	{
		//do nothing
	}

	/**
	 * Schema work runs on every call even when no rows are written, and the returned result is an
	 * empty BatchResult unless transferRows ran.
	 */
	@Override
	public BatchResult transfer(OutputResult rows, TableReference table, ConverterContext options) throws Exception
	{
		if (state == null)
		{
			state = new TableState();
		}

		// On a failure the state is dropped as well unless keepCache is set, so a later call does
		// not reuse the columns, backup or flags of the failed one.
		try
		{
			BatchResult result = new BatchResult();
			// Columns are resolved only for a fresh state or when mode flag 1 is set; otherwise
			// the columns of the kept state are reused as they are.
			if (state.columns == null || options.hasMode(1))
			{
				ColumnMeta[] rcolumns = rows.getColumns();
				// Drops source columns whose name equals options.ignoredName; for example a, x, b
				// with ignoredName x leaves a, b.
				if (options.filterIgnored && options.filterEnabled)
				{
					// Filter ignored columns
					ColumnMeta[] filteredColumns = new ColumnMeta[rcolumns.length];
					// j counts kept columns, so copyOf trims the unused null tail of
					// filteredColumns.
					int j = 0;
					for (int i = 0; i < rcolumns.length; i++)
					{
						if (!PlatformUtil.namesEqual(rcolumns[i].getColumnName(), options.ignoredName))
						{
							filteredColumns[j++] = rcolumns[i];
						}
					}
					rcolumns = java.util.Arrays.copyOf(filteredColumns, j);
				}

				state.columns = this.resolveColumns(state, table, rcolumns, options);
			}

			// The map is built from the full row columns rather than the filtered list, so its
			// length follows the rows' own layout.
			state.columnMap = provider.mapColumns(rows.getColumns(), state.columns, options);
			// With a buffer size of 0 or 1 no rows are written here, though the table may already
			// have been created or altered.
			if (options.bufferSize > 1)
			{
				result =  transferRows(rows, table, options);
			}

			// Without keepCache the backup is no longer needed after a success, and the state is
			// cleared so the next call starts over.
			if (!options.keepCache)
			{
				if (state.backup != null)
				{
					state.backup.discard(table);
					state.backup = null;
				}
				state = null;
			}

			return result;
		}
		catch (Exception ex)
		{
			// The backup is not discarded on this path; the state is simply dropped and the
			// exception rethrown.
			if (!options.keepCache)
			{
				state = null;
			}
			throw ex;
		}
	}

	/**
	 * Steps run in a fixed order: optional truncation, action narrowing, the main executor, a
	 * second pass over duplicate rows, then an optional commit. A failure inside backupAndTruncate
	 * occurs before the try block, so it is not followed by a restore.
	 */
	protected BatchResult transferRows(OutputResult rows, TableReference table, ConverterContext options) throws Exception
	{
		// This local shadows the field and starts from the effective action, so narrowing it never
		// changes what later calls see.
		int action = getAction();

		// An existing table is emptied before loading, once per kept state, so later batches keep
		// the rows of earlier ones. ACTION_DELETE never truncates, and a table this transfer just
		// created is already empty.
		if ((ACTION_DELETE != action) && options.hasAction(1)
			&& state.exists && !state.tempCreated && !state.truncated)
		{
			backupAndTruncate(state, table, options);
		}

		try
		{
			// Narrowing applies only under mode flag 2 with writeMode 0; in every other case the
			// configured action is used as is.
			if (options.hasMode(2) && options.writeMode == 0)
			{
				action = optimizeAction(logger, table, state, action, options);
			}

			AbstractBulkExecutor executor = createTransferAction(options, action);
			// The executor receives this instance as its listener, and so does the executor of the
			// duplicate pass.
			executor.setListener(this);
			BatchResult result = executor.run(rows, table, state.columns, state.columnMap, options);

			// Update duplicate rows
			HashMap cache = executor.getCache();
			// Only a non-empty executor cache triggers the duplicate pass; its keys are ignored
			// and only Object[] values become rows.
			if(cache != null && cache.size() > 0)
			{
				// The elapsed time covers building the duplicate rows and running the second
				// executor.
				Long startTime = System.currentTimeMillis();
				boolean hasRows = false;
				List mappedColumns = new ArrayList();
				// The duplicates' columns follow columnMap order, and unmapped entries (-1) are
				// skipped. For example, the map {2,-1,0} yields cache columns 2 and 0, in that
				// order.
				for(int i = 0; i < state.columnMap.length; i++)
				{
					if(state.columnMap[i] != -1)
						mappedColumns.add(state.columns[state.columnMap[i]]);
				}
				// The List is raw, so its entries are cast one by one into the array DuplicateRows
				// needs.
				ColumnMeta[] columns = new ColumnMeta[mappedColumns.size()];
				for (int i = 0; i < mappedColumns.size(); i++)
				{
					columns[i] = (ColumnMeta)mappedColumns.get(i);
				}
				DuplicateRows duplicates = new DuplicateRows(columns);
				for (Object obj : cache.values())
				{
					if(obj != null && obj instanceof Object[])
					{
						duplicates.addRow((Object[])obj);
						hasRows = true;
					}
				}
				if(hasRows)
				{
					if(logger != null)
						logger.log(2, "[" + provider.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ", 
						"Begin updating duplicate rows.", "SQL ", "Bulk  ");
					DatabaseMeta metaInfo = provider.getDatabaseMeta();
					// The duplicates go through an update executor only when writeMode is not 3
					// and the database metadata type matches the text UPDATE; otherwise they are
					// inserted.
					if(options.writeMode != 3 && PlatformUtil.sameText(metaInfo.type, "UPDATE"))
					{
						executor = createTransferAction(options, ACTION_UPDATE);					
					}
					else
					{
						executor = createTransferAction(options, ACTION_INSERT);
					}
					executor.setListener(this);
					// The result of this second run is not merged, so the returned result counts
					// only the main executor's work.
					executor.run(duplicates, table, state.columns, state.columnMap, options);
				}
				// The completion line is logged even when no cache value was an Object[] and
				// nothing was run.
				Long endTime = System.currentTimeMillis();
				if(logger != null)
					logger.log(2, "[" + provider.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ", 
					"Completed updating Duplicate Rows. Elapsed time: " + (endTime - startTime) + "ms", "SQL ", "Bulk  ");
			}

			// A failed commit is only logged; the method still returns the executor's result.
			if (options.cleanup)
			{
				try
				{
					provider.commit();
				}
				catch(Exception ex)
				{
					if (logger != null)
					{
						logger.log(2, "[" + provider.getSessionId() + "|Q-Id]\t[SQL |Bulk  ] ", 
							"Commit the cleanup actions is failed. Error:" + PlatformUtil.describe(ex), "SQL ", "Bulk  ");
					}
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			// The backup, if any, is restored before the exception propagates, so a failed load
			// leaves the earlier table contents in place.
			if (state.backup != null)
			{
				state.backup.restore(table);
			}

			throw ex;
		}
	}

	// prepares the cache table for the source columns and returns the columns of the cache table
	protected ColumnMeta[] resolveColumns(TableState state, TableReference table, ColumnMeta[] dsColumns, ConverterContext options) throws Exception
	{
		boolean tableExists = false;
		ColumnMeta[] realSchema = null;
		// get the table structure of the corresponding table
		try
		{
			// A failed schema lookup is swallowed and treated as a missing table, which then leads
			// to creation when supported.
			realSchema = provider.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		}
		catch (Exception ex)
		{
		}

		// find out the table exists or not
		tableExists = (realSchema != null && realSchema.length > 0);

		// ACTION_DELETE performs no DDL. The returned columns are merged in memory from the source
		// and the cached schema.
		if (ACTION_DELETE == getAction())
		{
			// skip table manipulation for this action
			state.exists = tableExists;
			// ACTION_DELETE returns before any DDL, so it never drops, backs up, creates or alters
			// the table.
			return mergeColumns(dsColumns, realSchema, options);
		}

		// drop or back up the existing table first
		if (tableExists && options.allowsChange(1))
		{
			// dropMode 0 drops the table only if the provider supports it; any other dropMode
			// backs it up. Both paths clear tableExists, so the table is then recreated when
			// creation is supported.
			if (options.dropMode == 0)
			{
				if (provider.supports(4))
				{
					dropTable(table);
					tableExists = false;
				}
				else
				{
					log(2, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table dropping operation.", null);
				}
			}
			else
			{
				// A backup made by an earlier call of a kept state is reused rather than replaced.
				if (state.backup == null)
				{
					state.backup = new CacheTableBackup(provider, logger);
				}

				log(4, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Backup the table '{0}'", new String[]{table.getDisplayName()});
				state.backup.backup(table);
				tableExists = false;
			}
		}

		// if table exists, modify columns in table
		boolean structureChanged = false;
		// An existing table is altered only when the provider supports it, and structureChanged is
		// true only if at least one DDL statement ran.
		if (tableExists)
		{
			if (provider.supports(2))
			{
				// align the cache table schema with the source columns
				if (alterTableSchema(table, dsColumns, realSchema, options))
				{
					structureChanged = true;
				}
			}
			else
			{
				log(2, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table schema alteration operation.", null);
			}
		}
		else
		{
			// A newly created table marks tempCreated, which later skips truncation and lets
			// optimizeAction switch to inserts.
			if (provider.supports(1))
			{
				// if table doesn't exist, create it from the source columns
				createTempTable(table, dsColumns, options.scaleFactor);
				structureChanged = true;
				tableExists = true;
				state.tempCreated = true;
			}
			else
			{
				log(2, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table creation operation.", null);
			}
		}

		state.exists = tableExists;
		if (structureChanged)
		{
			// After DDL the in-memory schema is stale, so it is read back from the provider.
			realSchema = provider.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		}

		// real schema is empty
		if (realSchema == null || realSchema.length == 0)
		{
			// the provider cannot create tables, use dsColumns instead
			if ((!provider.supports(1)) && (dsColumns != null) && (dsColumns.length > 0))
			{
				// Source columns stand in for the schema only when the provider cannot create
				// tables; otherwise an empty schema is an error.
				realSchema = normalizeColumnNames(dsColumns);
			}
			else
			{
				// unable to obtain the table schema
				throw new Exception(MessageFormatter.format("Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", new String[]{table.getName(), provider.getDatabaseName()}));
			}
		}

		return realSchema;
	}

	/**
	 * A nonzero dropMode backs the table up before truncating; dropMode 0 truncates with no
	 * backup. The truncated flag is set only after the truncate succeeds, and a failure is logged
	 * and rethrown.
	 */
	protected void backupAndTruncate(TableState state, TableReference table, ConverterContext options) throws Exception
	{
		if (options.dropMode != 0)
		{
			if (state.backup == null)
			{
				state.backup = new SqlTableBackup(provider, logger);
			}

			log(4, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Backup the table '{0}'", new String[]{table.getDisplayName()});
			state.backup.backup(table);

			log(4, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Truncate the table '{0}'.", new String[]{table.getDisplayName()});
		}

		try
		{
			DatabaseUtils.truncateTable(provider, table);
			state.truncated = true;
		}
		catch (Exception e)
		{
			log(4, "[" + provider.getSessionId() + "|Q-Id]\t[Bulk  |Cache ] ", "Unable to truncate the table '{0}'.", new String[]{table.getDisplayName()});
			throw e;
		}
	}

	// create temp table
	protected TableReference createTempTable(TableReference table, ColumnMeta[] columns, int scaleFactor) throws Exception
	{
		if (table == null || columns == null || columns.length < 1)
		{
			throw new Exception("Lack of table name or the column information for creating table.");
		}

		ExpressionList<ColumnMetadata> infos = new ExpressionList<ColumnMetadata>();
		for (int i = 0; i < columns.length; i++) 
		{
			ColumnMeta col = columns[i];
			ColumnMetadata colInfo = DatabaseUtils.toColumnInfo(col);
			colInfo.included = true;
			
			// VARCHAR sizes are widened by scaleFactor; for example size 50 with factor 4 becomes
			// 200, which getSizeChangeLevel later divides back out.
			if (columns[i].getSqlType() == Types.VARCHAR) 
			{
				colInfo.size = "" + (columns[i].getSize() * scaleFactor);
			}

			if (provider.getDatabaseMeta().supportsUnsigned && PlatformUtil.toBoolean(col.getAttribute("isUnsigned"), false))
			{
				colInfo.dataType = DatabaseUtils.toUnsignedType(colInfo.dataType);
			}

			// The data source type is applied last, so it overrides the unsigned mapping above.
			if (col.getAttribute("DataSourceDataType") != null)
			{
				colInfo.dataType = col.getAttribute("DataSourceDataType");
			}

			infos.add(colInfo);
		}

		CreateTableNode createTableNode = new CreateTableNode(null);
		createTableNode.setTable(table);
		createTableNode.setColumns(infos);

		// This method, addColumn and dropColumn create the generator by a fixed dialect name,
		// while dropTable, changeColumnType and renameColumn use the shared instance.
		SqlGenerator generator = SqlGenerator.create("Sqlite");
		StatementRequest request = new StatementRequest(SqlString.of(generator.generate(createTableNode)), 1);
		logQuery(logger, 4, request.getQuery(), null);

		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(request);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}

		return table;
	}

	// drop table
	protected void dropTable(TableReference table) throws Exception
	{
		// Runs a drop statement for the table; resolveColumns calls it only when dropMode is 0 and
		// the provider supports dropping.
		DropTableNode node = new DropTableNode(null);
		node.setTable(table);

		SqlGenerator generator = SqlGenerator.getInstance();
		StatementRequest request = new StatementRequest(SqlString.of(generator.generate(node)), 1);
		logQuery(logger, 4, request.getQuery(), null);
		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(request);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	// Alter the cache table schema to match the source columns
	protected boolean alterTableSchema(TableReference table, ColumnMeta[] dsColumns, ColumnMeta[] realColumns, ConverterContext options) throws Exception
	{
		// Returns true when a column was added, renamed, retyped, resized or dropped, so that
		// resolveColumns reads the schema again.
		boolean altered = false;
		SchemaDiff diffs = null;
		if (dsColumns != null && realColumns != null)
		{
			diffs = diffColumns(dsColumns, realColumns, options);
		}
		else
		{
			return false;
		}

		// Source columns not found in the cache table
        for (ColumnMeta col : diffs.added)
        {
            if (logger != null)
            {
                logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t{1}|{2}] Column [{0}] can't be found in the cache.", 
                    new String[]{col.getDisplayName(), "META", "Cache "}, "META", "Cache ");
            }

            // Without permission to add columns the load cannot go on, so this throws rather than
            // skipping like the other change kinds.
            if (!options.allowsChange(2))
            {
                throw LicenseExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
            }
            try
            {
                addColumn(table, col, options.scaleFactor);
                if (logger != null)
                {
                    logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t{1}|{2}] The column [{0}] has been added to the schema.", 
                        new String[]{col.getDisplayName(), "META", "Schema"}, "META", "Schema");
                }

                altered = true;
            }
            catch (Exception ex)
            {
                if (logger != null)
                {
                    logger.log(1, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Unable to add the column [{0}] to the schema. {1}", 
                        new String[]{col.getDisplayName(), PlatformUtil.describe(ex), "META", "Schema"}, "META", "Schema");
                }

                throw ex;
            }

		}

		// Columns that differ between the source and the cache table
        for (ColumnDiff colDiff : diffs.changed)
        {
            // Column name altered
            if (colDiff.hasChange(4))
            {
                if (logger != null)
                {
                    logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Column name [{0}] does not match the name [{1}] found in the cache.", 
                        new String[]{colDiff.schemaColumn.getDisplayName(), colDiff.cachedColumn.getColumnName(), "META", "Cache "}, "META", "Cache ");
                }

                // The continue skips the whole diff, so a column that needs both a rename and a
                // type or size change gets neither when renaming is not allowed.
                if (!options.allowsChange(8))
                {
                    if (logger != null)
                    {
                        logger.log(2, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] Skip the rename operation for column [{0}].", 
                            new String[]{colDiff.cachedColumn.getColumnName(), "META", "Schema"}, "META", "Schema");
                    }
                    continue;
                }


                try
                {
                    // The cached column's name is replaced by the source display name, which is
                    // the name compareColumns found missing.
                    renameColumn(table, colDiff.cachedColumn, colDiff.schemaColumn);
                    if (logger != null)
                    {
                        logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] The column [{0}] has been modify from the schema.", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), "META", "Schema"}, "META", "Schema");
                    }

                    altered = true;		
                }
                catch (Exception ex)
                {
                    if(logger != null)
                    {
                        logger.log(1, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] from the schema. {1}", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), PlatformUtil.describe(ex), "META", "Schema"}, "META", "Schema");
                    }
                    throw ex;
                }
            }

            // data type (for example, int and long) of column altered
            if (colDiff.hasChange(2))
            {
                if (logger != null)
                {
                    logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), colDiff.schemaColumn.getSqlType() + "", colDiff.cachedColumn.getSqlType() + "", "META", "Cache "}, "META", "Cache ");
                }

                // A type change takes the place of a size check through the else branch below, so
                // a column flagged for both runs only this one changeColumnType call.
                if (!options.allowsChange(32))
                {
                    if (logger != null)
                    {
                        logger.log(2, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] Skip the data type alteration for column [{0}].", 
                            new String[]{colDiff.cachedColumn.getColumnName(), "META", "Schema"}, "META", "Schema");
                    }
                    continue;
                }

                try
                {
                    changeColumnType(table, colDiff.cachedColumn, colDiff.schemaColumn, options.scaleFactor);
                    if(logger != null)
                    {
                        logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] The column [{0}] data type has been modified from the schema.", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), "META", "Schema"}, "META", "Schema");
                    }
                    altered = true;					
                }
                catch (Exception ex)
                {
                    if (logger != null)
                    {
                        logger.log(1, "", 
                            "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] data type from the schema. {1}", 
                        new String[]{colDiff.schemaColumn.getDisplayName(), PlatformUtil.describe(ex), "META", "Schema"}, "META", "Schema");
                    }
                    throw ex;
                }
            }
            else if (colDiff.hasChange(1))
            {
                if (logger != null)
                {
                    logger.log(2, "", "[" + provider.getSessionId() + "|Q-Id]\t[{3}|{4}] Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", 
                        new String[]{colDiff.schemaColumn.getDisplayName(), colDiff.schemaColumn.getSize() + "", colDiff.cachedColumn.getSize() + "", "META", "Cache "}, "META", "Cache ");
                }

                // Size changes need their own permission, separate from the type-change permission
                // checked above.
                if (!options.allowsChange(16))
                {
                    if (logger != null)
                    {
                        logger.log(2, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] Skip the column size alteration for column [{0}].", 
                            new String[]{colDiff.cachedColumn.getColumnName(), "META", "Schema"}, "META", "Schema");
                    }
                    continue;
                }

                try
                {
                    changeColumnType(table, colDiff.cachedColumn, colDiff.schemaColumn, options.scaleFactor);
                    if (logger != null)
                    {
                        logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] The column [{0}] size has been modify from the schema.", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), "META", "Schema"}, "META", "Schema");
                    }
                    altered = true;					
                }
                catch (Exception ex)
                {
                    if (logger != null)
                    {
                        logger.log(1, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] size from the schema. {1}", 
                            new String[]{colDiff.schemaColumn.getDisplayName(), PlatformUtil.describe(ex), "META", "Schema"}, "META", "Schema");
                    }
                    throw ex;
                }
            }
        }

        // Columns in the cache table not found in the source
        for (ColumnMeta col : diffs.removed)
        {
            if (logger != null)
            {
                logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] Column [{0}] in the cache can't be found from the schema.", 
                    new String[]{col.getColumnName(), "META", "Schema"}, "META", "Schema");
            }
            // Extra cache columns are dropped only with permission; otherwise they stay in the
            // table and in the re-read schema.
            if (!options.allowsChange(4))
            {
                if (logger != null)
                {
                    logger.log(2, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] Skip the drop column operation for column [{0}].",
                        new String[]{col.getColumnName(), "META", "Schema"}, "META", "Schema");
                }
                continue;
            }
            try
            {
                dropColumn(table, col);
                if (logger != null)
                {
                    logger.log(5, "", "[" + provider.getSessionId() + "|Q-Id]\t[{1}|{2}] The column [{0}] has been drop from the schema.", 
                        new String[]{col.getDisplayName(), "META", "Schema"}, "META", "Schema");
                }

                altered = true;
            }
            catch (Exception ex)
            {
                if (logger != null)
                {
                    logger.log(1, "", "[" + provider.getSessionId() + "|Q-Id]\t[{2}|{3}] Unable to drop the column [{0}] from the schema. {1}", 
                        new String[]{col.getDisplayName(), PlatformUtil.describe(ex), "META", "Schema"}, "META", "Schema");
                }
                throw ex;
            }
        }

		return altered;
	}

	/**
	 * Runs an add-column statement for one column, with VARCHAR sizes scaled the same way
	 * createTempTable scales them.
	 */
	protected void addColumn(TableReference table, ColumnMeta column, int scaleFactor) throws Exception
	{
		if (table == null || column == null)
		{
			throw new Exception("Lack of table name or the column information for adding column.");
		}

		ExpressionList<ColumnMetadata> infos = new ExpressionList<ColumnMetadata>();
		ColumnMetadata info = DatabaseUtils.toColumnInfo(column);
		info.included = true;
		if (column.getSqlType() == Types.VARCHAR) 
		{
			info.size = "" + (column.getSize() * scaleFactor);
		}
		infos.add(info);
		ColumnDefinitionList definitions = new ColumnDefinitionList(infos, false, false);
		AlterTableNode alteration = new AlterTableNode(false, definitions);
		alteration.setTable(table);
		
		SqlGenerator generator = SqlGenerator.create("Sqlite");
		StatementRequest statementRequest = new StatementRequest(SqlString.of(generator.generate(alteration)), 1);
		logQuery(logger, 4, statementRequest.getQuery(), null);
		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(statementRequest);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Retypes or resizes the cache column while keeping its cached name, using the source column's
	 * definition. For DECIMAL the precision and scale never shrink: a table column of 18,4 against
	 * a source of 10,2 keeps size 18 and scale 4.
	 */
	protected void changeColumnType(TableReference table, ColumnMeta tableColumn, ColumnMeta dsColumn, int scaleFactor) throws Exception
	{
		if (table == null || tableColumn == null || dsColumn == null)
		{
			throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
		}

		ExpressionList<ColumnMetadata> infos = new ExpressionList<ColumnMetadata>();
		ColumnMetadata info = DatabaseUtils.toColumnInfo(dsColumn);
		info.columnName = tableColumn.getColumnName();

		// VARCHAR sizes are scaled just as in createTempTable, so the stored size stays a multiple
		// of the source size.
		if (dsColumn.getSqlType() == Types.VARCHAR)
		{
			info.size = "" + (dsColumn.getSize() * scaleFactor);
		}
		else if (dsColumn.getSqlType() == Types.DECIMAL)
		{
			if (tableColumn.getPrecision() > dsColumn.getPrecision())
			{
				info.size = "" + tableColumn.getPrecision();
			}
			if (tableColumn.getScale() > dsColumn.getScale())
			{
				info.scale = "" + tableColumn.getScale();
			}
		}

		infos.add(info);
		ColumnList columns = new ColumnList(infos);

		AlterTableNode alteration = new AlterTableNode(null);
		alteration.setTable(table);
		alteration.setColumns(columns);

		SqlGenerator generator = SqlGenerator.getInstance();
		StatementRequest request = new StatementRequest(SqlString.of(generator.generate(alteration)), 1);
		logQuery(logger, 4, request.getQuery(), null);
		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(request);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Renames the cache column from its cached column name to the source column's display name,
	 * through the shared generator.
	 */
	protected void renameColumn(TableReference table, ColumnMeta tableColumn, ColumnMeta dsColumn) throws Exception
	{
		if (table == null || tableColumn == null || dsColumn == null)
		{
			throw new Exception("Lack of the table name or the column information for changing column name.");
		}

		Assignment source = new Assignment(tableColumn.getColumnName(), null);
		Assignment dest = new Assignment(dsColumn.getDisplayName(), null);
		RenameColumnNode changeNode = new RenameColumnNode(source, dest);

		AlterTableNode alteration = new AlterTableNode(null);
		alteration.setTable(table);
		alteration.setChange(changeNode);

		SqlGenerator generator = SqlGenerator.getInstance();
		StatementRequest request = new StatementRequest(SqlString.of(generator.generate(alteration)), 1);
		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(request);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Only the column name goes into the drop statement; no other metadata is needed to remove the
	 * column.
	 */
	protected void dropColumn(TableReference table, ColumnMeta column) throws Exception
	{
		String columnName = column.getColumnName();
		if (table == null || PlatformUtil.isBlank(columnName))
		{
			throw new Exception("Lack of the table name or the column name for dropping column.");
		}

		ColumnMetadata col = new ColumnMetadata();
		ExpressionList<ColumnMetadata> cols = new ExpressionList<ColumnMetadata>();
		col.columnName = columnName;
		cols.add(col);

		DropColumnList columnList = new DropColumnList(cols, false);

		AlterTableNode alteration = new AlterTableNode(false, columnList);
		alteration.setTable(table);

		SqlGenerator generator = SqlGenerator.create("Sqlite");
		StatementRequest request = new StatementRequest(SqlString.of(generator.generate(alteration)), 1);
		logQuery(logger, 4, request.getQuery(), null);

		DbStatement statement = null;
		DbResultSet resultSet = null;

		try
		{
			statement = provider.prepare(request);
			resultSet = provider.execute(statement, new ParamList(), 0);
		}
		finally
		{
			if (resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch (Exception ex) {
				}
			}

			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns 2 only when both types are in the same family and the source is wider than the cache
	 * column; otherwise it returns 0. For example, source BIGINT against cache INTEGER gives index
	 * 3 > 2, so 2, while INTEGER against BIGINT, or any pair from different families, gives 0.
	 */
	protected int getTypeChangeLevel(ColumnMeta srcCol, ColumnMeta destCol)
	{
		int srcType = srcCol.getSqlType();
		int destType = destCol.getSqlType();
		if (integerTypes == null)
		{
			integerTypes = new ArrayList<Integer>();
			integerTypes.add(Integer.valueOf(Types.TINYINT));
			integerTypes.add(Integer.valueOf(Types.SMALLINT));
			integerTypes.add(Integer.valueOf(Types.INTEGER));
			integerTypes.add(Integer.valueOf(Types.BIGINT));
		}

		if (floatTypes == null)
		{
			floatTypes = new ArrayList<Integer>();
			floatTypes.add(Integer.valueOf(Types.FLOAT));
			floatTypes.add(Integer.valueOf(Types.DOUBLE));
		}

		if (srcType != destType)
		{
			if (integerTypes.contains(srcType) && integerTypes.contains(destType))
			{
				
				if (isAfterInList(srcType, destType, integerTypes))
				{
					return 2;
				}
			}
			else if (floatTypes.contains(srcType) && floatTypes.contains(destType)
					&& isAfterInList(srcType, destType, floatTypes))
			{
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Returns 1 when the types match and the source needs more room than the cache column, else 0.
	 * The VARCHAR branch divides the stored size by scaleFactor because stored sizes were
	 * multiplied by it; for example source 60 against stored 200 with factor 4 compares 60 > 50,
	 * so 1.
	 */
	protected int getSizeChangeLevel(ColumnMeta srcColumn, ColumnMeta dbColumn, int scaleFactor)
	{
		int srcType = srcColumn.getSqlType();
		if (srcType == dbColumn.getSqlType())
		{
			switch (srcType)
			{
				case Types.VARCHAR:
					if (srcColumn.getSize() > (dbColumn.getSize() / scaleFactor))
					{
						return 1;
					}
					else
					{
						break;
					}

				case Types.FLOAT:
				case Types.DOUBLE:
					if (srcColumn.getPrecision() > dbColumn.getPrecision())
					{
						return 1;
					}
					else
					{
						break;
					}

				case Types.DECIMAL:
					if ( srcColumn.getPrecision() > dbColumn.getPrecision() ||
						 srcColumn.getScale() > dbColumn.getScale())
					{
						return 1;
					}
					else
					{
						break;
					}
			}
		}

		return 0;
	}

	/**
	 * Combines bit flags: 4 for a rename, 2 for a type widening, 1 for a size growth. For example,
	 * a renamed column whose type widens gets 6.
	 */
	protected ColumnDiff compareColumns(ColumnMeta srcColumn, ColumnMeta destColumn, ConverterContext options)
	{
		int changes = 0;
		String srcName = srcColumn.getColumnName();
		String srcDisplayName = srcColumn.getDisplayName();
		String destName = destColumn.getColumnName();
		// A rename is flagged only when the source column name still matches the cache name but
		// its display name does not, which is how diffColumns found it by its second lookup.
		if (!DatabaseUtils.namesEqual(srcDisplayName, destName, options.ignoreCase) && DatabaseUtils.namesEqual(srcName, destName, options.ignoreCase))
		{
			changes |= 4;
		}

		changes |= getTypeChangeLevel(srcColumn, destColumn);
		changes |= getSizeChangeLevel(srcColumn, destColumn, options.scaleFactor);

		return new ColumnDiff(srcColumn, destColumn, changes);
	}

	/**
	 * Every message goes through here or a null check, so a null logger disables logging without
	 * errors.
	 */
	protected void log(int level, String prefix, String message, String[] params)
	{
		if (logger != null)
		{
			logger.log(level, prefix, message, params);
		}
	}

	/**
	 * Joins parameters as name='value' pairs separated by commas, falling back to p plus the
	 * 1-based position for unnamed ones and NULL for null values. For example, an unnamed x
	 * followed by id set to null gives p1='x',id='NULL'; a null list gives an empty string.
	 */
	protected static String buildArgsString(ParamList params)
	{
		StringBuffer buffer = new StringBuffer();
		if (params != null)
		{
			int i = 1;
			for (ParamValue param : params)
			{
				if (buffer.length() > 0)
				{
					buffer.append(",");
				}

				String name = param.getName() == null ? "p" + i : param.getName();
				String value = param.getValue() == null ? null : String.valueOf(param.getValue());
				if (value == null)
				{
					value = "NULL";
				}

				buffer.append(name).append("=").append("'").append(value).append("'");
				i++;
			}
		}

		return buffer.toString();
	}

	/**
	 * Every call in this class passes null params, so only the SQL text is logged.
	 */
	protected void logQuery(Logger logger, int level, SqlString sql, ParamList params)
	{
		if (logger != null && sql != null)
		{
			StringBuffer message = new StringBuffer();
			message.append(MessageFormatter.format("Executing cache query: [{0}]", new Object[]{sql.getSql()}));
			String arguments = buildArgsString(params);
			if (!PlatformUtil.isBlank(arguments))
			{
				message.append(" ").append(MessageFormatter.format("Args: [{0}].", new Object[]{arguments}));
			}

			logger.log(level, "[" + provider.getSessionId() + "|Q-Id]\t[META|Cache ] ", message.toString(), "META", "Cache ");
		}
	}
	
	/**
	 * Narrows an upsert or replace to a cheaper action when the table state allows it.
	 */
	private int optimizeAction(Logger logger, TableReference table, TableState state, int action, ConverterContext options)
	{
		// Only ACTION_UPSERT and ACTION_REPLACE are narrowed; every other action passes through
		// unchanged.
		if (action == ACTION_UPSERT || action == ACTION_REPLACE)
		{
			// a newly created or truncated table only needs inserts
			if ((state.tempCreated || state.truncated) && !options.forceInsertOnly)
			{
				// A table created or truncated by this transfer holds no earlier rows to match, so
				// plain inserts are enough unless forceInsertOnly is set.
				return ACTION_INSERT;
			}

			boolean hasKey = false;
			ColumnMeta[] columns = state.columns;
			// One key column is enough to keep a key-based action; with none, matching rows is
			// impossible and inserts are used.
			for (ColumnMeta column : columns)
			{
				if (column.isKey())
				{
					hasKey = true;
					break;
				}
			}
			
			if (!hasKey)
			{
				if (logger != null)
				{
					logger.log(5, "[" + provider.getSessionId() + "|Q-Id]\t[SQL |Transc] ", 
						"Optimize the action to Insert Only since there's no primary key found in the table '" + table.getQuotedName('[', ']') + "'", "SQL ", "Transc");
				}
				return ACTION_INSERT;
			}
			else
			{
				// With a key present, filterIgnored switches to the insert-ignore executor;
				// otherwise the original upsert or replace is kept.
				if (options.filterIgnored)
				{
					return ACTION_INSERT_IGNORE;
				}
				else
				{
					return action;
				}
			}
		}
		else
		{
			return action;
		}
	}

	/**
	 * Pairs each source column with a cached column, first by display name and then by column
	 * name. Matched cached columns are removed from a collector, so what remains becomes the
	 * removed list.
	 */
	private SchemaDiff diffColumns(ColumnMeta[] schemaColumns, ColumnMeta[] cachedColumns, ConverterContext options) throws Exception
	{
		List<ColumnMeta> addedColumns = new ArrayList<ColumnMeta>();
		List<ColumnDiff> changedColumns = new ArrayList<ColumnDiff>();
		ColumnCollector collector = new ColumnCollector(cachedColumns);

		for (ColumnMeta schemaColumn : schemaColumns)
		{
			int idx = DatabaseUtils.indexOfColumn(cachedColumns, schemaColumn.getDisplayName(), options.ignoreCase);
			if (idx == -1)
			{
				idx = DatabaseUtils.indexOfColumn(cachedColumns, schemaColumn.getColumnName(), options.ignoreCase);
			}

			if (idx > -1)
			{
				ColumnMeta cachedColumn = cachedColumns[idx];

				ColumnDiff diff = compareColumns(schemaColumn, cachedColumn, options);
				collector.remove(cachedColumn);

				// Pairs with no differences are left out, so only pairs that need attention reach
				// the callers.
				if (diff.flags > 0)
				{
					changedColumns.add(diff);
				}
			}
			else
			{
				addedColumns.add(schemaColumn);
			}
		}

		SchemaDiff diffs = new SchemaDiff();
		diffs.added = addedColumns.toArray(new ColumnMeta[addedColumns.size()]);
		diffs.changed = changedColumns.toArray(new ColumnDiff[changedColumns.size()]);
		diffs.removed = collector.getRemaining();

		return diffs;
	}	

	/**
	 * Mode flag 2 chooses by action and is checked first; mode flag 4 always uses the copier
	 * regardless of action; with neither flag this throws.
	 */
	private AbstractBulkExecutor createTransferAction(ConverterContext options, int action) throws Exception
	{
		AbstractBulkExecutor executor = null;
		if (options.hasMode(2))
		{
			switch (action)
			{
			case ACTION_UPSERT:
				executor = new TempTableBulkLoader(provider, logger, logLevel);
				break;
			case ACTION_REPLACE:
				executor = new BulkReplacer(provider, logger, logLevel);
				break;
			case ACTION_INSERT:
				executor = new BulkInserter(provider, logger, logLevel);
				break;
			case ACTION_DELETE:
				executor = new BulkDeleter(provider, logger, logLevel);
				break;
			case ACTION_UPDATE:
				executor = new BulkUpdater(provider, logger, logLevel);
				break;
			case ACTION_INSERT_IGNORE:
				executor = new BulkInsertOnly(provider, logger, logLevel);
				break;
			default:
				throw new Exception("Unable the transfer rows because the 'Bulk Write Mode' is not supported.");
			}
		}
		else if (options.hasMode(4))
		{
			executor = new BulkCopier(provider, logger, logLevel);
		}
		else
		{
			throw new Exception("Unable the transfer rows because the 'Bulk Transfer Action' is not supported.");
		}

		return executor;
	}

	/**
	 * Applies the same permission rules as alterTableSchema to an in-memory copy of the cached
	 * schema, used for ACTION_DELETE, which runs no DDL. An empty cache, or mode flag 1 with drop
	 * permission, returns the normalized source columns instead.
	 */
	private ColumnMeta[] mergeColumns(ColumnMeta[] schemaColumns, ColumnMeta[] cachedColumns, ConverterContext options) throws Exception
	{
		if (cachedColumns == null || cachedColumns.length == 0)
		{
			return normalizeColumnNames(schemaColumns);
		}

		if (options.hasMode(1) && options.allowsChange(1))
		{
			return normalizeColumnNames(schemaColumns);
		}

		SchemaDiff diffs = diffColumns(schemaColumns, cachedColumns, options);
		ColumnCollector collector = new ColumnCollector(cachedColumns);

		// As in alterTableSchema, a missing column without permission to add aborts rather than
		// being skipped.
		for (ColumnMeta col : diffs.added)
		{
			if (options.allowsChange(2))
			{
				collector.add(col);
			}
			else
			{
				throw LicenseExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
			}
		}

		for (ColumnDiff colDiff : diffs.changed)
		{
			if (colDiff.hasChange(4))
			{
				if (options.allowsChange(8))
				{
					ColumnMeta cachedColumn = colDiff.cachedColumn;
					int idx = collector.indexOf(cachedColumn);
					if (idx > -1)
					{
						// Renamed to the source display name, as renameColumn does.
						String newName = colDiff.schemaColumn.getDisplayName();
						collector.set(idx, ColumnMeta.copy(cachedColumn, 
							cachedColumn.getCatalog(), cachedColumn.getSchema(), cachedColumn.getTable(), 
							newName, cachedColumn.getAlias(), 
							newName, newName, 
							cachedColumn.getSqlType(), cachedColumn.getTypeName(), cachedColumn.getSize(), 
							cachedColumn.getPrecision(), cachedColumn.getScale(), 
							cachedColumn.isNullable(), cachedColumn.getRemarks(), 
							cachedColumn.getDefaultValue(), cachedColumn.getOrdinal(), cachedColumn.getPosition(), 
							cachedColumn.isKey(), cachedColumn.isUnique(), 
							cachedColumn.getCharset(), cachedColumn.getCollation()));
					}
				}
				else
				{
					// Skipping a disallowed rename also skips the type and size handling for that
					// column, matching the DDL path.
					continue;
				}
			}

			int size;
			// Scaled the same way createTempTable scales VARCHAR columns; for example 50 with
			// factor 4 gives 200.
			if (colDiff.schemaColumn.getSqlType() == Types.VARCHAR)
			{
				size = colDiff.schemaColumn.getSize() * options.scaleFactor;
			}
			else
			{
				size = colDiff.schemaColumn.getSize();
			}

			if (colDiff.hasChange(2))
			{
				if (options.allowsChange(32))
				{
					ColumnMeta cachedColumn = colDiff.cachedColumn;
					int idx = collector.indexOf(cachedColumn);
					if (idx > -1)
					{
						collector.set(idx, ColumnMeta.copy(cachedColumn, 
							cachedColumn.getCatalog(), cachedColumn.getSchema(), cachedColumn.getTable(), 
							cachedColumn.getName(), cachedColumn.getAlias(), 
							cachedColumn.getColumnName(), cachedColumn.getDisplayName(), 
							colDiff.schemaColumn.getSqlType(), colDiff.schemaColumn.getTypeName(), size, 
							colDiff.schemaColumn.getPrecision(), colDiff.schemaColumn.getScale(), 
							cachedColumn.isNullable(), cachedColumn.getRemarks(), 
							cachedColumn.getDefaultValue(), cachedColumn.getOrdinal(), cachedColumn.getPosition(), 
							cachedColumn.isKey(), cachedColumn.isUnique(), 
							cachedColumn.getCharset(), cachedColumn.getCollation()));
					}
				}
			}
			else if (colDiff.hasChange(1))
			{
				if (options.allowsChange(16))
				{
					ColumnMeta cachedColumn = colDiff.cachedColumn;
					int idx = collector.indexOf(cachedColumn);
					if (idx > -1)
					{
						collector.set(idx, ColumnMeta.copy(cachedColumn, 
							cachedColumn.getCatalog(), cachedColumn.getSchema(), cachedColumn.getTable(), 
							cachedColumn.getName(), cachedColumn.getAlias(), 
							cachedColumn.getColumnName(), cachedColumn.getDisplayName(), 
							cachedColumn.getSqlType(), cachedColumn.getTypeName(), size, 
							cachedColumn.getPrecision(), cachedColumn.getScale(), 
							cachedColumn.isNullable(), cachedColumn.getRemarks(), 
							cachedColumn.getDefaultValue(), cachedColumn.getOrdinal(), cachedColumn.getPosition(), 
							cachedColumn.isKey(), cachedColumn.isUnique(), 
							cachedColumn.getCharset(), cachedColumn.getCollation()));
					}
				}
			}
		}

		// Unmatched cached columns are removed only with permission to drop them, mirroring
		// dropColumn.
		for (ColumnMeta col : diffs.removed)
		{
			if (options.allowsChange(4))
			{
				collector.remove(col);
			}
		}

		return collector.getRemaining();
	}

	/**
	 * Compares positions in the ordered list; for example in the integer list BIGINT at 3 comes
	 * after SMALLINT at 1, so it returns true.
	 */
	private boolean isAfterInList(int srcType, int destType, List<Integer> typeList) 
	{
		if (typeList.indexOf(srcType) > typeList.indexOf(destType))
		{
			return true;
		}
		return false;
	}

	/**
	 * Copies each column so that name and alias both take the alias, or the name when the alias is
	 * null, and column name and display name both take the display name, or the column name when
	 * that is null. For example, display null, column ID, alias null and name id give name and
	 * alias id and column and display ID.
	 */
	private ColumnMeta[] normalizeColumnNames(ColumnMeta[] schemaColumns)
	{
		ColumnMeta[] cachedColumns = new ColumnMeta[schemaColumns.length];
		for (int j = 0; j < schemaColumns.length; j++) 
		{
			ColumnMeta column = schemaColumns[j];
			String columnName = column.getDisplayName() == null ? column.getColumnName() : column.getDisplayName();
			String alias = column.getAlias() == null ? column.getName() : column.getAlias();
			cachedColumns[j] = ColumnMeta.copy(column, 
				column.getCatalog(), column.getSchema(), column.getTable(), 
				alias, alias, columnName, columnName, 
				column.getSqlType(), column.getTypeName(), column.getSize(), column.getPrecision(), column.getScale(), 
				column.isNullable(), column.getRemarks(), column.getDefaultValue(), 
				column.getOrdinal(), column.getPosition(), column.isKey(), column.isUnique(), 
				column.getCharset(), column.getCollation());
		}
		return cachedColumns;
	}
}
