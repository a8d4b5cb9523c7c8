/*
 * Exercises SQL that the driver evaluates on its side: joins, scalar functions, aggregates, the
 * THIS_WEEK date range and MERGE parsing. All of it runs through one connection to a stub that is
 * started once. rows prepares each statement, binds the arguments by position with setObject, and
 * turns each row into "|"-joined text. error expects an SQLException and returns its message.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientSqlTest {
  static AutifyApiStub api;
  /**
   * Shared by every test. It is closed before the stub is stopped.
   */
  static Connection c;

  @BeforeAll
  static void start() throws Exception {
    api = new AutifyApiStub(0, "testkey", Paths.get("stubs/autify-sample.json"));
    api.start();
    c = DriverManager.getConnection("jdbc:autify:URL=" + api.getUrl() + ";ApiKey=testkey;ProjectId=1");
  }

  @AfterAll
  static void stop() throws Exception {
    c.close();
    api.stop();
  }

  /**
   * Leaves the PreparedStatement to the connection. A NULL column appears as "null".
   */
  static List<String> rows(String sql, Object... params) throws SQLException {
    List<String> rows = new ArrayList<String>();
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          b.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        rows.add(b.toString());
      }
    }
    return rows;
  }

  static String error(String sql, Object... params) {
    return assertThrows(SQLException.class, () -> rows(sql, params), sql).getMessage();
  }

  @Test
  void joinsGiveTheJoinedRows() throws Exception {
    List<String> expected = List.of("101|Log in|passed", "102|Search products|passed", "103|Log in|passed");
    // A comma join with the match in WHERE and an explicit INNER JOIN ... ON must give the same
    // rows.
    assertEquals(expected, rows("SELECT c.TestCaseId, s.Name, c.Status FROM TestCaseResults c, Scenarios s WHERE c.TestId = 7 AND c.TestCase = s.Id ORDER BY c.TestCaseId"));
    assertEquals(expected, rows("SELECT c.TestCaseId, s.Name, c.Status FROM TestCaseResults c INNER JOIN Scenarios s ON c.TestCase = s.Id WHERE c.TestId = 7 ORDER BY 1"));
  }

  @Test
  void joinRules() throws Exception {
    assertEquals(List.of("passed|Log in|42000", "passed|Search products|34000", "passed|Log in|90000"),
        rows("SELECT p.Status, s.Name, c.Duration FROM TestPlanResults p, TestCaseResults c, Scenarios s"
            + " WHERE c.TestId = 7 AND p.Id = c.TestId AND c.TestCase = s.Id ORDER BY c.TestCaseId"));
    // LEFT JOIN keeps scenarios 3 to 5 with null columns on the right. c.TestId = 7 in the ON
    // clause narrows only the right side.
    assertEquals(List.of("1|101", "1|103", "2|102", "3|null", "4|null", "5|null"),
        rows("SELECT s.Id, c.TestCaseId FROM Scenarios s LEFT JOIN TestCaseResults c ON c.TestCase = s.Id AND c.TestId = 7 ORDER BY s.Id"));
    assertEquals(List.of("90000", "42000", "34000"),
        rows("SELECT c.Duration AS d FROM TestCaseResults c JOIN Scenarios s ON c.TestCase = s.Id WHERE c.TestId = 7 ORDER BY d DESC"));
    // An unknown alias, or a column that the named alias's table lacks, fails with the qualified
    // name in the message.
    assertEquals("Invalid column name: x.Name.", error("SELECT x.Name FROM TestCaseResults c, Scenarios s WHERE c.TestId = 7"));
    assertEquals("Invalid column name: s.Status.", error("SELECT c.Id FROM TestCaseResults c JOIN Scenarios s ON c.TestCase = s.Id WHERE s.Status = 'x'"));
    assertEquals("Invalid column name: z.Name.", error("SELECT c.TestCaseId, s.Name FROM TestCaseResults c, Scenarios s WHERE c.TestId = 7 AND c.TestCase = s.Id ORDER BY z.Name DESC"));
    // ORDER BY s.Name still resolves after Name has been aliased.
    assertEquals(List.of("Search products", "Log in", "Log in"),
        rows("SELECT s.Name AS Name FROM TestCaseResults c, Scenarios s WHERE c.TestId = 7 AND c.TestCase = s.Id ORDER BY s.Name DESC"));
  }

  @Test
  void functionsAreEvaluated() throws Exception {
    // The empty string is skipped, leaving 3 and 1.5, and the minimum is 1.5.
    assertEquals(List.of("1.5"), rows("SELECT JSON_MIN('3', '1.5', '')"));
    try (ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_TIMESTAMP() AS now")) {
      assertTrue(rs.next());
      assertTrue(Math.abs(rs.getTimestamp("now").getTime() - System.currentTimeMillis()) < 60000, rs.getString(1));
    }
    // The durations for test 7 are 42000, 34000 and 90000, so the middle value is 42000.
    assertEquals(List.of("42000"), rows("SELECT MEDIAN(Duration) FROM TestCaseResults WHERE TestId = 7"));
  }

  @Test
  void functionRules() throws Exception {
    // Test case 1 has 42000 and 90000, and their median is the mean of the two, 66000.
    assertEquals(List.of("66000"), rows("SELECT MEDIAN(Duration) FROM TestCaseResults WHERE TestId = 7 AND TestCase = 1"));
    // The path a[x].v takes v from each array element. The non-numeric "x" inside the JSON is
    // skipped, but 'x' given as a direct argument fails, and an array with no numbers gives null.
    assertEquals(List.of("1.5"), rows("SELECT JSON_MIN('{\"a\": [{\"v\": 3}, {\"v\": 1.5}, {\"v\": \"x\"}]}', 'a[x].v')"));
    assertEquals("The value x is not a numeric.", error("SELECT JSON_MIN('3', 'x')"));
    assertEquals(List.of("null"), rows("SELECT JSON_MIN('{\"a\": [{\"v\": \"x\"}]}', 'a[x].v')"));
    assertEquals("The value passed is not a numeric.", error("SELECT MEDIAN(Status) FROM TestCaseResults WHERE TestId = 7"));
    assertEquals("No parameters are accepted.", error("SELECT CURRENT_TIMESTAMP(1)"));
  }

  @Test
  void aggregatesAreEvaluated() throws Exception {
    assertEquals(List.of("5"), rows("SELECT COUNT(*) FROM Scenarios"));
    // Sum 166000 divided by three gives 55333.33333333333 for AVG. HAVING and ORDER BY both see
    // the aggregate through COUNT(*) and the alias n.
    assertEquals(List.of("passed|3|34000|90000|55333.33333333333|166000|42000"), rows("SELECT Status, COUNT(*) AS n, MIN(Duration), MAX(Duration),"
        + " AVG(Duration), SUM(Duration), MEDIAN(Duration) FROM TestCaseResults WHERE TestId = 7 GROUP BY Status HAVING COUNT(*) > 0 ORDER BY n DESC"));
  }

  @Test
  void aggregateRules() throws Exception {
    // A bound parameter works inside HAVING; only passed has more than one plan result.
    assertEquals(List.of("passed|2"), rows("SELECT Status, COUNT(*) FROM TestPlanResults GROUP BY Status HAVING COUNT(*) > ?", 1));
    // The join gives six rows, since scenario 1 matches two results. COUNT(*) counts all six,
    // while COUNT(c.TestCaseId) counts the three non-null values.
    assertEquals(List.of("6|3"), rows("SELECT COUNT(*), COUNT(c.TestCaseId) FROM Scenarios s LEFT JOIN TestCaseResults c ON c.TestCase = s.Id AND c.TestId = ?", 7));
    // With no matching rows, aggregation still returns one row: COUNT is 0 and MAX is null.
    assertEquals(List.of("0|null"), rows("SELECT COUNT(*), MAX(Name) FROM Scenarios WHERE Id > ?", 9));
    assertEquals(List.of("2", "1"), rows("SELECT DISTINCT TestCase FROM TestCaseResults WHERE TestId = ? ORDER BY TestCase DESC", 7));
    assertEquals("The column Name is neither a GROUP BY key nor in an aggregate function.", error("SELECT Name, COUNT(*) FROM Scenarios"));
  }

  @Test
  void thisWeekIsADateRange() throws Exception {
    // Compared with THIS_WEEK(), = means "within the current week" and < means "before it starts".
    // Running the plan adds a result created now, which moves it into the week.
    assertEquals(List.of(), rows("SELECT Id FROM TestPlanResults WHERE CreatedAt = THIS_WEEK()"));
    c.createStatement().execute("EXEC RunTestPlan PlanId = 12");
    assertEquals(1, rows("SELECT Id FROM TestPlanResults WHERE CreatedAt = THIS_WEEK()").size());
    assertEquals(List.of("5", "6", "7"), rows("SELECT Id FROM TestPlanResults WHERE CreatedAt < THIS_WEEK() ORDER BY Id"));
    // With the operands swapped, the range comparison gives the same rows.
    assertEquals(List.of("5", "6", "7"), rows("SELECT Id FROM TestPlanResults WHERE THIS_WEEK() > CreatedAt ORDER BY Id"));
  }

  @Test
  void mergeIsParsedAndRefusedAsAWrite() throws Exception {
    // MERGE is parsed in full before it is refused. Syntax errors, such as <> in SET or a VALUES
    // list of the wrong size, are reported in its place.
    String e = error("MERGE INTO Scenarios AS t USING Scenarios AS s ON t.Id = s.Id WHEN MATCHED THEN UPDATE SET t.Name = s.Name"
        + " WHEN NOT MATCHED THEN INSERT (Id, Name) VALUES (s.Id, s.Name)");
    assertEquals("The query cannot be executed: MERGE is not supported.", e);
    e = error("MERGE INTO Scenarios AS t USING Scenarios AS s ON t.Id = s.Id WHEN MATCHED THEN UPDATE SET t.Name <> s.Name");
    assertTrue(e.endsWith("Expected '=' but found 'Name <> Name'."), e);
    e = error("MERGE INTO Scenarios USING Scenarios ON 1 = 1 WHEN NOT MATCHED THEN INSERT (Id) VALUES (1, 2)");
    assertTrue(e.endsWith("VALUES clause does not match with columns list."), e);
    // ON TRUE parses, and the statement is still refused as a write.
    e = error("MERGE INTO Scenarios USING TestPlanResults ON TRUE WHEN MATCHED THEN UPDATE SET Name = Status");
    assertEquals("The query cannot be executed: MERGE is not supported.", e);
    // Without AS, the source's alias falls back to its table name.
    MergeStatement m = (MergeStatement) ExpressionParser.parse("MERGE INTO Scenarios USING TestPlanResults ON 1 = 1 WHEN MATCHED THEN UPDATE SET Name = Status");
    assertEquals("TestPlanResults", m.getSource().getTableAlias());
  }
}
