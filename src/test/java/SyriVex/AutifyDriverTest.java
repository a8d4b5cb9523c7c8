/*
 * Checks that DriverManager finds the driver, how the driver describes its properties, that it
 * refuses foreign URLs, and how a connection string is split into properties. The parser test
 * covers quoting, empty segments, keys without values and case-insensitive keys. It also covers
 * how JDBC Properties interact with values given in the URL.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class AutifyDriverTest {
  @Test
  void driverManagerFindsTheDriverAndDescribesItsProperties() throws Exception {
    String url = "jdbc:autify:ApiKey=k;ProjectId=1";
    assertTrue(DriverManager.getDriver(url) instanceof AutifyDriver);
    DriverPropertyInfo[] infos = DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
    // Exactly two properties are required, ApiKey and ProjectId, and the ProjectId value from the
    // URL is reported back in its info entry.
    int required = 0;
    for (DriverPropertyInfo info : infos) {
      assertNotNull(info.description, info.name);
      if (info.required) {
        required++;
        assertTrue(info.name.equals("ApiKey") || info.name.equals("ProjectId"), info.name);
      }
      if (info.name.equals("ProjectId")) {
        assertEquals("1", info.value);
      }
    }
    assertEquals(2, required);
    try (Connection c = DriverManager.getConnection(url)) {
      assertFalse(c.isClosed());
      assertEquals("Autify", c.getMetaData().getDatabaseProductName());
    }
  }

  @Test
  void aForeignUrlIsRefused() throws Exception {
    // For a URL it does not own, connect returns null, as JDBC requires. A near-miss prefix such
    // as "jdbc:autif:" is also rejected.
    assertNull(new AutifyDriver().connect("jdbc:mysql://localhost/x", new Properties()));
    assertFalse(new AutifyDriver().acceptsURL("jdbc:autif:"));
  }

  @Test
  void connectionStringRules() {
    // Spaces around keys and values are trimmed but inner spaces are kept. An empty ";;" segment
    // is skipped. Double or single quotes protect semicolons, and a doubled double quote becomes
    // one. A key with no "=" maps to "". That gives five entries, and get ignores the case of the
    // key.
    ParsedConnectionString p = ConnectionStringParser.parse(
        " ApiKey = a b ;;ProjectId=\"1; x=\"\"y\"\"\";Other='z;w' ;Empty=;Flag");
    assertEquals("a b", p.get("apikey"));
    assertEquals("1; x=\"y\"", p.get("PROJECTID"));
    assertEquals("z;w", p.get("other"));
    assertEquals("", p.get("Empty"));
    assertEquals("", p.get("Flag"));
    assertEquals(5, p.size());
    // Empty user and password in Properties do not override the URL's values. A non-empty user
    // does override User.
    Properties info = new Properties();
    info.put("user", "");
    info.put("password", "");
    p = AutifyDriver.parse("jdbc:autify:User=carol;Password=pw", info);
    assertEquals("carol|pw", p.get("User") + "|" + p.get("Password"));
    info.put("user", "dan");
    assertEquals("dan", AutifyDriver.parse("jdbc:autify:User=carol", info).get("User"));
  }
}
