/*
 * Carries the state one query runs with: its statement, parameters, flags, connection, and the
 * result metadata and row key of a prepared statement. The static fields hold class-wide settings
 * that initialize fills: date formats, logging and the UseRSBTime switch. Every instance shares
 * them, so before initialize runs getDateFormat has nothing set and logging stays off.
 * getAdjustedFlags drops fast-path flags for queries that need filtering, grouping, ordering or
 * aggregation. getParameter matches parameter names while ignoring a leading '@' or '?'.
 */
package SyriVex;

import java.sql.Types;
import java.util.HashSet;
import java.util.Locale;

public class QueryContext implements QueryContextInfo
{
	/**
	 * The lowest verbosity at which logging turns on.
	 */
	private static int logLevelThreshold = 5;
	/**
	 * Set only when verbosity reaches the threshold and a logfile property exists. Logging is on
	 * exactly when this is non-null.
	 */
	private static String logFilePath;
	// The connection's log, which logMessageAt writes through
	private static Logger logger;
	private static boolean useRsbTime;
	private static DateFormatOptions defaultDateFormat;
	private static DateFormatOptions gmtDateFormat;
	private ConnectionInfo connectionInfo;
	private ParameterList parameters;
	private int flags;
	private HashSet<ColumnMeta> cachedSet;
	private DbStatement statement;
	private ResultPair resultMeta;
	private ColumnMeta rowKey;

	public static DateFormatOptions getDateFormat(boolean defaultFormat)
	{
		// true picks the connection's default format and false the GMT one.
		if (defaultFormat) {
			return defaultDateFormat;
		} else {
			return gmtDateFormat;
		}
	}

	public static void initialize(ServiceRequest si) throws RSBException
	{

		initDateFormats(si);
		initLogging(si);
		useRsbTime = si.getBoolean(SettingKey.UseRSBTime, false);

	}

	private static void initDateFormats(ServiceRequest si) throws RSBException
	{
		// Date formats are set only once. Later calls, even for other requests, keep the first
		// request's formats.
		if (defaultDateFormat != null) {
			return;
		}
		if (si instanceof ServiceRequest) {
			defaultDateFormat = si.getDefaultDateFormat();
			gmtDateFormat = si.getGmtDateFormat();
		} else {
			Locale locale = Locale.getDefault();
			defaultDateFormat = DateFormatOptions.DEFAULT.clone();
			defaultDateFormat.setFrozen(false);
			gmtDateFormat = DateFormatOptions.DEFAULT.clone();
			gmtDateFormat.setFrozen(false);

			defaultDateFormat.setLocale(locale);
			defaultDateFormat.setReplaceInvalidDatesWithNull(getBooleanSetting(si, "replaceinvaliddateswithnull"));
			defaultDateFormat.setConvertDateTimeToGmt(getBooleanSetting(si, "convertdatetimetogmt"));

			gmtDateFormat.setLocale(locale);
			gmtDateFormat.setReplaceInvalidDatesWithNull(getBooleanSetting(si, "replaceinvaliddateswithnull"));
			gmtDateFormat.setConvertDateTimeToGmt(getBooleanSetting(si, "convertdatetimetogmt"));
		}
	}

	private static void initLogging(ServiceRequest si) throws RSBException
	{
		int logLevel;
		if (si instanceof ServiceRequest) {
			logLevel = si.getVerbosity();
		} else {
			logLevel = getIntSetting(si, "Verbosity");
		}
		String path = si.getProperty("logfile");
		// An empty logfile property counts as unset.
		if (path == null || path.isEmpty()) {
			path = null;
		}
		// For example, verbosity 3 with a logfile set leaves logging off, while verbosity 5 turns
		// it on.
		logFilePath = logLevel >= logLevelThreshold ? path : null;
		// The logger is stored whatever the verbosity, but it is written to only when logFilePath
		// is set.
		logger = si.getLogger();
	}

	public static boolean isLoggingEnabled()
	{
		return logFilePath != null;
	}

	public static void logMessageAt(String message, int level)
	{
		// While logging is off, messages are dropped whatever level is passed.
		if (!isLoggingEnabled()) {
			return;
		}
		logger.log(level, "SQL |Messag", message);
	}

	public static void logMessage(String message)
	{
		logMessageAt(message, 6);
	}

	public static void applyBracketEscape(TokenStream tokens, int ch)
			throws Exception
	{
		// The ch values 93, 92 and 91 are the characters ']', '\' and '['. Only '\' and '[' move
		// the cursor, by 2 and 1 respectively.
		if (ch == 93) {
			return;
		} else if (ch == 92) {
			tokens.advance(2);
		} else if (ch == 91) {
			tokens.advance(1);
		}
	}

