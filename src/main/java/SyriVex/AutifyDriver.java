package SyriVex;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs that start with {@link AutifyDriverSettings#urlPrefix}. The rest of the
 * URL is a connection string of Key=Value pairs; the Properties argument adds to it.
 */
public class AutifyDriver implements Driver {
  static {
    try {
      // Runs when the class loads, so loading it is enough to register it with DriverManager.
      DriverManager.registerDriver(new AutifyDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Null, not an exception, tells DriverManager to try its other drivers.
      return null;
    }
    return new ConnectionHandle(url, parse(url, info));
  }

  @Override
  public boolean acceptsURL(String url) {
    // The prefix is compared ignoring case.
    return url != null && url.regionMatches(true, 0, AutifyDriverSettings.urlPrefix, 0, AutifyDriverSettings.urlPrefix.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return AutifyDriverSettings.getConnectionProperties().getPropertyInfo(parse(url, info));
  }

  /**
   * The URL's pairs, then the Properties argument's, which win over the URL's.
   */
  static ParsedConnectionString parse(String url, Properties info) {
    ParsedConnectionString props = AutifyDriverSettings.parseConnectionString(
        url == null || url.length() < AutifyDriverSettings.urlPrefix.length() ? "" : url.substring(AutifyDriverSettings.urlPrefix.length()));
    if (info != null) {
      for (Map.Entry<Object, Object> e : info.entrySet()) {
        // an empty user or password (sqlline's "" "") leaves the URL's
        if (!String.valueOf(e.getValue()).isEmpty() || !String.valueOf(e.getKey()).matches("(?i)user|password")) {
          props.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
      }
    }
    return props;
  }

  @Override
  public int getMajorVersion() {
    // Version "24.0.9" gives 24 here and 0 for the minor version; a version without a dot throws
    // for the minor version.
    return Integer.parseInt(AutifyDriverSettings.getProviderInfo("Version").split("\\.")[0]);
  }

  @Override
  public int getMinorVersion() {
    return Integer.parseInt(AutifyDriverSettings.getProviderInfo("Version").split("\\.")[1]);
  }

  @Override
  public boolean jdbcCompliant() {
    // False, as JDBC asks of drivers that do not pass its full compliance tests.
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
