package SyriVex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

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
    Class<?> type = method.getReturnType();
    if (type == ResultSet.class) {
      return emptyResult();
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

  private static ResultSet emptyResult() throws SQLException {
    CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
    RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
    meta.setColumnCount(1);
    meta.setColumnName(1, "EMPTY");
    meta.setColumnType(1, java.sql.Types.VARCHAR);
    rows.setMetaData(meta);
    return rows;
  }
}
