/*
 * Runs the driver's result cache against a local MariaDB through two routes. The first route goes
 * through the driver: with AutoCache, a select copies rows into a table named after the source
 * table, and with Offline, queries read that table without contacting the stub. The second route
 * drives BulkCacheTransfer directly with hand-built ColumnMeta and Row lists. It checks
 * column-difference flags, emptying versus keeping a table, upsert versus append, type widening
 * and rollback. A plain connection, db, checks what was written.
 */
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
  /**
   * Appended to every driver URL to name the JDBC driver class and the database used for the
   * cache.
   */
  static final String CACHE = "CacheDriver=org.mariadb.jdbc.Driver;CacheConnection=jdbc:mariadb://127.0.0.1:3306/test?user=root";
  /**
   * Opened directly against the database, not through the driver, so the assertions see the stored
   * rows and schema as they are.
   */
  static Connection db;

  @BeforeAll
  static void open() throws Exception {
    db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root");
    // Dropping first removes tables left by an earlier run, so created schemas and row counts
    // start from nothing.
    drop("Scenarios", "cache_rule_keyed", "cache_rule_plain", "cache_rule_kept", "cache_rule_failed", "cache_rule_after");
  }

  @AfterAll
  static void close() throws Exception {
    drop("Scenarios", "cache_rule_keyed", "cache_rule_plain", "cache_rule_kept", "cache_rule_failed", "cache_rule_after");
    db.close();
  }

  static void drop(String... tables) throws SQLException {
    for (String t : tables) {
      // Backticks quote the identifier in MariaDB syntax.
      db.createStatement().execute("DROP TABLE IF EXISTS `" + t + "`");
    }
  }

  /**
   * Joins each row's columns with "|". A SQL NULL read by getString is appended as the text
   * "null", so a row (1, NULL) becomes "1|null".
   */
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

  /**
   * Serves a copy of the sample file with every from replaced by to. stub("", "") leaves the
   * content unchanged, because replacing the empty string with itself changes nothing.
   */
  static AutifyApiStub stub(String from, String to) throws Exception {
    Path data = Files.createTempFile("autify-i12", ".json");
    data.toFile().deleteOnExit();
    Files.writeString(data, Files.readString(Paths.get("stubs/autify-sample.json")).replace(from, to));
    AutifyApiStub api = new AutifyApiStub(0, "testkey", data);
    api.start();
    return api;
  }

  @Test
  void selectFillsTheCacheTableKeepsItInStepAndOfflineReadsIt() throws Exception {
    AutifyApiStub api = stub("", "");
    String url = "jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl() + ";" + CACHE;
    Path log = Files.createTempFile("autify-i12", ".log");
    log.toFile().deleteOnExit();
    // With BatchSize=2, five rows are committed in batches of 2, 2 and 1. At Verbosity=2 the log
    // reports running totals of 2, 4 and 5.
    try (Connection c = DriverManager.getConnection(url + ";AutoCache=true;BatchSize=2;Verbosity=2;Logfile=" + log)) {
      assertEquals(5, rows(c, "SELECT * FROM Scenarios").size());
    }
    api.stop();
    String text = Files.readString(log);
    assertTrue(text.contains("] 2 rows are committed") && text.contains("] 4 rows are committed") && text.contains("] 5 rows are committed"), text);
    // The cache schema follows the source metadata: Id becomes an int primary key, Name a varchar
    // of 2000, and CreatedAt a datetime.
    assertEquals(List.of("Id|int|PRI|null", "Name|varchar||2000", "CreatedAt|datetime||null"),
        rows(db, "SELECT COLUMN_NAME, DATA_TYPE, COLUMN_KEY, CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'test'"
            + " AND TABLE_NAME = 'Scenarios' AND COLUMN_NAME IN ('Id', 'Name', 'CreatedAt') ORDER BY ORDINAL_POSITION"));
    // Cached rows also carry a ProjectId column holding the connection's project.
    assertEquals(List.of("3|Add to cart|1"), rows(db, "SELECT Id, Name, ProjectId FROM Scenarios WHERE Id = 3"));

    List<String> created;
    // The second stub renames one scenario, so a keyed AutoCache select must update that row in
    // place.
    api = stub("Add to cart", "Add to basket");
    url = "jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl() + ";" + CACHE;
    try (Connection c = DriverManager.getConnection(url + ";AutoCache=true")) {
      assertEquals(List.of("Add to basket"), rows(c, "SELECT Name FROM Scenarios WHERE Id = 3"));
      created = rows(c, "SELECT CreatedAt FROM Scenarios WHERE Id = 3");
    }
    api.stop();
    // Still five rows, with Id 3 renamed, and no table matching 'Scenarios%temp' remains once the
    // refresh is done.
    assertEquals(List.of("5|Add to basket"), rows(db, "SELECT COUNT(*), MAX(CASE WHEN Id = 3 THEN Name END) FROM Scenarios"));
    assertEquals(List.of("0"), rows(db, "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME LIKE 'Scenarios%temp'"));

    // The stub is already stopped, so any offline query that reached it would fail or change this
    // count.
    int requests = api.getRequestCount();
    try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
      // Conditions are evaluated against the cached rows, and CreatedAt reads back as the value
      // cached with AutoCache.
      assertEquals(List.of("3|Add to basket"), rows(c, "SELECT Id, Name FROM Scenarios WHERE Id > 2 AND Name LIKE 'Add%'"));
      assertEquals(created, rows(c, "SELECT CreatedAt FROM Scenarios WHERE Id = 3"));
    }
    // A different project reads no cached rows, so offline reads are filtered by ProjectId.
    try (Connection c = DriverManager.getConnection(url.replace("ProjectId=1", "ProjectId=2") + ";Offline=true")) {
      assertEquals(List.of(), rows(c, "SELECT Id FROM Scenarios"));
    }
    assertEquals(requests, api.getRequestCount());
  }

  @Test
  void aBadCacheConnectionFailsTheQueryNamingTheCache() throws Exception {
    AutifyApiStub api = stub("", "");
    // Port 1 is not listening and connectTimeout is 2000 ms, so the failure comes quickly, and the
    // message names the cache database.
    try (Connection c = DriverManager.getConnection("jdbc:autify:ApiKey=testkey;ProjectId=1;URL=" + api.getUrl()
        + ";AutoCache=true;CacheDriver=org.mariadb.jdbc.Driver;CacheConnection=jdbc:mariadb://127.0.0.1:1/test?user=root&connectTimeout=2000")) {
      SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT * FROM Scenarios"));
      assertTrue(e.getMessage().contains("Unable to connect to the cache database"), e.getMessage());
    } finally {
      api.stop();
    }
  }
  /**
   * Builds column metadata from an xs:type and pairs of attribute name and value. attributes must
   * have even length, or the i + 1 read goes out of bounds.
   */
  static ColumnMeta column(String name, String type, String... attributes) {
    Map<String, String> a = new HashMap<String, String>();
    a.put("xs:type", type);
    for (int i = 0; i < attributes.length; i += 2) {
      a.put(attributes[i], attributes[i + 1]);
    }
    return new ColumnMeta(name, false, a);
  }

  @Test
  void columnDiffFlagsWidenOnlyWithinAFamily() {
    // This constructor takes no session and is used here only for compareColumns, which these
    // cases run without a database.
    BulkCacheTransfer t = new BulkCacheTransfer(null, null, 0);
    ConverterContext o = new ConverterContext();
    // The first argument is the incoming column and the second the existing one. 60 over 50 gives
    // 1 and 40 gives 0, long over int gives 2, double over int gives 0 because it is a different
    // family, and a changed displayname gives 4.
    assertEquals(1, t.compareColumns(column("A", "string", "columnsize", "60"), column("A", "string", "columnsize", "50"), o).flags);
    assertEquals(0, t.compareColumns(column("A", "string", "columnsize", "40"), column("A", "string", "columnsize", "50"), o).flags);
    assertEquals(2, t.compareColumns(column("A", "long"), column("A", "int"), o).flags);
    assertEquals(0, t.compareColumns(column("A", "int"), column("A", "long"), o).flags);
    assertEquals(0, t.compareColumns(column("A", "double"), column("A", "int"), o).flags);
    assertEquals(4, t.compareColumns(column("A", "int", "displayname", "B"), column("A", "int"), o).flags);
  }

  static OutputResult result(ColumnMeta[] columns, Object[]... rows) {
    List<Row> list = new ArrayList<Row>();
    for (Object[] r : rows) {
      list.add(new Row(r));
    }
    return new OutputResult(columns, list);
  }

  @Test
  void keptBatchesEmptyTheTableOnceCountRowsOneByOneAndAFailedCallLeavesNoState() throws Exception {
    DatabaseSession s = DatabaseSession.open("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test?user=root");
    try {
      ColumnMeta[] plain = {column("Id", "int"), column("Name", "string")};
      transfer(s, "cache_rule_kept", 1, 0, plain, new Object[] {0, "old"});
      // Action 1 with keepCache: the first transfer replaces the old row 0, and the second keeps
      // rows already written, giving 1, 2, 3.
      BulkCacheTransfer t = new BulkCacheTransfer(s, null, 0, 1);
      ConverterContext o = new ConverterContext();
      o.keepCache = true;
      o.action = 1;
      // useBatch false writes rows one at a time, yet count still reports two rows, then one.
      o.useBatch = false;
      o.filterIgnored = o.filterEnabled = true;
      o.ignoredName = "Other";
      assertEquals(2, t.transfer(result(plain, new Object[] {1, "a"}, new Object[] {2, "b"}), new TableReference("cache_rule_kept"), o).count);
      assertEquals(1, t.transfer(result(plain, new Object[] {3, "c"}), new TableReference("cache_rule_kept"), o).count);
      assertEquals(List.of("1|a", "2|b", "3|c"), rows(db, "SELECT * FROM cache_rule_kept ORDER BY Id"));

      BulkCacheTransfer u = new BulkCacheTransfer(s, null, 0, 3);
      ConverterContext p = new ConverterContext();
      p.batchSize = 1;
      ColumnMeta[] keyed = {column("Id", "int", "key", "true"), column("Name", "string")};
      // A repeated key makes the transfer fail. The same object then writes another table
      // normally, so the failure leaves nothing behind that affects the next call.
      assertThrows(Exception.class, () -> u.transfer(result(keyed, new Object[] {5, "x"}, new Object[] {5, "y"}), new TableReference("cache_rule_failed"), p));
      assertEquals(1, u.transfer(result(plain, new Object[] {6, "z"}), new TableReference("cache_rule_after"), p).count);
      assertEquals(List.of("6|z"), rows(db, "SELECT * FROM cache_rule_after"));
    } finally {
      s.close();
    }
  }

  /**
   * Builds a new BulkCacheTransfer on each call, with the given action and batch size, and returns
   * the number of rows it reports as transferred.
   */
  static int transfer(DatabaseSession s, String table, int action, int batchSize, ColumnMeta[] columns, Object[]... rows) throws Exception {
    List<Row> list = new ArrayList<Row>();
    for (Object[] r : rows) {
      list.add(new Row(r));
    }
    BulkCacheTransfer t = new BulkCacheTransfer(s, null, 0, action);
    ConverterContext options = new ConverterContext();
    options.batchSize = batchSize;
    return t.transfer(new OutputResult(columns, list), new TableReference(table), options).count;
  }

  @Test
  void keyedTablesAreUpsertedPlainOnesAppendedAndAFailedBatchRollsBack() throws Exception {
    DatabaseSession s = DatabaseSession.open("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test?user=root");
    try {
      ColumnMeta[] keyed = {column("Id", "int", "key", "true"), column("Name", "string")};
      transfer(s, "cache_rule_keyed", 1, 0, keyed, new Object[] {1, "a"}, new Object[] {2, "b"});
      ColumnMeta[] wider = {keyed[0], keyed[1], column("Extra", "int")};
      // Keyed columns make this an upsert. Key 2 is updated, key 3 is added, and the new Extra
      // column is null for row 1, which the second call does not send.
      transfer(s, "cache_rule_keyed", 1, 0, wider, new Object[] {2, "c", 7}, new Object[] {3, "d", 8});
      assertEquals(List.of("1|a|null", "2|c|7", "3|d|8"), rows(db, "SELECT * FROM cache_rule_keyed ORDER BY Id"));
      ColumnMeta[] fewer = {keyed[0], wider[2]};
      // Only the sent columns are updated; Name for key 3 keeps its value.
      transfer(s, "cache_rule_keyed", 1, 0, fewer, new Object[] {3, 9});
      assertEquals(List.of("3|9"), rows(db, "SELECT Id, Extra FROM cache_rule_keyed WHERE Id = 3"));
      // 5000000000 exceeds the int maximum of 2147483647, so Extra must widen to bigint to hold
      // it.
      transfer(s, "cache_rule_keyed", 1, 0, new ColumnMeta[] {keyed[0], column("Extra", "long")}, new Object[] {3, 5000000000L});
      assertEquals(List.of("bigint|5000000000"), rows(db, "SELECT DATA_TYPE, (SELECT Extra FROM cache_rule_keyed WHERE Id = 3)"
          + " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'test' AND TABLE_NAME = 'cache_rule_keyed' AND COLUMN_NAME = 'Extra'"));

      ColumnMeta[] plain = {column("Id", "int"), column("Name", "string")};
      // Without a key column, the second call appends a second row with Id 1.
      transfer(s, "cache_rule_plain", 1, 0, plain, new Object[] {1, "a"});
      transfer(s, "cache_rule_plain", 1, 0, plain, new Object[] {1, "b"});
      assertEquals(List.of("1|a", "1|b"), rows(db, "SELECT * FROM cache_rule_plain ORDER BY Name"));

      // Action 3 with a batch size of 1 hits a duplicate key. The count stays at 3, so even the
      // row with key 5 written first is rolled back.
      Exception e = assertThrows(Exception.class, () -> transfer(s, "cache_rule_keyed", 3, 1, keyed, new Object[] {5, "x"}, new Object[] {5, "y"}));
      assertTrue(e.getMessage().contains("Duplicate entry"), e.getMessage());
      assertEquals(List.of("3"), rows(db, "SELECT COUNT(*) FROM cache_rule_keyed"));
    } finally {
      s.close();
    }
  }
}
