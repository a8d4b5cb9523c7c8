package SyriVex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DatabaseMetaData of a connection. Names and versions come from
 * AutifyDriverSettings.getProviderInfo; a capability not answered here is reported as absent
 * (false, 0, null, or an empty result).
 */
class ConnectionMetaData implements InvocationHandler {
  private final ConnectionHandle connection;

  private ConnectionMetaData(ConnectionHandle connection) {
    this.connection = connection;
  }

  static DatabaseMetaData create(ConnectionHandle connection) {
    return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
        new Class<?>[] {DatabaseMetaData.class}, new ConnectionMetaData(connection));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    switch (name) {
      case "getConnection": return connection;
      case "getURL": return connection.url;
      case "getUserName": return "";
      case "getDatabaseProductName": return AutifyDriverSettings.productName;
      case "getDatabaseProductVersion":
      case "getDriverVersion": return AutifyDriverSettings.getProviderInfo("Version");
      case "getDriverName": return AutifyDriverSettings.getProviderInfo("Product");
      case "getDriverMajorVersion":
      case "getDatabaseMajorVersion": return new AutifyDriver().getMajorVersion();
      case "getDriverMinorVersion":
      case "getDatabaseMinorVersion": return new AutifyDriver().getMinorVersion();
      case "getJDBCMajorVersion": return 4;
      case "getIdentifierQuoteString": return "\"";
      case "getCatalogSeparator":
      case "getSearchStringEscape": return name.equals("getCatalogSeparator") ? "." : "\\";
      case "getCatalogTerm": return "catalog";
      case "getSchemaTerm": return "schema";
      case "getProcedureTerm": return "procedure";
      case "getSQLKeywords":
      case "getNumericFunctions":
      case "getStringFunctions":
      case "getSystemFunctions":
      case "getTimeDateFunctions":
      case "getExtraNameCharacters": return "";
      case "isReadOnly":
      case "allTablesAreSelectable":
      case "supportsResultSetType":
      case "storesMixedCaseIdentifiers": return true;
      case "getDefaultTransactionIsolation": return java.sql.Connection.TRANSACTION_NONE;
      case "unwrap": return proxy;
      case "isWrapperFor": return ((Class<?>) args[0]).isInstance(proxy);
      case "toString": return "ConnectionMetaData(" + connection.url + ")";
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == args[0];
      default: break;
    }
    switch (name) {
      case "getTables": return getTables((String) args[2], (String[]) args[3]);
      case "getColumns": return getColumns((String) args[2], (String) args[3]);
      case "getPrimaryKeys": return getPrimaryKeys((String) args[2]);
      case "getProcedures": return getProcedures((String) args[2]);
      case "getProcedureColumns": return getProcedureColumns((String) args[2], (String) args[3]);
      case "getSchemas": return result(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, listed("BrowsableSchemas", AutifyDriverSettings.productName)
          ? rows(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName}) : rows());
      case "getCatalogs": return result(new String[] {"TABLE_CAT"}, rows(new Object[] {AutifyDriverSettings.productName}));
      case "getTableTypes": return result(new String[] {"TABLE_TYPE"}, rows(new Object[] {"SYSTEM TABLE"}, new Object[] {"TABLE"}));
      default: break;
    }
    Class<?> type = method.getReturnType();
    if (type == ResultSet.class) {
      return result(new String[] {"EMPTY"}, new ArrayList<Object[]>());
    }
    if (type == boolean.class) {
      return false;
    }
    if (type == int.class) {
      return 0;
    }
    if (type == long.class) {
      return 0L;
    }
    return null;
  }

  /**
   * The scripts (.RSD tables or .RSB procedures) whose name matches the pattern, hidden ones left out;
   * none when BrowsableSchemas leaves out the schema, and only the tables Tables lists when it is set.
   */
  private List<TableMeta> scripts(String suffix, String pattern) throws Exception {
    List<TableMeta> list = connection.serviceRequest.getScripts(suffix);
    list.removeIf(meta -> !matches(meta.getName(), pattern) || !listed("BrowsableSchemas", AutifyDriverSettings.productName)
        || suffix.equals(".RSD") && !listed("Tables", meta.getName()));
    return list;
  }

  /**
   * Whether the comma-separated list of that property names the name (ignoring case); true when it is not set.
   */
  private boolean listed(String property, String name) {
    String list = connection.serviceRequest.getProperty(property);
    return PlatformUtil.isBlank(list) || PlatformUtil.contains(list.trim().split("\\s*,\\s*"), name);
  }

  /**
   * A JDBC name pattern: % matches any text, _ one character, \\ escapes; null matches everything.
   */
  private static boolean matches(String name, String pattern) {
    if (pattern == null) {
      return true;
    }
    return Expression.like(name, pattern, true);
  }

  private ResultSet getTables(String pattern, String[] types) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableMeta t : scripts(".RSD", pattern)) {
      String type = t.getName().toLowerCase().startsWith("sys_") ? "SYSTEM TABLE" : "TABLE";
      if (types == null || Arrays.asList(types).contains(type)) {
        rows.add(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName, t.getName(), type, t.getAttribute("description"), null, null, null, null, null});
      }
    }
    return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"}, rows);
  }

  private ResultSet getColumns(String tablePattern, String columnPattern) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableMeta t : scripts(".RSD", tablePattern)) {
      int position = 0;
      for (ColumnMeta c : t.getColumns()) {
        position++;
        if (matches(c.getName(), columnPattern)) {
          rows.add(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName, t.getName(), c.getName(), c.getSqlType(), c.getTypeName(),
              c.getSqlType() == Types.VARCHAR ? 2000 : 10, null, null, 10, DatabaseMetaData.columnNullable, description(c), null, null, null, null, position, "YES",
              null, null, null, null, "NO", "NO"});
        }
      }
    }
    return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
        "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
        "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"}, rows);
  }

  private static String description(ColumnMeta c) {
    return c.getAttribute("desc") != null ? c.getAttribute("desc") : c.getAttribute("description");
  }

  private ResultSet getPrimaryKeys(String table) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableMeta t : scripts(".RSD", table)) {
      short seq = 0;
      for (ColumnMeta c : t.getColumns()) {
        if (c.isKey()) {
          rows.add(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName, t.getName(), c.getName(), ++seq, "PrimaryKey"});
        }
      }
    }
    return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"}, rows);
  }

  private ResultSet getProcedures(String pattern) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableMeta t : scripts(".RSB", pattern)) {
      rows.add(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName, t.getName(), null, null, null, t.getAttribute("description"),
          DatabaseMetaData.procedureReturnsResult, t.getName()});
    }
    return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"}, rows);
  }

  private ResultSet getProcedureColumns(String pattern, String columnPattern) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableMeta t : scripts(".RSB", pattern)) {
      int position = 0;
      for (ProcedureParameter p : connection.serviceRequest.getProcedureColumns(null, null, t.getName()).getParameters()) {
        ColumnMeta c = p.getColumn();
        position++;
        if (matches(c.getName(), columnPattern)) {
          rows.add(new Object[] {AutifyDriverSettings.productName, AutifyDriverSettings.productName, t.getName(), c.getName(),
              c.isInput() ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnOut, c.getSqlType(), c.getTypeName(), 2000, 2000, null, 10,
              "true".equalsIgnoreCase(c.getAttribute("required")) ? DatabaseMetaData.procedureNoNulls : DatabaseMetaData.procedureNullable, description(c),
              null, null, null, null, position, "true".equalsIgnoreCase(c.getAttribute("required")) ? "NO" : "YES", t.getName()});
        }
      }
    }
    return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
        "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME"}, rows);
  }

  private static List<Object[]> rows(Object[]... rows) {
    return new ArrayList<Object[]>(Arrays.asList(rows));
  }

  /**
   * A result set of those columns (typed from the first row's values) and rows.
   */
  private ResultSet result(String[] names, List<Object[]> values) throws SQLException {
    ColumnMeta[] columns = new ColumnMeta[names.length];
    for (int i = 0; i < names.length; i++) {
      Map<String, String> attrs = new HashMap<String, String>();
      Object sample = null;
      for (Object[] v : values) {
        sample = sample != null ? sample : v[i];
      }
      attrs.put("xs:type", sample instanceof Integer ? "int" : sample instanceof Short ? "int" : "string");
      columns[i] = new ColumnMeta(names[i], false, attrs);
    }
    List<Row> rows = new ArrayList<Row>();
    for (Object[] v : values) {
      rows.add(new Row(v));
    }
    return connection.createClassFactory().createResultSet(new OutputResult(columns, rows), null);
  }
}