	private static boolean getBooleanSetting(ServiceRequest si, String name)
	{
		try {
			// A missing or unreadable value counts as false instead of failing initialization.
			return PlatformUtil.toBoolean(si.getProperty(name), false);
		} catch (Exception exp) {
			return false;
		}
	}

	private static int getIntSetting(ServiceRequest si, String name)
	{
		try {
			// A missing or unreadable value counts as 0.
			return PlatformUtil.toInt(si.getProperty(name), 0);
		} catch (Exception exp) {
			return 0;
		}
	}

	public QueryContext(DbStatement statement, ParameterList parameters, int flags, ConnectionInfo connectionInfo)
	{
		this.statement = statement;
		this.connectionInfo = connectionInfo;
		this.parameters = parameters;
		this.flags = flags;
		// Only prepared statements supply result metadata and a row key; for any other statement
		// both stay null.
		if (statement instanceof PreparedDbStatement) {
			this.resultMeta = ((PreparedDbStatement) statement).getResultMeta();
			this.rowKey = ((PreparedDbStatement) statement).getRowKey();
		}
	}

	public static boolean isUseRsbTime()
	{
		return useRsbTime;
	}

	/**
	 * The session the query runs in.
	 */
	public SessionContext getContext()
	{
		return connectionInfo;
	}

	@Override
	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}

	@Override
	public ParameterList getParameters()
	{
		return parameters;
	}

	@Override
	public int getAdjustedFlags()
	{
		// Zero and schema-only flags pass through unchanged. For fast-path flags, any condition,
		// DISTINCT, subquery, GROUP BY, ORDER BY or aggregate column makes the result 0, which
		// clears all flags. Otherwise the flags are returned as given.
		if (flags != 0
						&& !QueryFlags.isSchemaOnly(flags)) {
			if (QueryFlags.isFastPath(flags)) {
				JoinNode query = (JoinNode) statement.getRequest().getQuery().getStatement();
				if (query.getCondition() != null || query.isDistinct() || query.hasSubquery()) {
					return 0;
				}
				if (query.getGroupBy().size() > 0 || query.getOrderBy().size() > 0) {
					return 0;
				}
				for (SelectItem column : query.getColumns()) {
					if (column instanceof FunctionItem && AggregateFunctions.isAggregate(column.getFunctionName())) {
						return 0;
					}
				}
			}
		}
		return flags;
	}

	@Override
	public ResultPair getResultMeta()
	{
		return this.resultMeta;
	}

	@Override
	public ColumnMeta getRowKey()
	{
		return this.rowKey;
	}

	@Override
	public EngineSettings getSettings()
	{
		return connectionInfo.getSettings();
	}

	@Override
	public ParsedConnectionString getOptions()
	{
		return connectionInfo.getOptions();
	}

	@Override
	public HashSet<ColumnMeta> getCachedSet()
	{
		return cachedSet;
	}

	@Override
	public void setCachedSet(HashSet<ColumnMeta> cachedSet)
	{
		this.cachedSet = cachedSet;
	}

	@Override
	public DbStatement getStatement()
	{
		return statement;
	}

	@Override
	public Parameter getParameter(String parameterName)
			throws Exception
	{
		ParameterList parameters = getParameters();
		// With no parameters, a schema-only query gets a VARCHAR parameter with the value "0"; any
		// other query throws.
		if (parameters == null || parameters.isEmpty()) {
			if (QueryFlags.isSchemaOnly(this.flags)) {
				return new Parameter(parameterName, Types.VARCHAR, "0");
			}
			throw new Exception("Parameters not assigned");
		}
		// A leading '@' is always stripped, but a leading '?' only when more characters follow, so
		// a bare "?" stays as it is. For example, "@id" and "?id" both match a stored "id", "@id"
		// or "?id".
		if (parameterName.charAt(0) == '@'
						|| (parameterName.charAt(0) == '?' && parameterName.length() > 1)) {
			parameterName = parameterName.substring(1);
		}
		for (Parameter parameter : parameters) {
			String pn = parameter.getName();
			if (pn.charAt(0) == '@' || (pn.charAt(0) == '?' && pn.length() > 1)) {
				pn = pn.substring(1);
			}
			// The first match in list order wins.
			if (PlatformUtil.namesEqual(parameterName, pn)) {
				return parameter;
			}
		}
		throw new Exception("Parameter '" + parameterName + "' not found");
	}
}
