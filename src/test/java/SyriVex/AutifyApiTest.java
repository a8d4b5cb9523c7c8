/*
 * Drives the JDBC driver end to end against a local HTTP stub that serves a sample JSON file and
 * counts the requests it gets. One stub is started before all tests and shared by them, and each
 * test opens its own connection whose URL points at the stub and adds test-specific properties.
 * Request counts are read as differences before and after a query, so traffic from earlier tests
 * does not affect them. Some tests reach internal engine classes (ServiceRequest, QueryStatement,
 * Script) by unwrapping the connection to ConnectionHandle.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutifyApiTest {
  static AutifyApiStub api;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 is passed, and getUrl is read back later, so connections go to whatever address the
    // stub reports.
    api = new AutifyApiStub(0, "testkey", Paths.get("stubs/autify-sample.json"));
    api.start();
  }

  @AfterAll
  static void stop() {
    api.stop();
  }

  static Connection connect(String extra) throws SQLException {
    // The URL property comes first and extra is appended after a semicolon. This lets each test
    // supply its own key, project and options, or leave one of them out.
    return DriverManager.getConnection("jdbc:autify:URL=" + api.getUrl() + ";" + extra);
  }

  /**
   * Reads one named column as strings, in row order. Only the ResultSet is closed; the Statement
   * is left to the connection.
   */
  static List<String> column(Connection c, String sql, String column) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        values.add(rs.getString(column));
      }
    }
    return values;
  }

  @Test
  void everyPageIsReadAndAKeyFetchesOneRow() throws Exception {
    // Pagesize=2 over five scenarios means pages of 2, 2 and 1, so a full scan costs three
    // requests.
    try (Connection c = connect("ApiKey=testkey;ProjectId=1;Pagesize=2")) {
      int before = api.getRequestCount();
      assertEquals(List.of("1", "2", "3", "4", "5"), column(c, "SELECT * FROM Scenarios", "Id"));
      assertEquals(3, api.getRequestCount() - before);
      before = api.getRequestCount();
      assertEquals(List.of("Add to cart"), column(c, "SELECT Name FROM Scenarios WHERE Id = 3", "Name"));
      // A filter on the key column Id is answered by a single request, not by paging through every
      // scenario.
      assertEquals(1, api.getRequestCount() - before);
    }
  }

  @Test
  void conditionsOrderAndLimitApplyToTheRows() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      assertEquals(List.of("7", "5"), column(c, "SELECT Id, Status FROM TestPlanResults WHERE Status = 'passed' ORDER BY Id DESC", "Id"));
      // Id < 0 matches no rows, so the OR adds nothing to the single failed result.
      assertEquals(List.of("6"), column(c, "SELECT Id FROM TestPlanResults WHERE Status = 'failed' OR Id < 0", "Id"));
      assertEquals(List.of("2", "3"), column(c, "SELECT Id FROM Scenarios ORDER BY Id LIMIT 2 OFFSET 1", "Id"));
      // The leading block comment is skipped. The alias n works both in ORDER BY and as the
      // result-set label.
      assertEquals(List.of("5", "4"), column(c, "/* newest */ SELECT Id AS n FROM Scenarios ORDER BY n DESC LIMIT 2", "n"));
      // ORDER BY 1 refers to the first select-list column. The timestamp string is compared
      // against CreatedAt as a time, not as plain text.
      assertEquals(List.of("Add to cart"), column(c, "SELECT Name FROM Scenarios WHERE CreatedAt >= '2026-10-03T00:00:00Z' ORDER BY 1 LIMIT 1", "Name"));
      // 'log%' matches "Log out", so LIKE ignores case here; Id = 5 excludes "Log in".
      PreparedStatement ps = c.prepareStatement("SELECT Name FROM Scenarios WHERE Id = ? AND Name LIKE 'log%'");
      ps.setInt(1, 5);
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals("Log out", rs.getString(1));
      assertFalse(rs.next());
    }
    // MaxRows=2 caps the plain scan at two rows, but the grouped query still returns all five
    // names, so the cap does not cut grouped output.
    try (Connection c = connect("ApiKey=testkey;ProjectId=1;MaxRows=2")) {
      assertEquals(2, column(c, "SELECT Id FROM Scenarios", "Id").size());
      assertEquals(5, column(c, "SELECT Name, COUNT(*) FROM Scenarios GROUP BY Name", "Name").size());
    }
  }

  @Test
  void nestedResultsAreRowsWithTheirCapability() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      // TestCaseResults has three rows whose parent TestId is 7 in the sample.
      assertEquals(3, column(c, "SELECT * FROM TestCaseResults WHERE TestId = 7", "TestCaseId").size());
      try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM TestPlanCapabilityResults WHERE TestId = 7 ORDER BY Id")) {
        assertTrue(rs.next());
        assertEquals("chrome", rs.getString("CapabilityBrowser"));
        // assertEquals boxes 7 to Integer, so getObject must return an Integer here, not a Long or
        // a String.
        assertEquals(7, rs.getObject("TestId"));
        assertNotNull(rs.getTimestamp("CapabilityCreatedAt"));
        // CapabilityCreatedAt is typed as TIMESTAMP in the result-set metadata, not only converted
        // when getTimestamp is called.
        assertEquals(java.sql.Types.TIMESTAMP, rs.getMetaData().getColumnType(rs.findColumn("CapabilityCreatedAt")));
      }
      // Without a TestId filter the child table cannot be read, and the error message names the
      // missing testId input.
      SQLException e = assertThrows(SQLException.class, () -> column(c, "SELECT * FROM TestCaseResults", "Id"));
      assertTrue(e.getMessage().contains("testId"), e.getMessage());
    }
  }

  @Test
  void systemTablesAndMetadata() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      assertEquals(List.of("true"), column(c, "SELECT * FROM sys_connect", "Success"));
      // Id is the only indexed column reported for Scenarios.
      assertEquals(List.of("Id"), column(c, "SELECT ColumnName FROM sys_indexes WHERE TableName = 'Scenarios'", "ColumnName"));
      assertEquals(List.of("Log in", "Search products", "Add to cart", "Check out", "Log out"), column(c, "SELECT * FROM sys_data WHERE Table = 'Scenarios'", "Name"));
      DatabaseMetaData meta = c.getMetaData();
      List<String> tables = new ArrayList<String>();
      for (ResultSet rs = meta.getTables(null, null, "%", null); rs.next(); ) {
        tables.add(rs.getString("TABLE_NAME"));
      }
      assertTrue(tables.containsAll(List.of("Scenarios", "TestPlanResults", "TestCaseResults", "TestPlanCapabilityResults")));
      // getTables lists the data tables but leaves out sys_extensionColumns.
      assertFalse(tables.contains("sys_extensionColumns"));
      ResultSet cols = meta.getColumns(null, null, "Scenarios", "CreatedAt");
      assertTrue(cols.next());
      assertEquals(java.sql.Types.TIMESTAMP, cols.getInt("DATA_TYPE"));
      ResultSet keys = meta.getPrimaryKeys(null, null, "Scenarios");
      assertTrue(keys.next());
      assertEquals("Id", keys.getString("COLUMN_NAME"));
      List<String> procedures = new ArrayList<String>();
      // Null patterns list every procedure; only RunTestPlan comes back, so system procedures such
      // as SYS_CLEARMETADATACACHE are not listed.
      for (ResultSet rs = meta.getProcedures(null, null, null); rs.next(); ) {
        procedures.add(rs.getString("PROCEDURE_NAME"));
      }
      assertEquals(List.of("RunTestPlan"), procedures);
    }
  }

  @Test
  void errorsAreTheCodesAndTheApis() throws Exception {
    // Each pair is a connection string and the expected message prefix. The connection opens
    // without error, and the failure only appears on the first query.
    String[][] cases = {
        {"ProjectId=1", "You must provide ApiKey."},
        {"ApiKey=testkey", "You must provide ProjectId."},
        {"ApiKey=wrong;ProjectId=1", "Invalid or missing API key"},
    };
    for (String[] c : cases) {
      try (Connection conn = connect(c[0])) {
        SQLException e = assertThrows(SQLException.class, () -> column(conn, "SELECT * FROM sys_connect", "Success"));
        assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
      }
    }
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      assertThrows(SQLException.class, () -> column(c, "SELECT Nope FROM Scenarios", "Nope"));
      assertThrows(SQLException.class, () -> column(c, "SELECT * FROM Nope", "x"));
      // A WHERE with no condition is a parse error, reported with the "Malformed SQL Statement"
      // prefix.
      SQLException e = assertThrows(SQLException.class, () -> column(c, "SELECT Id FROM Scenarios WHERE", "Id"));
      assertTrue(e.getMessage().startsWith("Malformed SQL Statement"), e.getMessage());
    }
  }

  @Test
  void runTestPlanByCallAndByExec() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      // With one argument, execute returns true and the outcome is read from a result set.
      CallableStatement cs = c.prepareCall("{call RunTestPlan(?)}");
      cs.setInt(1, 12);
      assertTrue(cs.execute());
      ResultSet rs = cs.getResultSet();
      assertTrue(rs.next());
      assertTrue(rs.getBoolean("Success"));
      // In the two-argument form, slot 1 is set by its name PlanId and slot 2 is an output
      // registered as BOOLEAN. After executeUpdate, that output is read by the name Success.
      cs = c.prepareCall("{call RunTestPlan(?, ?)}");
      cs.setInt("PlanId", 12);
      cs.registerOutParameter(2, Types.BOOLEAN);
      cs.executeUpdate();
      assertTrue(cs.getBoolean("Success"));
      // EXEC passes arguments as name = value pairs without brackets.
      assertEquals(List.of("true"), column(c, "EXEC RunTestPlan PlanId = 12", "Success"));
      // Each run adds a plan result with status queuing. After the three runs above, the three
      // newest Ids are all queuing.
      List<String> statuses = column(c, "SELECT Status FROM TestPlanResults ORDER BY Id DESC LIMIT 3", "Status");
      assertEquals(List.of("queuing", "queuing", "queuing"), statuses);
    }
  }

  @Test
  void callSlotsKeepTheirPlaceAcrossRunsClearsAndNulls() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      CallableStatement cs = c.prepareCall("{call RunTestPlan(?, ?)}");
      // Running with slot 2 unregistered and slot 1 unset fails.
      assertThrows(SQLException.class, cs::execute);
      cs.registerOutParameter(2, Types.BOOLEAN);
      cs.setInt(1, 12);
      cs.execute();
      assertTrue(cs.getBoolean(2));
      // clearParameters also drops the output registration, so slot 2 is registered again before
      // the next run.
      cs.clearParameters();
      cs.registerOutParameter(2, Types.BOOLEAN);
      // Setting PlanId to null twice is accepted. setInt(1, ...) then overwrites the same slot,
      // which shows that the name PlanId and index 1 refer to one place.
      cs.setNull("PlanId", Types.INTEGER);
      cs.setNull("PlanId", Types.INTEGER);
      cs.setInt(1, 12);
      cs.execute();
      assertTrue(cs.getBoolean(2));
      cs.setObject(1, null, Types.INTEGER);
      // After setDate with a UTC Calendar, the caller's Date must still print the same day, so the
      // call does not change the object it is given.
      java.sql.Date day = java.sql.Date.valueOf("2026-01-02");
      cs.setDate(1, day, java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")));
      assertEquals("2026-01-02", day.toString());
    }
  }

  @Test
  void engineStatementSkipsUnnamedValuesAndPreparesWithItsTimeout() throws Exception {
    // AllowPreparedStatement=true is set on this connection only.
    try (Connection c = connect("ApiKey=testkey;ProjectId=1;AllowPreparedStatement=true")) {
      ServiceRequest request = c.unwrap(ConnectionHandle.class).serviceRequest;
      QueryStatement s = new QueryStatement();
      s.setConnection(request);
      s.setQuery(SqlString.of("SELECT Name FROM Scenarios WHERE Id = @id"));
      ParamList params = new ParamList();
      // The first value has no name and is skipped. @id is bound to 3, which selects "Add to
      // cart".
      params.add(new ParamValue(null, Types.INTEGER, 1));
      params.add(new ParamValue("@id", Types.INTEGER, 3));
      BinaryDataResult r = s.execute(params);
      // The engine may return its result inside a ResultWrapper; unwrapping gives the row set in
      // both cases.
      DbResultSet rows = (DbResultSet) (r instanceof ResultWrapper ? ((ResultWrapper) r).unwrap() : r);
      assertEquals("Add to cart", rows.getRows().get(0).getValues()[0]);
      s = new QueryStatement();
      s.setConnection(request);
      s.setQuery(SqlString.of("SELECT Name FROM Scenarios"));
      s.setQueryTimeout(5);
      // The query timeout set on the statement is carried into the prepared form.
      assertEquals(5, s.prepare().getTimeout());
    }
  }

  @Test
  void callsAreRefusedWithTheCodesMessages() throws Exception {
    // ValidateStoredProcedureParameters=true makes calls with a wrong argument count fail rather
    // than run.
    try (Connection c = connect("ApiKey=testkey;ProjectId=1;ValidateStoredProcedureParameters=true")) {
      String[][] cases = {
          {"EXEC RunTestPlan", "The number of parameters does not match."},
          {"{call RunTestPlan()}", "The number of parameters does not match."},
          {"EXEC RunTestPlan PlanId = 99", "Couldn't find test plan"},
          {"EXEC Nope", "The procedure 'Nope' does not exist."},
          {"EXEC SYS_ACTIVATELICENSE ProductKey='x', FileLocation='licence.lic'", "The licence could not be installed"},
          {"EXEC SYS_INSTALLTRIALLICENSE Name='a', Email='b', FileLocation='c'", "The licence could not be installed"},
      };
      for (String[] q : cases) {
        SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute(q[0]), q[0]);
        assertTrue(e.getMessage().startsWith(q[1]), e.getMessage());
      }
      CallableStatement cs = c.prepareCall("{call RunTestPlan(?)}");
      SQLException e = assertThrows(SQLException.class, () -> cs.setInt("Foo", 1));
      // The unknown name is reported in lower case inside brackets.
      assertEquals("No parameter named [foo] was found.", e.getMessage());
    }
  }

  @Test
  void clearingTheMetadataCacheReadsTheScriptsAgain() throws Exception {
    try (Connection c = connect("ApiKey=testkey;ProjectId=1")) {
      ServiceRequest request = c.unwrap(ConnectionHandle.class).serviceRequest;
      Script before = request.getScript("Scenarios.rsd");
      // getScript caches each script, so a second lookup returns the same instance.
      assertSame(before, request.getScript("Scenarios.rsd"));
      c.createStatement().execute("EXEC SYS_CLEARMETADATACACHE CacheType = 'Procedures'");
      // Clearing only the Procedures cache keeps the table script. Clearing with no CacheType
      // loads a new Script instance.
      assertSame(before, request.getScript("Scenarios.rsd"));
      c.createStatement().execute("EXEC SYS_CLEARMETADATACACHE");
      assertNotSame(before, request.getScript("Scenarios.rsd"));
    }
  }
}
