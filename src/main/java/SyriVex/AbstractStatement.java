package SyriVex;

import java.util.Hashtable;

/**
 * Base implementation of a statement.
 */

public abstract class AbstractStatement {

	/**
	 * Statement kinds stored in queryType; the values are not consecutive, so CALL is 4 rather
	 * than 3.
	 */
	public static final int STATEMENT_QUERY = 0;
	public static final int STATEMENT_UPDATE = 1;
	public static final int STATEMENT_BATCH = 2;
	public static final int STATEMENT_CALL = 4;

	protected ParamList parameters = new ParamList();
	protected ServiceRequest connection;
	protected SessionContext session;

	protected DbStatement cursor;
	protected ResultPair describedResult;
	protected Logger logger;
	protected int queryType;
	protected SqlString query;
	protected int fetchSize;
	protected int queryTimeout;
	protected boolean streaming;
	protected TableReference targetSpec; // the target table/view of this statement
	protected Hashtable<String, ColumnInfo> columnMetadata;

	/**
	 * Default row limit, exposed through getDefaultLimit and setDefaultLimit.
	 */
	protected int defaultLimit = 6;

	protected boolean allowCache = true;

	protected boolean pagingEnabled = true;
	protected boolean closed;
	protected boolean preparing;

	protected EngineSettings settings;
	private BinaryOperation binaryOperation;
	private Hashtable<String, Object> properties; // keys are stored in lowercase
	private String label;
	private VisitContext visitContext;

	volatile boolean cancelled;
	public long startTime; // the start time of the query execution

	/**
	 * A new statement starts as a query with no timeout and is marked closed.
	 */
	protected AbstractStatement() {
		queryType = STATEMENT_QUERY;
		closed = true;
		queryTimeout = 0;
	}

	/**
	 * execute the statement logically
	 *
	 * @return the result of the execution
	 */
	public BinaryDataResult execute(ParamList params) throws Exception {
		// The session must be set through setConnection or setSession first, otherwise this throws
		// a NullPointerException.
		logger = session.getLogger();
		this.parameters = params;
		// Clears any earlier cancel so that a new run does not report itself as cancelled.
		cancelled = false;
		long start = System.currentTimeMillis();

		// Invoke the loggers 
		if (settings.getLevel() >= 2) {
			// log the current query
			String query_str = logger != null ? ClassMapper.toSqlText(query) : query.getSql();
			ClassMapper.logQuery(session, query_str, queryType);
			// log paramters
			if (parameters != null && parameters.size() > 0) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < parameters.size(); i++) {
					ParamValue p = parameters.get(i);
					if (i != 0) {
						buf.append(", ");
					}
					// Unnamed parameters are logged by their position, for example "0 = 5, 1 =
					// null".
					buf.append(p.getName() == null ? i + "" : p.getName());
					buf.append(" = ");
					Object val = p.getValue();
					if (val == null) {
						buf.append("null");
					} else if (val instanceof DateValue) {
						buf.append(((DateValue) val).format("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
					} else {
						buf.append(val);
					}
				}
				String message = MessageFormatter.format("Parameter: {0}", new Object[]{buf.toString()});
				session.log(message, 2, "EXEC", "Parsed");
			}
		}

		// invoke the preparation first
		try {
            // A statement already prepared through prepare() keeps its cursor, so the rewrite
            // steps are not run a second time.
            if (cursor == null) {
                initParameters();
                onPrepare();
                prepareQuery(); // only when not prepared yet
            }
			beginStatistics();
			BinaryDataResult result = createResult();
			// Subclasses return null to mean that this statement type is not supported.
			if (result == null) {
				throw LicenseExceptionFactory.create("ExecuteException", "The query cannot be executed: {0} is not supported.", new Object[]{query.getType()});
			}

			// wrap the result to collect statistics
			try {
				// If wrapping fails, the raw result is closed before the error is rethrown so that
				// it does not stay open.
				result = wrapResult(result);
			} catch (Exception ex) {
				if (result != null) {
					try {
						result.close();
					} catch (Exception ex1) {
					}
				}
				throw ex;
			}

			// Streaming results are not timed here, because at this point their rows have not been
			// read yet.
			boolean isStreaming = isStreamingResult(result);
			if (!isStreaming && settings.getLevel() >= 1) {
				ClassMapper.logTiming(session, query, queryType, -1, start);
			}

			return result;

		} catch (Exception ex) {
			// Every failure is logged and then surfaced as a SqlException; an error that is
			// already a SqlException is rethrown as it is.
			String text = query == null ? "<NULL>" : query.getSql();
			session.log("Query Failed: [" + text + "]. Error: " + ExceptionFormatter.format(ex), 0, "SQL ", "Messag");

			// Log the tracing messages for dedicated troubleshoot
			String[] messages = PlatformUtil.getErrorLines(6);
			for (String msg : messages) {
				session.log(msg, 5, "SQL ", "Messag");
			}

			session.logError(ex, 0);
			if (ex instanceof SqlException) {
				throw (SqlException) ex;
			}
			throw new SqlException("CDataStatement", ExceptionFormatter.format(ex), ex);
		}
	}

