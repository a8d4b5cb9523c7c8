/*
 * Wraps one JDBC connection and its driver provider as the cache's DbConnection. open picks a
 * provider for a driver class and connects. execute prepares each statement afresh, binds
 * parameters and reads a query's rows into memory. getColumns reads a table's columns, with key
 * flags, from the driver's metadata. createTempTable makes an empty copy of a table, and
 * mergeTable upserts one table's rows into another. commit and rollback act on the connection
 * directly, and each failed execute leaves its message in lastError.
 */
package SyriVex;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A session on a cache database over JDBC: runs the statements that keep a cache table, reads its
 * columns and rows, and merges a loaded temporary table into it by primary key.
 */
public class DatabaseSession implements DbConnection {

    /**
     * The provider that made the connection, as returned by getDriver.
     */
    private final DriverProvider driver;
    private final Connection connection;
    /**
     * Message of the most recent SQLException thrown from execute; it is null until the first
     * failure, and a later success does not clear it.
     */
    private String lastError;

    public DatabaseSession(DriverProvider driver, Connection connection) {
        this.driver = driver;
        this.connection = connection;
    }

    /**
     * Connects to CacheConnection with the driver of CacheDriver.
     */
    public static DatabaseSession open(String driverClass, String url) throws SqlException {
        // A null provider means no provider knows this driver class, which is reported before any
        // connection is tried.
        DriverProviderBase provider = DriverProviderBase.forDriver(driverClass);
        if (provider == null) {
            throw new SqlException("Cache", "The cache driver '" + driverClass + "' is not supported.");
        }
        try {
            return new DatabaseSession(provider, provider.connect(url));
        } catch (Exception e) {
            // Any failure to connect, checked or not, is wrapped with the driver class named, so
            // the caller sees which cache driver failed.
            throw new SqlException("Cache", "Unable to connect to the cache database (" + driverClass + "): " + PlatformUtil.describe(e), e);
        }
    }

    public DriverProvider getDriver() {
        return driver;
    }

    public Connection getConnection() {
        return connection;
    }

    public Object getLock() {
        // The connection doubles as the lock, so code that synchronizes on getLock excludes code
        // that synchronizes on the connection object itself.
        return connection;
    }

    public String getSessionId() {
        // Hex of the identity hash code, fixed for the life of this object.
        return Integer.toHexString(System.identityHashCode(this));
    }

    public String getLastError() {
        return lastError;
    }

    public DatabaseMeta getDatabaseMeta() throws SQLException {
        // Unsigned types are always reported as supported, whatever the product name.
        return new DatabaseMeta(connection.getMetaData().getDatabaseProductName(), true);
    }

    public String getDatabaseName() throws SQLException {
        return connection.getCatalog();
    }

    /**
     * Every change (1 create, 2 alter, 4 drop a table) is supported.
     */
    public boolean supports(int change) {
        return true;
    }

    public TableReference resolveTable(TableReference table) {
        return table;
    }

    /**
     * There is no bulk-copy writer: rows go in through INSERT statements.
     */
    public BulkCopyWriter createBulkCopy(ConverterContext options) {
        return null;
    }

    public void beginTableLoad(TableReference table) {
    }

    public void endTableLoad(TableReference table) {
    }

