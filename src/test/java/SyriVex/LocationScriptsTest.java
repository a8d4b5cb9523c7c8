/*
 * Tests the Autify JDBC driver's Location option: script files in a temporary folder become tables
 * and procedures next to the embedded ones, can replace them by name, and run through EXEC. An
 * AutifyApiStub serves the API. Once per class, start writes every script, including a copy of the
 * embedded Scenarios script under a new title and a sys_connect that only throws. The tests cover
 * script elements, formatters (among them one from a jar built by the test), byte-order marks,
 * input defaults, error messages, the login function on a proxied servlet request, and the result
 * listener's silent mode.
 */
package SyriVex;

import static SyriVex.AutifyApiTest.column;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationScriptsTest {
  static AutifyApiStub api;
  @TempDir static Path dir;

  @BeforeAll
  static void start() throws Exception {
    api = new AutifyApiStub(0, "testkey", Paths.get("stubs/autify-sample.json"));
    api.start();
    // Only the title of the embedded Scenarios script changes, so MyScenarios reads the same data
    // under a new name.
    String scenarios = ScriptRegistry.forConnector("Autify").getScript("Scenarios.rsd");
    write("MyScenarios.rsd", scenarios.replace("title=\"Scenarios\"", "title=\"MyScenarios\""));
    // This sys_connect throws instead of connecting, so selecting from it reports its desc as the
    // error.
    write("sys_connect.rsd", "<rsb:script><rsb:info title='Sys_Connect'/><rsb:throw code='mine' desc='from Location'/></rsb:script>");
    // In Probe, the throw skips the set after it, only the catch with the matching code runs, and
    // finally runs. The two equals compare with and without case, psvescape escapes a pipe and a
    // newline, and _rsb.script gives the script's path.
    write("Probe.rsb", "<rsb:script><rsb:info title='Probe'><input name='mode'/><output name='caught'/><output name='after'/>"
        + "<output name='fin'/><output name='ci'/><output name='cs'/><output name='psv'/><output name='script'/></rsb:info>"
        + "<rsb:try><rsb:throw code='x' desc='boom'/><rsb:set attr='after' value='ran'/>"
        + "<rsb:catch code='y'><rsb:set attr='caught' value='y'/></rsb:catch>"
        + "<rsb:catch code='x'><rsb:set attr='caught' value='x'/></rsb:catch>"
        + "<rsb:finally><rsb:set attr='fin' value='[fin]f'/></rsb:finally></rsb:try>"
        + "<rsb:equals attr='mode' value='FAST' case='ignore'><rsb:set attr='ci' value='yes'/></rsb:equals>"
        + "<rsb:equals attr='mode' value='FAST'><rsb:set attr='cs' value='yes'/></rsb:equals>"
        + "<rsb:set attr='text' value='a|b&#10;c'/><rsb:set attr='psv' value='[text | psvescape()]'/>"
        + "<rsb:set attr='script' value='[_rsb.script]'/><rsb:push/></rsb:script>");
    // The catch handles only code y, so the unsupported push escapes as the statement's error.
    write("Fail.rsb", "<rsb:script><rsb:info title='Fail'><input name='what'/></rsb:info><rsb:try>"
        + "<rsb:push op='genericv3adoProviderOperationCaller'/><rsb:catch code='y'/></rsb:try></rsb:script>");
    write("BadTry.rsb", "<rsb:script><rsb:info title='BadTry'/><rsb:try code='1'/></rsb:script>");
    write("SetRsb.rsb", "<rsb:script><rsb:info title='SetRsb'/><rsb:set attr='_rsb.script' value='x'/></rsb:script>");
    write("Rich.rsb", "<rsb:script><rsb:info title='Rich'/><rsb:rich_template name='t'/></rsb:script>");
    write("Auth.rsb", "<rsb:script><rsb:info title='Auth'/><rsb:push op='rsbAuthenticateUser'/></rsb:script>");
    write("Formatters.rsb", "<rsb:script><rsb:info title='Formatters'><input name='type'/></rsb:info><rsb:push op='rsbListFormatters'/></rsb:script>");
    // The script text begins with a byte-order mark before its root element.
    write("Bom.rsb", "\uFEFF<rsb:script><rsb:info title='Bom'/><rsb:set attr='a' value='b'/><rsb:push/></rsb:script>");
    // who falls back to 'you' when EXEC leaves it out.
    write("Hi.rsb", "<rsb:script><rsb:info title='Hi'><input name='who' default='you'/></rsb:info><rsb:set attr='hi' value='[who]'/><rsb:push/></rsb:script>");
  }

  static void write(String name, String xml) throws Exception {
    Files.writeString(dir.resolve(name), xml);
  }

  @AfterAll
  static void stop() {
    api.stop();
  }

  static Connection connect(String extra) throws SQLException {
    return DriverManager.getConnection("jdbc:autify:URL=" + api.getUrl() + ";ApiKey=testkey;ProjectId=1;" + extra);
  }

  static List<String> tables(Connection c) throws SQLException {
    List<String> names = new ArrayList<String>();
    // The pattern % matches every table name, and the null catalog, schema and types accept all.
    for (ResultSet rs = c.getMetaData().getTables(null, null, "%", null); rs.next(); ) {
      names.add(rs.getString("TABLE_NAME"));
    }
    return names;
  }

  static String error(Connection c, String sql) {
    // Returns the message of the SQLException the statement must throw; the test fails if none is
    // thrown.
    return assertThrows(SQLException.class, () -> c.createStatement().execute(sql), sql).getMessage();
  }

  @Test
  void locationFilesAreTablesAndProceduresAndReplaceEmbeddedOnes() throws Exception {
    try (Connection c = connect("Location=" + dir)) {
      assertTrue(tables(c).containsAll(List.of("MyScenarios", "Scenarios")));
      assertTrue(c.getMetaData().getColumns(null, null, "MyScenarios", "Name").next());
      assertTrue(c.getMetaData().getProcedures(null, null, "Probe").next());
      assertEquals(List.of("Add to cart"), column(c, "SELECT Name FROM MyScenarios WHERE Id = 3", "Name"));
      // The folder's sys_connect overrides the embedded one, so its thrown description becomes the
      // SQL error.
      assertEquals("from Location", error(c, "SELECT * FROM sys_connect"));
    }
    // A Location that does not exist leaves only the embedded scripts, and the embedded
    // sys_connect succeeds.
    try (Connection c = connect("Location=" + dir.resolve("none"))) {
      assertFalse(tables(c).contains("MyScenarios"));
      assertEquals(List.of("true"), column(c, "SELECT * FROM sys_connect", "Success"));
    }
    // Tables filters by name without regard to case.
    try (Connection c = connect("Location=" + dir + ";Tables=myscenarios")) {
      assertEquals(List.of("MyScenarios"), tables(c));
    }
    // Naming another schema in BrowsableSchemas hides every table and schema.
    try (Connection c = connect("Location=" + dir + ";BrowsableSchemas=Other")) {
      assertEquals(List.of(), tables(c));
      assertFalse(c.getMetaData().getSchemas().next());
    }
  }

  @Test
  void elementsScopesAndFormattersOfAScript() throws Exception {
    Path log = dir.resolve("log.txt");
    try (Connection c = connect("Location=" + dir + ";User=me;Logfile=" + log)) {
      // The input is lowercase, so the case-ignoring equals sets ci and the exact one leaves cs
      // unset.
      ResultSet rs = c.createStatement().executeQuery("EXEC Probe mode = 'fast'");
      assertTrue(rs.next());
      assertEquals("x", rs.getString("caught"));
      assertNull(rs.getString("after"));
      // The [fin] reference adds nothing in front of f.
      assertEquals("f", rs.getString("fin"));
      assertEquals("yes", rs.getString("ci"));
      assertNull(rs.getString("cs"));
      // The pipe becomes \| and the newline becomes \n.
      assertEquals("a\\|b\\nc", rs.getString("psv"));
      // The script path is given relative to the Location folder.
      assertEquals("~/Probe.rsb", rs.getString("script"));
      // The failing run writes its error, with element and line, to the log file set in the
      // connection.
      error(c, "EXEC Fail");
      assertTrue(Files.readString(log).contains("Script Probe.rsb succeeded"));
      assertTrue(Files.readString(log).contains("[SCRIPT|Error] rsb:try (line 1): The operation null is not supported."));
      // Type 'all' lists psvescape, and type 'attribute' returns its description as output.
      assertEquals(List.of("psvescape"), column(c, "EXEC Formatters type = 'all'", "rsb:shortname"));
      assertEquals(List.of("A PSV-escaped version of the attribute value."), column(c, "EXEC Formatters type = 'attribute'", "rsb:output"));
    }
  }

  @Test
  void formattersOfTheUsersJar() throws Exception {
    // A formatter class is compiled against the test class path and packed into shout.jar in the
    // Location folder; assembly = 'shout.jar' makes Formatters report its rsb:info description.
    Path src = Files.createDirectories(dir.resolve("my")).resolve("ShoutFormatter.java");
    Files.writeString(src, "package my; public class ShoutFormatter extends SyriVex.FormatterBase { public String getInfo() { return \"<rsb:info desc='Shouts.'/>\"; }"
        + " public String formatValue(String v, String[] a) { return v.toUpperCase(); } }");
    javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.resolve("cls").toString(), src.toString());
    java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", dir.resolve("shout.jar").toString(), "-C", dir.resolve("cls").toString(), ".");
    try (Connection c = connect("Location=" + dir)) {
      assertEquals(List.of("Shouts."), column(c, "EXEC Formatters type = 'all', assembly = 'shout.jar'", "rsb:description"));
    }
  }

  @Test
  void aScriptWithAByteOrderMark() throws Exception {
    try (Connection c = connect("Location=" + dir)) {
      assertEquals(List.of("b"), column(c, "EXEC Bom", "a"));
      assertTrue(c.getMetaData().getProcedures(null, null, "Bom").next());
    }
  }

  @Test
  void leftOutInputsTakeTheirDefaults() throws Exception {
    try (Connection c = connect("Location=" + dir)) {
      assertEquals(List.of("you"), column(c, "EXEC Hi", "hi"));
      // Without a type, Formatters lists the same names as type 'all'.
      assertEquals(List.of("psvescape"), column(c, "EXEC Formatters", "rsb:shortname"));
    }
  }

  @Test
  void errorsOfScripts() throws Exception {
    try (Connection c = connect("Location=" + dir)) {
      // startsWith is used because more text may follow the first sentence.
      assertTrue(error(c, "EXEC Fail what = 'x'").startsWith("The operation null is not supported."));
      assertEquals("rsb:try should not have any attributes.", error(c, "EXEC BadTry"));
      // _rsb.script cannot be set, and the message names it just as script.
      assertEquals("The attribute script cannot be set.", error(c, "EXEC SetRsb"));
      assertEquals("Not supported in this edition.", error(c, "EXEC Rich"));
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("EXEC Auth"));
      // The code of the driver's SqlException is the name of the unsupported op.
      assertEquals("rsbAuthenticateUser", ((SqlException) e).getCode());
    }
  }

  @Test
  void authenticateUserLogsInTheServletRequest() throws Exception {
    List<Object> login = new ArrayList<Object>();
    // The dynamic proxy implements HttpServletRequest and records each call's method name and
    // first two arguments; the ternary makes the handler return null whatever addAll gives.
    Object request = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (p, m, args) -> login.addAll(List.of(m.getName(), args[0], args[1])) ? null : null);
    ArrayValue input = new ArrayValue();
    input.setValue("username", "ann");
    input.setValue("password", "pw");
    ExecutionContext context = new ExecutionContext(null, null, null, input, new ScriptOutput());
    // The servlet wrapper is registered under http.service so that the function can reach the
    // request.
    context.setObject("http.service", new ServletWrapper() {
      public Object getRequest() { return request; }
      public Object getResponse() { return null; }
    });
    new AuthenticateUserFunction().execute(context);
    // The function must call login on the request with the given user name and password.
    assertEquals(List.of("login", "ann", "pw"), login);
  }

  @Test
  void aSilentRunReportsNothing() {
    List<String> results = new ArrayList<String>();
    // The callback records only the file, the passed flag and the normalized path.
    ScriptResultListener listener = new ScriptResultListener((file, passed, seconds, path, normalized) -> results.add(file + passed + normalized));
    for (boolean silent : new boolean[] {true, false}) {
      ScriptRun run = new ScriptRun(silent);
      run.addFile("a.rsb", "c:\\x\\a.rsb");
      listener.setRun(run);
      // The same completion is reported in a silent run and then a normal one; only the normal run
      // reaches the callback, and its normalized path has forward slashes.
      listener.onFileCompleted(null, "a.rsb", null, null, 1, null, null, "c:\\x\\a.rsb", 0, false);
    }
    assertEquals(List.of("a.rsbtruec:/x/a.rsb"), results);
  }
}