	/**
	 * prepare the statement physically
	 *
	 * @return DbStatement
	 */
	public DbStatement prepare() throws Exception {
		// While preparing is set, bindParameters skips substituting values into the query text,
		// because the cursor binds them instead.
		preparing = true;
		try {
			DbConnection conn = getDbConnection();
			// Without the AllowPreparedStatement option nothing is prepared, and this returns the
			// current cursor, which may be null.
			if (PlatformUtil.toBoolean(session.getOption("AllowPreparedStatement"), false)) {
				initParameters();
                onPrepare();
                prepareQuery();
// Creates a physical prepare statement from the connection handler instance
                cursor = createStatement(conn, new StatementRequest(query, fetchSize, null, null));

                cursor.bind(getParameters());
// Gets the result pair from the physical prepared statement
                describedResult = conn.describe(cursor);
            }
			return cursor;
		} finally {
			// The flag is cleared even when preparation throws, so later binds are not left
			// suppressed.
			preparing = false;
		}
	}

	public DbStatement getCursor() {
		return cursor;
	}
	
	public ResultPair getDescribedResult() {
		return describedResult;
	}

	public ServiceRequest getConnection() {
		return connection;
	}

	public void setConnection(ServiceRequest connection) {
		this.connection = connection;
		// The connection handle also serves as the session context for this statement.
		session = connection;
		settings = connection.getSettings();
	}

	public void setSession(SessionContext context) {
		session = context;
		settings = context.getSettings();
	}

	/**
	 * Get the sql query string
	 *
	 * @return SqlString The sql query string
	 */
	public SqlString getQuery() {
		return query;
	}

	/**
	 * Set the query to be executed
	 *
	 * @param query the query to be executed
	 */
	public void setQuery(SqlString query) {
		this.query = query;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * Returns the query timeout.
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * Sets the query timeout and passes it to the prepared cursor, if any.
	 *
	 * @param queryTimeout
	 */
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
		// A cursor that is already prepared picks up the new timeout at once; later cursors get it
		// from createStatement.
		if (cursor != null) {
			cursor.setTimeout(queryTimeout);
		}
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	/**
	 * Sets the streaming flag.
	 *
	 * @param streaming
	 */
	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
	}

	/**
	 * Return the list of parameters.
	 */
	public ParamList getParameters() {
		return parameters;
	}

	public void setParameters(ParamList parameters) {
		this.parameters = parameters;
	}

	public void setAllowCache(boolean allowCache) {
		this.allowCache = allowCache;
	}

	public void setPagingEnabled(boolean value) {
		this.pagingEnabled = value;
	}

	/**
	 * Cancel the current execution
	 */
	public void cancel() throws Exception {
		// The flag is set before the cancel request so that isCancelled reports true even if
		// cancelStatement throws.
		cancelled = true;

		DbConnection conn = getDbConnection();
		conn.cancelStatement(cursor);
	}

	/**
	 * close the current statement and release system resources
	 */
	public void close() throws Exception {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if (properties != null) {
			properties = null;
		}
	}

	public void initialize() {
		targetSpec = buildTargetSpec();
	}

	/**
	 * Set the property of this instance
	 *
	 * @param key
	 * @param val
	 */
	public void setProperty(String key, Object val) {
		// Blank keys are ignored. Keys are stored in lowercase, so lookups do not depend on case.
		if (!PlatformUtil.isBlank(key)) {
			if (properties == null) {
				properties = new Hashtable<String, Object>();
			}
			String lowname = key.toLowerCase();
			boolean exists = properties.containsKey(lowname);

			if (exists) {
				if (val == null) {
					// Storing null deletes the key, because a Hashtable cannot hold null values.
					properties.remove(lowname); // null value is not allowed
				} else {
					properties.put(lowname, val);
				}
			} else if (val != null) {
				properties.put(lowname, val);
			}
		}
	}