    /**
     * JDBC begins a transaction with the first statement once auto-commit is off.
     */
    public void beginTransaction() {
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public void setQueryTimeout(PreparedStatement statement, int seconds) throws SQLException {
        // Zero or a negative count leaves the statement's default timeout, which in JDBC means no
        // limit.
        if (seconds > 0) {
            statement.setQueryTimeout(seconds);
        }
    }

    /**
     * The engine's values (numbers, text, booleans, timestamps) bind as they are.
     */
    public Object convertValue(Object value, int sqlType, int flags) {
        return value;
    }

    public String generateSql(InsertNode insert) {
        return SqlGenerator.getInstance().generate(insert);
    }

    public java.util.Map<Integer, String> getDataTypeMap(boolean unsigned) {
        // The same type map is returned for signed and unsigned types.
        return TypeMapper.TYPES;
    }

    @Override
    public DbStatement prepare(StatementRequest request) {
        return new DbStatement(request);
    }

    @Override
    public ResultPair describe(DbStatement statement) throws Exception {
        // Runs the statement with no parameters and keeps only its column descriptions; any rows
        // are dropped.
        return new ResultPair(execute(statement, null, 0).getColumns(), new Row[0]);
    }

    @Override
    public void cancelStatement(DbStatement statement) {
        statement.close();
    }

    /**
     * Runs the statement with its parameters in order; the rows of a query are read at once.
     */
    @Override
    public OutputResult execute(DbStatement statement, ParamList parameters, int queryType) throws SQLException {
        // A new PreparedStatement is prepared for each call and closed on return, after the rows
        // have been copied out.
        try (PreparedStatement ps = connection.prepareStatement(statement.getRequest().getQuery().getSql())) {
            // JDBC parameters are 1-based, so list item i binds to position i + 1; a null list
            // binds nothing.
            for (int i = 0; parameters != null && i < parameters.size(); i++) {
                ps.setObject(i + 1, parameters.get(i).getValue());
            }
            // false means an update count rather than a result set, reported as no columns and a
            // null row list.
            if (!ps.execute()) {
                return new OutputResult(new ColumnMeta[0], null);
            }
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                ColumnMeta[] columns = new ColumnMeta[md.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    // Query columns are named by their label, so SELECT a AS b gives b, and are
                    // never flagged as key.
                    columns[i] = column(md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1), false);
                }
                List<Row> rows = new ArrayList<Row>();
                while (rs.next()) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < values.length; i++) {
                        // Values are kept as getObject returns them, with no conversion.
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(values));
                }
                return new OutputResult(columns, rows);
            }
        } catch (SQLException e) {
            // The message is recorded, then the same exception is rethrown unchanged.
            lastError = e.getMessage();
            throw e;
        }
    }

    /**
     * The columns of a table of the connection's database (when no catalog is given), with its
     * primary key.
     */
    @Override
    public ColumnMeta[] getColumns(String catalog, String schema, String table) throws SQLException {
        // A null catalog means the connection's current one, the same value getDatabaseName
        // returns.
        String db = catalog == null ? connection.getCatalog() : catalog;
        DatabaseMetaData md = connection.getMetaData();
        Set<String> keys = new HashSet<String>();
        // Primary-key column names are collected first, so each column row below is flagged with a
        // set lookup.
        try (ResultSet rs = md.getPrimaryKeys(db, schema, table)) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        try (ResultSet rs = md.getColumns(db, schema, table, null)) {
            while (rs.next()) {
                // The table argument is a JDBC name pattern in which '_' and '%' match other
                // characters, so rows of other tables are skipped by an exact, case-sensitive name
                // check.
                if (table.equals(rs.getString("TABLE_NAME"))) {
                    String name = rs.getString("COLUMN_NAME");
                    columns.add(column(name, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), keys.contains(name)));
                }
            }
        }
        return columns.toArray(new ColumnMeta[0]);
    }

    /**
     * The same size is stored as both columnsize and precision, and the SQL type becomes an
     * xs:type name through SqlTypes.
     */
    private static ColumnMeta column(String name, int sqlType, int size, int scale, boolean key) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("xs:type", SqlTypes.toTypeName(sqlType));
        attributes.put("columnsize", String.valueOf(size));
        attributes.put("precision", String.valueOf(size));
        attributes.put("scale", String.valueOf(scale));
        attributes.put("key", String.valueOf(key));
        return new ColumnMeta(name, false, attributes);
    }

    /**
     * Index in cache of each source column with the same name, ignoring case; -1 for none.
     */
    public Integer[] mapColumns(ColumnMeta[] source, ColumnMeta[] cache, ConverterContext options) {
        Integer[] map = new Integer[source.length];
        for (int i = 0; i < source.length; i++) {
            map[i] = DatabaseUtils.indexOfColumn(cache, source[i].getDisplayName(), true);
        }
        return map;
    }

    /**
     * An empty table like target, in place of any older one of that name.
     */
    public TableReference createTempTable(TableReference target, TableReference temp, boolean replace, ConverterContext options) throws Exception {
        SqlGenerator g = SqlGenerator.getInstance();
        // Dropping first lets the CREATE reuse the name of a temp table left by an earlier load.
        DatabaseUtils.dropTable(this, temp);
        // LIKE gives the temp table the target's structure, with no rows.
        DatabaseUtils.execute(this, "CREATE TABLE " + g.quoteTable(temp) + " LIKE " + g.quoteTable(target));
        return temp;
    }

    /**
     * Upsert: inserts the rows of source into target, and where the primary key is there already,
     * updates that row's columns.
     */
    public void mergeTable(TableReference source, TableReference target) throws Exception {
        SqlGenerator g = SqlGenerator.getInstance();
        StringBuilder names = new StringBuilder();
        StringBuilder updates = new StringBuilder();
        // Column names come from source, so target must have every source column; each key column
        // is also assigned its incoming value, which leaves it as it was.
        for (ColumnMeta c : getColumns(source.getCatalog(), source.getSchema(), source.getName())) {
            String q = g.quote(c.getName());
            names.append(names.length() == 0 ? "" : ", ").append(q);
            updates.append(updates.length() == 0 ? "" : ", ").append(q).append(" = VALUES(").append(q).append(")");
        }
        // For source columns id and name this runs INSERT INTO target (id, name) SELECT id, name
        // FROM source ON DUPLICATE KEY UPDATE id = VALUES(id), name = VALUES(name), with names
        // quoted by the generator.
        DatabaseUtils.execute(this, "INSERT INTO " + g.quoteTable(target) + " (" + names + ") SELECT " + names + " FROM " + g.quoteTable(source)
                + " ON DUPLICATE KEY UPDATE " + updates);
    }

    public void close() throws SQLException {
        connection.close();
    }
}
