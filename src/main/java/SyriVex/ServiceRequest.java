package SyriVex;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The provider side of a connection: its properties, settings and log, the table and procedure
 * metadata read from the scripts (kept until the metadata cache is cleared), and the provider
 * connection that runs statements.
 */
public class ServiceRequest implements ConnectionInfo, FileResultHandler {

    protected final String shareName;
    private final ParsedConnectionString properties;
    /**
     * Keys are file names with their extension, compared ignoring case, so "Orders.rsd" and
     * "orders.RSD" share one entry; clearMetadataCache relies on the extension.
     */
    private final Map<String, Script> scripts = new TreeMap<String, Script>(String.CASE_INSENSITIVE_ORDER);
    private EngineSettings settings;
    private Logger logger;
    private DbConnection dbConnection;
    private DatabaseSession cache;
    /**
     * Starts true; close sets it false and nothing sets it back.
     */
    private boolean active = true;
    private ScriptRun run;
    private ScriptResultListener scriptListener;

    public ServiceRequest(String shareName) {
        this(shareName, new ParsedConnectionString());
    }

    public ServiceRequest(String shareName, ParsedConnectionString properties) {
        this.shareName = shareName;
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public ParsedConnectionString getOptions() {
        return properties;
    }

    /**
     * Dates as text in the local time zone, or in UTC when ConvertDateTimeToGmt is set.
     */
    public DateFormatOptions getDefaultDateFormat() {
        // A copy, so the shared DEFAULT is never changed; the copy is unfrozen before its setter
        // is called.
        DateFormatOptions format = DateFormatOptions.DEFAULT.clone();
        format.setFrozen(false);
        format.setConvertDateTimeToGmt(getFlag("ConvertDateTimeToGmt", false));
        return format;
    }

    public DateFormatOptions getGmtDateFormat() {
        DateFormatOptions format = DateFormatOptions.DEFAULT.clone();
        format.setFrozen(false);
        format.setConvertDateTimeToGmt(true);
        return format;
    }

    public int getVerbosity() {
        // Verbosity 1 when the property is unset.
        return PlatformUtil.toInt(getProperty("Verbosity"), 1);
    }

    @Override
    public boolean getFlag(String name, boolean def) {
        return PlatformUtil.toBoolean(getProperty(name), def);
    }

    /**
     * The helper for the work around this request's statements.
     */
    public ServiceHelper createHelper() {
        return new ServiceHelper();
    }

    /**
     * The provider connection that runs statements: the one that runs the connector's scripts.
     */
    public DbConnection openCursor() {
        return new ScriptConnection(this);
    }

    /**
     * The parsed script of a table (name.rsd) or procedure (name.rsb), read once until the
     * metadata cache is cleared; null when there is none.
     */
    public synchronized Script getScript(String fileName) throws Exception {
        Script script = scripts.get(fileName);
        if (script == null) {
            // A script that is not found is not cached, so it is looked up again on every call.
            script = new ScriptRunner(this, null).loadScript(fileName, 0);
            if (script != null) {
                scripts.put(fileName, script);
            }
        }
        return script;
    }

    public TableMeta getTableMeta(String table) throws Exception {
        // Null for a table with no script.
        Script script = getScript(table + ".rsd");
        return script == null ? null : script.getInfo();
    }

    /**
     * The .rsd and .rsb files of the Location folder; none when it is not set or not a folder.
     */
    public java.io.File[] getSchemaFiles() {
        String location = getProperty("Location");
        // listFiles gives null when Location is not a folder or cannot be listed; the suffix test
        // ignores case.
        java.io.File[] files = PlatformUtil.isNullOrEmpty(location) ? null
                : new java.io.File(location).listFiles((dir, n) -> n.toLowerCase().endsWith(".rsd") || n.toLowerCase().endsWith(".rsb"));
        // Never null: an empty array stands for no files.
        return files == null ? new java.io.File[0] : files;
    }

    /**
     * The file of that name (ignoring case) in the Location folder; null when there is none.
     */
    public java.io.File getSchemaFile(String fileName) {
        // The first match wins when names differ only in case.
        for (java.io.File f : getSchemaFiles()) {
            if (f.getName().equalsIgnoreCase(fileName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The tables (suffix .RSD) or procedures (.RSB) of the connector's scripts and the Location
     * folder's, hidden ones left out, by name.
     */
    public java.util.List<TableMeta> getScripts(String suffix) throws Exception {
        java.util.List<TableMeta> list = new java.util.ArrayList<TableMeta>();
        // Case is ignored, so a Location file with a connector script's name counts once, under
        // the spelling added first.
        java.util.Set<String> files = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        files.addAll(java.util.Arrays.asList(ScriptRegistry.forConnector(AutifyDriverSettings.productName).getScriptNames()));
        for (java.io.File f : getSchemaFiles()) {
            files.add(f.getName());
        }
        for (String file : files) {
            // The name is upper-cased before the test, so suffix must be given upper case (".RSD",
            // ".RSB").
            TableMeta meta = file.toUpperCase().endsWith(suffix) ? getScript(file).getInfo() : null;
            if (meta != null && !meta.isHidden()) {
                list.add(meta);
            }
        }
        // Sorted by table name, not file name.
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * The procedures (.rsb scripts, hidden ones too) of that name.
     */
    public ProcedureRowSet getProcedures(String catalog, String schema, String name, boolean exact) throws Exception {
        // At most one procedure: the script of that name, case ignored; none gives an empty set.
        java.util.List<TableMeta> found = new java.util.ArrayList<TableMeta>();
        Script script = getScript(name + ".rsb");
        if (script != null) {
            found.add(script.getInfo());
        }
        return new ProcedureRowSet(found);
    }

    /**
     * The declared inputs, then outputs, of a procedure script.
     */
    public ProcedureMetadata getProcedureColumns(String catalog, String schema, String name) throws Exception {
        Script script = getScript(name + ".rsb");
        if (script == null) {
            // An unknown procedure is an error here, not an empty result.
            throw LicenseExceptionFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[]{name});
        }
        ProcedureMetadata metadata = new ProcedureMetadata();
        // Inputs first, then outputs, each in the order the script declares them.
        for (ColumnMeta c : script.getInfo().getColumns()) {
            metadata.add(new ProcedureParameter(c));
        }
        for (ColumnMeta c : script.getInfo().getOutputs()) {
            metadata.add(new ProcedureParameter(c));
        }
        return metadata;
    }

    /**
     * Every operation the engine knows (select, execute) is supported.
     */
    public boolean supportsOperation(int operation) {
        return true;
    }

    /**
     * Procedures may run on a read-only connection: the API is only read through tables.
     */
    public boolean allowsExecuteWhenReadOnly() {
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public void close() {
        active = false;
        // The run is finished before the cache closes; a failed cache close is logged at level 2,
        // not thrown.
        if (run != null) {
            run.finish();
        }
        if (cache != null) {
            try {
                cache.close();
            } catch (java.sql.SQLException e) {
                getLogger().log(2, "Cache", "Unable to close the cache connection: " + e.getMessage());
            }
        }
    }

    /**
     * Counts a script file as run by this connection and reports its result; the run is silent
     * when the connection has no Logfile to report to.
     */
    public synchronized void scriptCompleted(Script script, boolean passed, long seconds) {
        // Made on the first completed script; true when Logfile is unset or empty, which makes the
        // run silent.
        if (run == null) {
            run = new ScriptRun(PlatformUtil.isNullOrEmpty(getProperty("Logfile")));
            scriptListener = new ScriptResultListener(this);
            scriptListener.setRun(run);
        }
        // Without a path, the script's name stands as its path.
        String path = script.getPath() == null ? script.getName() : script.getPath();
        run.addFile(script.getName(), path);
        // The result goes to the listener as 1 for passed, 0 for failed.
        scriptListener.onFileCompleted(null, script.getName(), null, null, passed ? 1 : 0, null, null, path, seconds, false);
    }

    @Override
    public void onFileResult(String file, boolean passed, long seconds, String path, String normalizedPath) {
        log("Script " + file + (passed ? " succeeded" : " failed") + " in " + seconds + " s (" + normalizedPath + ").", 1, "SCRIPT", "Result");
    }

    /**
     * Forgets the cached metadata of one kind (All, Tables, Views, TableColumns, Procedures,
     * ProcedureParameters; empty for all), of every object or of the one named.
     */
    public synchronized void clearMetadataCache(String cacheType, String name) {
        // A null type means All.
        String type = cacheType == null ? "All" : cacheType;
        scripts.keySet().removeIf(file -> {
            // Any file not ending in .rsb counts as a table script.
            boolean procedure = file.toLowerCase().endsWith(".rsb");
            // Types starting with "procedure" (Procedures, ProcedureParameters) match .rsb files;
            // every other type matches the table scripts. Example: TableColumns with name Orders
            // removes "orders.rsd" but keeps "Orders.rsb".
            boolean kind = type.equalsIgnoreCase("All") || type.isEmpty()
                    || (procedure ? type.toLowerCase().startsWith("procedure") : !type.toLowerCase().startsWith("procedure"));
            // The name is compared with the file name without its last extension, ignoring case;
            // an empty name removes every file of the kind.
            return kind && (PlatformUtil.isNullOrEmpty(name) || file.substring(0, file.lastIndexOf('.')).equalsIgnoreCase(name));
        });
    }

    @Override
    public synchronized Logger getLogger() {
        if (logger == null) {
            // Made once, so later property changes do not reach it; MaxLogFileSize is 100MB and
            // MaxLogFileCount -1 when unset.
            logger = new Logger(shareName, getProperty("Logfile"), getVerbosity(), getProperty("LogModules"),
                    getProperty("MaxLogFileSize") == null ? "100MB" : getProperty("MaxLogFileSize"), PlatformUtil.toInt(getProperty("MaxLogFileCount"), -1));
        }
        return logger;
    }

    @Override
    public synchronized EngineSettings getSettings() {
        if (settings == null) {
            settings = new EngineSettings(this);
        }
        return settings;
    }

    @Override
    public void log(String message, int level, String category, String subCategory) {
        // Category and subcategory are joined as "category|subCategory".
        getLogger().log(level, category + "|" + subCategory, message);
    }

    @Override
    public void logError(Throwable ex, int level) {
        getLogger().log(level, "ERROR", ExceptionFormatter.format(ex));
    }

    @Override
    public String getOption(String name) {
        return getProperty(name);
    }

    @Override
    public Object getOptionValue(SettingKey key) {
        // Read from Registry, not from the connection's properties.
        return Registry.instance.get(key);
    }

    @Override
    public boolean getBoolean(SettingKey key, boolean def) {
        // The key's enum name is the property name.
        return getFlag(key.name(), def);
    }

    @Override
    public String[] getArrayOption(SettingKey key, String[] def) {
        String value = getProperty(key.name());
        // Unset gives def, blank gives an empty array, and " a , b " gives ["a", "b"]: trim, then
        // split on commas with the spaces round them.
        return value == null ? def : value.trim().length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }

    @Override
    public boolean isEnabled(String feature) {
        return true;
    }

    @Override
    public BindType getBindType() {
        return BindType.TYPED;
    }

    /**
     * Every column a script declares is read-only: the API is read through the scripts.
     */
    @Override
    public Hashtable<String, ColumnInfo> getColumns(SqlStatement statement) throws Exception {
        Hashtable<String, ColumnInfo> result = new Hashtable<String, ColumnInfo>();
        // A statement without a table, or a table without a script, gives an empty table.
        TableMeta meta = statement == null || statement.getTableReference() == null ? null : getTableMeta(statement.getTableReference().getName());
        if (meta != null) {
            // One ColumnInfo is shared by every column; each column is marked read-only in it by
            // name.
            ColumnInfo info = new ColumnInfo();
            for (ColumnMeta c : meta.getColumns()) {
                info.setReadOnly(c.getName(), true);
                result.put(c.getName(), info);
            }
        }
        return result;
    }

    @Override
    public String getCatalog() {
        return AutifyDriverSettings.productName;
    }

    @Override
    public String getSchema() {
        return AutifyDriverSettings.productName;
    }

    @Override
    public synchronized DbConnection getDbConnection() {
        // Made once per request and reused by every statement.
        if (dbConnection == null) {
            dbConnection = openCursor();
        }
        return dbConnection;
    }
    /**
     * The session on the cache database of CacheDriver and CacheConnection, opened on first use.
     */
    public synchronized DatabaseSession getCacheSession() throws SqlException {
        if (cache == null) {
            // Opened once; close() closes it.
            cache = DatabaseSession.open(getProperty("CacheDriver"), getProperty("CacheConnection"));
        }
        return cache;
    }

    /**
     * AutoCache: the rows a table's script returned go into the cache table of that name, which
     * BulkCacheTransfer creates, alters and keeps in step (BatchSize rows a batch).
     */
    public void writeCache(String table, java.util.List<ColumnMeta> columns, java.util.List<Map<String, Object>> rows) throws Exception {
        java.util.List<Row> values = new java.util.ArrayList<Row>();
        for (Map<String, Object> row : rows) {
            // Values follow the order of columns; a column missing from a row's map becomes null.
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i).getName());
            }
            values.add(new Row(v));
        }
        ConverterContext options = new ConverterContext();
        // BatchSize is 0 when unset.
        options.batchSize = PlatformUtil.toInt(getProperty("BatchSize"), 0);
        DatabaseSession session = getCacheSession();
        // Transfers on the shared cache session run one at a time, so rows from two threads do not
        // interleave.
        synchronized (session) {
            new BulkCacheTransfer(session, getLogger(), getVerbosity())
                    .transfer(new OutputResult(columns.toArray(new ColumnMeta[0]), values), new TableReference(table), options);
        }
    }

    /**
     * Offline: the rows of a table's cache table, by column name.
     */
    public java.util.List<Map<String, Object>> readCache(String table) throws Exception {
        OutputResult result = DatabaseUtils.selectRows(this, getCacheSession(), new TableReference(table), null, null);
        java.util.List<Map<String, Object>> rows = new java.util.ArrayList<Map<String, Object>>();
        for (Row r : result.getRows()) {
            // Keys ignore case, so callers find a column whatever case the cache reports it in.
            Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < r.getValues().length; i++) {
                // Column and value are paired by position.
                row.put(result.getColumns()[i].getName(), r.getValues()[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
