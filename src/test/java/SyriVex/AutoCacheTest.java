package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AutoCache and Offline against the MariaDB of the machine (127.0.0.1:3306, database test). The
 * driver's cache table is named after its table (Scenarios); the rule tests use tables of their
 * own. Each is dropped after.
 */
class AutoCacheTest {
  static final String CACHE = "CacheDriver=org.mariadb.jdbc.Driver;CacheConnection=jdbc:mariadb://127.0.0.1:3306/test?user=root";
  static Connection db;

  @BeforeAll
  static void open() throws Exception {
    db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root");
    drop("Scenarios", "cache_rule_keyed", "cache_rule_plain");
  }

  @AfterAll
  static void close() throws Exception {
    drop("Scenarios", "cache_rule_keyed", "cache_rule_plain");
    db.close();
  }

  static void drop(String... tables) throws SQLException {
    for (String t : tables) {
      db.createStatement().execute("DROP TABLE IF EXISTS `" + t + "`");
    }
  }

  static List<String> rows(Connection c, String sql) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.append(i == 1 ? "" : "|").append(rs.getString(i));
        }
        values.add(row.toString());
      }
    }
    return values;
  }

  static AutifyApiStub stub(String from, String to) throws Exception {
    Path data = Files.createTempFile("autify-i12", ".json");
    Files.writeString(data, Files.readString(Paths.get("stubs/autify-sample.json")).replace(from, to));
    AutifyApiStub api = new AutifyApiStub(0, "testkey", data);
    api.start();
    return api;
  }

  @Test
  void selectFillsTheCacheTableKeepsItInStepAndOfflineReadsIt() throws Exception {
    AutifyApiStub api = stub("", "");
    String url = "jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl() + ";" + CACHE;
    try (Connection c = DriverManager.getConnection(url + ";AutoCache=true")) {
      assertEquals(5, rows(c, "SELECT * FROM Scenarios").size());
    }
    api.stop();
    assertEquals(List.of("Id|int|PRI|null", "Name|varchar||2000", "CreatedAt|datetime||null"),
        rows(db, "SELECT COLUMN_NAME, DATA_TYPE, COLUMN_KEY, CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'test'"
            + " AND TABLE_NAME = 'Scenarios' AND COLUMN_NAME IN ('Id', 'Name', 'CreatedAt') ORDER BY ORDINAL_POSITION"));
    assertEquals(List.of("3|Add to cart|1"), rows(db, "SELECT Id, Name, ProjectId FROM Scenarios WHERE Id = 3"));

    api = stub("Add to cart", "Add to basket");
    url = "jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl() + ";" + CACHE;
    try (Connection c = DriverManager.getConnection(url + ";AutoCache=true")) {
      assertEquals(List.of("Add to basket"), rows(c, "SELECT Name FROM Scenarios WHERE Id = 3"));
    }
    api.stop();
    assertEquals(List.of("5|Add to basket"), rows(db, "SELECT COUNT(*), MAX(CASE WHEN Id = 3 THEN Name END) FROM Scenarios"));
    assertEquals(List.of("0"), rows(db, "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME LIKE 'Scenarios%temp'"));

    int requests = api.getRequestCount();
    try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
      assertEquals(List.of("3|Add to basket"), rows(c, "SELECT Id, Name FROM Scenarios WHERE Id > 2 AND Name LIKE 'Add%'"));
      assertEquals(List.of("2026-10-03 13:40:00.0"), rows(c, "SELECT CreatedAt FROM Scenarios WHERE Id = 3"));
    }
    assertEquals(requests, api.getRequestCount());
  }

  @Test
  void aBadCacheConnectionFailsTheQueryNamingTheCache() throws Exception {
    AutifyApiStub api = stub("", "");
    try (Connection c = DriverManager.getConnection("jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl()
        + ";AutoCache=true;CacheDriver=org.mariadb.jdbc.Driver;CacheConnection=jdbc:mariadb://127.0.0.1:1/test?user=root&connectTimeout=2000")) {
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT * FROM Scenarios"));
      assertTrue(e.getMessage().contains("Unable to connect to the cache database"), e.getMessage());
    } finally {
      api.stop();
    }
  }
}