	/**
	 * Get a property of this instance
	 *
	 * @param key
	 * @return Object
	 */
	public Object getProperty(String key) {
		Object result = null;
		if (!PlatformUtil.isBlank(key) && properties != null) {
			String lowname = key.toLowerCase();
			if (properties.containsKey(lowname)) {
				result = properties.get(lowname);
			}
		}
		return result;
	}

	/**
	 * Returns the default limit
	 */
	public int getDefaultLimit() {
		return defaultLimit;
	}

	public boolean isNormalizationEnabled() {
		return true;
	}

	public void setDefaultLimit(int limit) {
		this.defaultLimit = limit;
	}

	/**
	 * Returns the request of the prepared cursor.
	 */
	public StatementRequest getMetaData() {
		return cursor != null ? cursor.getRequest() : null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Get the database connection from the session
	 *
	 * @return the database connection
	 */
	public DbConnection getDbConnection() throws Exception {
		return session.getDbConnection();
	}

	BinaryOperation getBinaryOperation() throws Exception {
		// Created once, using the class named in the BinaryDataOperation option; it stays null
		// when that option is unset.
		if (binaryOperation == null) {
			Object val = session.getOptionValue(SettingKey.BinaryDataOperation);
			if (val != null) {
				binaryOperation = (BinaryOperation) ((Class) val).newInstance();
			}
		}
		return binaryOperation;
	}

	VisitContext getVisitContext() {
		if (visitContext == null) {
			visitContext = new DefaultVisitContext(session);
		}
		return visitContext;
	}

	/**
	 * Resolves the target table reference of the query
	 *
	 * @param session the current session
	 * @param query the query string
	 * @param queryType the statement kind; 1 returns the normalized reference
	 * @return TableReference
	 */
	public static TableReference resolveTarget(SessionContext session, SqlString query, int queryType) {
		// A query with no parsed statement gets an empty reference.
		if (query.getStatement() == null) {
			return new TableReference("");
		} else if (session.getSettings().isRestricted()) {
			if (query.getStatement() != null) {
				return query.getStatement().getTableReference();
			} else {
				return new TableReference("");
			}
		}
		// Only for an update or when the query has options is the reference normalized; a null
		// reference is returned as null.
		if (queryType == STATEMENT_UPDATE || query.getOptions() != null) {
			TableReference spec = query.getStatement().getTableReference();
			if (spec != null) {
				spec = spec.normalize();
			}
			return spec;
		} else if (query.getFilter() != null) {
			return query.getStatement().getTableReference();
		} else {
			return new TableReference("");
		}
	}

	/**
	 * Create the Dialect of SqlGenerator
	 */
	protected static SqlGenerator getDialect() throws SqlException {
		try {
			Object ext = Registry.instance.get(SettingKey.Dialect);
			// When no dialect is registered, the Sqlite generator is used.
			if (null  == ext) {
				return SqlGenerator.create("Sqlite");
			} else if (ext instanceof StatementContext) {
				return SqlGenerator.create((StatementContext) ext);
								
			} else {
				return SqlGenerator.create((String) ext);
			}
		} catch (Exception e) {
			throw new SqlException("", ExceptionFormatter.format(e), e);
		}
	}

	/**
	 * begin to collect the tracing info
	 */
	protected void beginStatistics() throws Exception {
		// Recorded before the result is created, so it covers the execution as well as the fetch.
		startTime = System.currentTimeMillis();
		if (!settings.isTracingOff()) {
			TelemetryHandle telemetry = AutifyDriverSettings.getTelemetry();
			if (telemetry == null) {
				// do nothing
			} else if (query != null) {
				StatementType stmtType = query.getType();

				// The telemetry counter is 1 for selects and 2 for inserts, updates and deletes;
				// any other statement type is not counted.
				if (StatementType.SELECT == stmtType) {
					// record the select count
					telemetry.record(session, 1, 1);
				} else if (StatementType.INSERT == stmtType || StatementType.UPDATE == stmtType || StatementType.DELETE == stmtType) {
					// record the modification count
					telemetry.record(session, 2, 1);
				}
			}
		}
	}

	/**
	 * create a wrapper of a result set
	 */
	protected BinaryDataResult wrapResult(BinaryDataResult result) throws Exception {
		if (!settings.isTracingOff()) {
			TelemetryHandle telemetry = AutifyDriverSettings.getTelemetry();
			if (telemetry != null) {
				// Record scanned rows
				int count = 0;
				if (result != null) {
					try {
						// A size that cannot be read counts as 0 rows and is not recorded.
						count = result.getSize();
					} catch (Exception e) {
					}
				}
				if (count > 0) {
					telemetry.record(session, 4, count);
				}
				// Return the wrapper
				if (result instanceof StreamingResult && result instanceof ResultSetSource) {
					return new StreamingResultWrapper(session, result, telemetry);
				} else if (result instanceof StreamingResult) {
					return new PagedResultWrapper(session, result, telemetry);
				} else if (result instanceof ResultSetSource) {
					return new ResultSetWrapper(session, result, telemetry);
				} else if (result != null) {
					return new ResultWrapper(session, result, telemetry);
				}
			}
		}

		return result;
	}

	// -----------------------------
	// Preparation
	protected void prepareQuery() throws Exception {
		bindParameters();
		// Rewrites can change the statement, so the target is resolved again only after something
		// was actually rewritten.
		if (applyRewrites()) {
			targetSpec = buildTargetSpec();
		}
	}

	/**
	 * Find the bind variables and arguments first
	 *
	 * @throws Exception
	 */
	protected void onPrepare() throws Exception {
	}

	/**
	 * Re-calculate the parameters
	 *
	 * @throws Exception
	 */
	protected void initParameters() throws Exception {
	}

	/**
	 * re-write the sql according to the settings
	 */
	public boolean applyRewrites() throws Exception {

		// apply the function filters to the statement
		boolean actioned = false;
		if (!settings.isRestricted() && query.getStatement() != null) {
			StatementFilter filter = StatementFilter.resolve((StatementFilter) session.getOptionValue(SettingKey.CustomizedProviderFunctionFilter));
			if (null == filter) {
				filter = new StatementFilter();
			}
			filter.setSession(session);
			// The |= keeps an earlier "changed" result even when a later filter changes nothing.
			actioned |= filter.apply(query);
			
			// invoke the criteria filter
			if (session.getBoolean(SettingKey.CriteriaDateFilter, false)) {
				actioned |= new DateFilter(session).apply(query);
			}

			// re-generate the query text with the dialect
			if (session.getBoolean(SettingKey.AllowNormalizeSQL, false)) {
				String text = getDialect().toText(query.getStatement());
				// The statement is cloned so that the new SqlString does not share a tree with the
				// old one; replaceQuery binds the parameters again.
				replaceQuery(new SqlString(text, (SqlStatement) query.getStatement().clone(), query.getType()));
				actioned = true;
			}

			if (query.getStatement() != null) {
				actioned |= preEvaluate();
			}
		}

		// Add the MaxRows limit in case that the query does not have one
		int limit = PlatformUtil.toInt(session.getOption("MaxRows"), -1);
		if (queryType == STATEMENT_QUERY
				&& !query.isNoLimit()
				&& session.isEnabled("limit")
				&& !settings.isRestricted()
				&& query.getType() == StatementType.SELECT
				&& limit >= 0) {
			// A limit the user already wrote is kept; MaxRows only fills in when there is none.
			if (query.getLimitClause().size() > 0) {
				return actioned;
			}
			LimitChecker limitChecker = new LimitChecker();
			limitChecker.set(query);
			if (!limitChecker.isLimitable()) {
				return actioned;
			}
			// For example, with MaxRows=100 a plain SELECT gains LIMIT 100.
			query.getLimitClause().add(new LiteralExpression(DataType.NUMBER, limit + ""));
			return true;
		}

		return actioned;
	}

	/**
	 * Normalize the Sql query according to configured settings
	 *
	 * @param query
	 * @throws Exception
	 */
	public void applyNormalization(SqlString query) throws Exception {
		NormalizationOptions options = NormalizationOptions.create(isNormalizationEnabled()
				? (String[]) session.getOptionValue(SettingKey.NormalizationOptions)
				: NormalizationOptions.DEFAULT);
		SqlString.normalize(query, session, options);
	}

	/**
	 * Called before executing the query and returns the handle for a Sql query
	 *
	 * @return The handle for a Sql query
	 */
	protected abstract BinaryDataResult createResult() throws Exception;

	// -----------------------------------------------------------------
	// Utilities
	public void bindParameters() throws Exception {
		// bind parameters if necessary
		boolean allowquerySubstitute = !preparing && !CacheRules.isCacheable(queryType);
		if (allowquerySubstitute) {
			bindQueryParameters(query, parameters, session.getBindType());
		}
	}

	/**
	 * Init the target specifier (e.g, TableSpecifier) according to the current configuration
	 */
	protected TableReference buildTargetSpec() {
		return resolveTarget(session, query, queryType);
	}

	/**
	 * Get the metadata info for current {@code TableSpecifier}
	 */
	protected Hashtable<String, ColumnInfo> getColumnMetadata() throws Exception {
		// Loaded only once; it stays null while there is no target.
		if (columnMetadata == null && targetSpec != null) {
			columnMetadata = session.getColumns(query.getStatement());
		}
		return columnMetadata;
	}

	protected void replaceQuery(SqlString qstring) throws Exception {
		this.query = qstring;
		bindParameters();
	}

	protected static void checkReadOnlyColumn(ServiceRequest session, Assignment asg, ColumnInfo colinfo) throws Exception {
		boolean safeMode = session.getFlag("allowreadonlycolumnsinupdate", false);
		// The exception is raised when the column is reported read-only and not writable, and the
		// allowreadonlycolumnsinupdate flag is off.
		boolean isReadOnly = colinfo.isReadOnly(asg.getColumnName()) && !colinfo.isWritable(asg.getColumnName());
		if (isReadOnly && !safeMode) {
			throw LicenseExceptionFactory.create("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.", new Object[]{asg.getColumnName()});
		}
	}

	protected boolean preEvaluate() throws SqlException {
		PreEvaluator preeval = new PreEvaluator(getConnection());
		try {
			return preeval.evaluate(query);
		} catch (Exception ex) {
			throw new SqlException("preEvaluate", PlatformUtil.describe(ex), ex);
		}
	}

	/**
	 * Check the target object in the query is a valid one it helps to locate the SQL issues at the earlier stage...
	 *
	 * @throws Exception
	 */
	protected void verifyQualifiers() throws Exception {
		// If empty, always skip the check
		String[] methods = session.getArrayOption(SettingKey.VerifyQueryTableQualifier, new String[]{"catalog", "schema"});
		if (!settings.isQuiet() && methods.length > 0) {
			boolean supportsMultipleCatalogs = session.getBoolean(SettingKey.SupportsMultipleCatalogs, false);
			boolean supportsMultipleSchemas = session.getBoolean(SettingKey.SupportsMultipleSchemas, false);

			// Verification is needed only when the source does not support multiple catalogs or
			// multiple schemas.
			if (query != null && query.getStatement() != null && (!supportsMultipleCatalogs || !supportsMultipleSchemas)) {
				NameVerifier verifier = new NameVerifier(session);
				if (supportsMultipleCatalogs || !PlatformUtil.contains(methods, "catalog")) {
					// disable catalog verification
					verifier.setCheckCatalog(false);
				}
				if (supportsMultipleSchemas || !PlatformUtil.contains(methods, "schema")) {
					verifier.setCheckSchema(false);
				}
				new SchemaWalker(session, null).walk(query.getStatement(), verifier);
			}
		}
	}

	/**
	 * Bind the actual values into the query
	 */
	protected void bindQueryParameters(SqlString query, ParamList parameters, BindType bindType) throws Exception {
		if (query == null || query.getStatement() == null) {
			return;
		}

		ExpressionList expList = query.getStatement().getExpressions();
		if (expList == null) {
			return;
		}

		// Locate the parameters by name, and replace them with the actual values
		for (LiteralExpression e : (ExpressionList<LiteralExpression>) expList) {
			if (!e.isParameter()) {
				continue;
			}
			ParamValue ref = this.findParameter(parameters, e.getName());
			// throw exception if the parameter is not found
			if (ref == null) {
				// An unknown parameter is an error unless AllowUserVariables is set; with that
				// flag on, it is left unbound.
				if (!session.getFlag("AllowUserVariables", false)) {
					throw new SqlException("CDataStatement", LicenseExceptionFactory.create("Unable to bind the parameter: {0}.", new Object[]{e.getName()}));
				} else {
					continue;
				}
			}
			e.bindValue(new ValueFactory(ref.getDataType(), ref.getValue(), bindType));
		}
	}

	/**
	 * Real creation of a physical statement
	 */
	protected DbStatement createStatement(DbConnection conn, StatementRequest request) throws Exception {
		DbStatement stmt = conn.prepare(request);
		if (stmt != null) {
			stmt.setTimeout(queryTimeout);
		}
		return stmt;
	}

	/**
	 * Reset the schema cache
	 */
	protected void resetSchemaCache() throws Exception {
		BinaryDataResult dr = null;
		try {
			SchemaCacheReset stmt = new SchemaCacheReset();
			stmt.setConnection(connection);
			stmt.setQuery(SqlString.of("RESET SCHEMA CACHE"));
			stmt.setFetchSize(1);
			// Executes a RESET SCHEMA CACHE statement on the same connection, and always closes
			// its result.
			dr = stmt.execute(new ParamList());
		} finally {
			if (dr != null) {
				dr.close();
			}
		}
	}

	// ///////////////////////////////////////////// INNER UTILITIES
	class NameVerifier implements ObjectVerifier {

		private SessionContext session;

		private boolean checkCatalog;
		private boolean checkSchema;
		private boolean caseSensitive;

		private String catalogName;
		private String schemaName;

		public NameVerifier(SessionContext session) {
			this.session = session;
			this.checkCatalog = true; // by default
			this.checkSchema = true;  // by default
		}

		public void setCaseSensitive(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
		}

		public void setCheckCatalog(boolean checkCatalog) {
			this.checkCatalog = checkCatalog;
		}

		public void setCheckSchema(boolean checkSchema) {
			this.checkSchema = checkSchema;
		}

		@Override
		public void verify(ObjectName object, TableReference tableRef) throws Exception {
			if (!tableRef.isQualified()) {
				return; // ignore no qualifiers
			}
			if (checkCatalog && tableRef.getCatalog() != null) {
				if (!matchesName(getCatalog(), tableRef.getCatalog())) {
					throw LicenseExceptionFactory.create("Verification", LicenseExceptionFactory.create("The catalog name '{0}' is invalid.", new Object[]{tableRef.getCatalog()}), new Object[0]);
				}
			}

			if (checkSchema && tableRef.getSchema() != null) {
				// The schema "UserViews" is always accepted besides the session schema.
				if (!matchesName(getSchema(), tableRef.getSchema()) && !matchesName("UserViews", tableRef.getSchema())) {
					throw LicenseExceptionFactory.create("Verification", LicenseExceptionFactory.create("The schema name '{0}' is invalid.", new Object[]{tableRef.getSchema()}), new Object[0]);
				}
			}
		}

		private boolean matchesName(String a, String b) throws Exception {
			// Two null names match each other; a null never matches a non-null name.
			if (a == null || b == null) {
				return (a == null && b == null);
			}

			if (caseSensitive) {
				return a != null && a.equals(b);
			}
			return PlatformUtil.sameText(a, b);
		}

		private String getCatalog() {
			// The session catalog and schema are read on first use and then cached.
			if (catalogName == null) {
				catalogName = session.getCatalog();
			}
			return catalogName;
		}

		private String getSchema() {
			if (schemaName == null) {
				schemaName = session.getSchema();
			}
			return schemaName;
		}
	}
	// ///////////////////////////////////////////////////////////////
	// Utilities for parameters

	private static boolean isStreamingResult(BinaryDataResult result) {
		BinaryDataResult actual;
		// A ResultWrapper is unwrapped one level to see the underlying result.
		if (result instanceof ResultWrapper) {
			actual = ((ResultWrapper) result).unwrap();
		} else {
			actual = result;
		}

		if (((actual instanceof StreamingResultImpl))
				&& ((StreamingResultImpl) actual).isStreaming()) {
			return true;
		}
		return false;
	}

	// Find the parameter at the given position
	private ParamValue getParameterAt(ParamList parameters, int parNo) {
		if (parameters != null && parNo < parameters.size()) {
			return parameters.get(parNo);
		}
		return null;
	}

	// Find the parameter that matches identifier
	private ParamValue findParameter(ParamList parameters, String name) {
		for (int i = 0; i < parameters.size(); i++) {
			ParamValue sp = parameters.get(i);
			// An unnamed parameter is bound by position only, never by name.
			if (sp == null || sp.getName() == null) {
				continue;
			}
			// A leading '@' is ignored on either name
			int offset = name.startsWith("@") ? 1 : 0;
			String sname = sp.getName();
			int spos = sname.startsWith("@") ? 1 : 0;
			if (PlatformUtil.matchesAt(name, offset, sname, spos)) {
				return sp;
			}
		}
		return null;
	}
}
