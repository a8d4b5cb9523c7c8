/*
 * Checks the driver's file logging from two sides. A query run through the stub API must write
 * connect, SQL, HTTP request and response lines, including the body, to the Logfile at verbosity
 * 5. Direct Logger and ConnectionLogger calls must obey verbosity and module filters, fall back to
 * the static default name and path, and write nothing without a usable file. Size-based rollover
 * must keep a fixed number of files. Each check reads the log back from disk after the writes.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
  @TempDir
  Path dir;

  @Test
  void aSelectLogsConnectSqlRequestAndResponseBytes() throws Exception {
    AutifyApiStub api = new AutifyApiStub(0, "testkey", Paths.get("stubs/autify-sample.json"));
    api.start();
    Path log = dir.resolve("autify.log");
    // Logfile and Verbosity=5 go in the connection string, so every level up to 5 reaches the
    // file; the connection closes before the stub stops.
    try (Connection c = DriverManager.getConnection("jdbc:autify:URL=" + api.getUrl() + ";ApiKey=testkey;ProjectId=1;Logfile=" + log + ";Verbosity=5")) {
      assertEquals(1, AutifyApiTest.column(c, "SELECT Name FROM Scenarios WHERE Id = 3", "Name").size());
    } finally {
      api.stop();
    }
    // Read only after the try block, so the connection's lines are all written.
    String text = Files.readString(log);
    // Each line is a leading token, a tab, the message's level, a tab, the connection tag, a tab,
    // and then the bracketed module and category with the text; the first line must be the level-1
    // connect entry.
    assertTrue(text.matches("(?s)\\S+\t1\t\\[Connection: Autify\\]\t\\[INFO\\|Connect\\] Connection opened\\..*"), text);
    assertTrue(text.contains("\t2\t[Connection: Autify]\t[SQL |Execute] Executing query: [SELECT Name FROM Scenarios WHERE Id = 3]"), text);
    assertTrue(text.contains("\t3\t[Connection: Autify]\t[HTTP|Request] GET " + api.getUrl() + "projects/1/scenarios/3"), text);
    assertTrue(text.contains("\t5\t[Connection: Autify]\t[HTTP|Response] HTTP 200 "), text);
    // The JSON body of the stubbed response must appear in the log too.
    assertTrue(text.contains("\"name\":\"Add to cart\""), text);
  }

  @Test
  void levelModuleAndRolloverRules() throws Exception {
    String file = dir.resolve("rules.log").toString();
    // Verbosity 2 with modules "SQL, HTTP": the next four calls leave only "kept", because level 3
    // is above the verbosity, EXEC is not listed, and the byte dump leaves no line at this
    // setting.
    Logger logger = new Logger("c1", file, 2, "SQL, HTTP", "", -1);
    logger.log(2, "SQL |Execute", "kept");
    logger.log(3, "SQL |Execute", "too verbose");
    logger.log(1, "EXEC|Prepare", "module not listed");
    logger.logBytes("Response", "bytes".getBytes(), 0, 5);
    // The caller has already tagged the message with its module; the list here is
    // semicolon-separated, so EXEC is dropped and the SQL line that follows is kept.
    ConnectionLogger.log("c1", "[7|Q-Id]\t[EXEC|Bulk  ] tagged by the caller", 1, "rules.log", dir.toString(), 5, "SQL;HTTP");
    ConnectionLogger.log("c1", "[7|Q-Id]\t[SQL |Bulk  ] [Temporary Table Mode] kept", 1, "rules.log", dir.toString(), 5, "SQL;HTTP");
    // With null name and path, ConnectionLogger falls back to these statics; the finally block
    // clears them so later tests see no default.
    ConnectionLogger.defaultLogName = "rules.log";
    ConnectionLogger.defaultLogPath = dir.toString();
    try {
      ConnectionLogger.log("c1", "[SQL |Execute] default log", 1, null, null, 5, "SQL;HTTP");
    } finally {
      ConnectionLogger.defaultLogName = null;
      ConnectionLogger.defaultLogPath = null;
    }
    new Logger("c1", "", 5, null, "", -1).log(1, "SQL ", "no Logfile");
    new Logger("c1", dir.resolve("missing/x.log").toString(), 5, null, "", -1).log(1, "SQL ", "no folder");
    List<String> lines = Files.readAllLines(Paths.get(file));
    assertEquals(3, lines.size(), lines.toString());
    assertTrue(lines.get(0).endsWith("\t2\t[Connection: c1]\t[SQL |Execute] kept"));
    assertTrue(lines.get(1).endsWith("[SQL |Bulk  ] [Temporary Table Mode] kept"));
    assertTrue(lines.get(2).endsWith("\t1\t[Connection: c1]\t[SQL |Execute] default log"));
    assertEquals(List.of("rules.log"), Arrays.asList(dir.toFile().list()));

    String rolled = dir.resolve("roll.log").toString();
    Logger small = new Logger("c1", rolled, 5, null, "200 B", 3);
    for (int i = 0; i < 20; i++) {
      small.log(1, "SQL ", "line " + i);
    }
    String[] names = dir.toFile().list((d, n) -> n.startsWith("roll.log"));
    // File.list gives no order, so the names are sorted before comparing.
    Arrays.sort(names);
    assertEquals(List.of("roll.log", "roll.log.3", "roll.log.4"), Arrays.asList(names));
    assertTrue(new File(rolled + ".4").length() >= 200);
    assertTrue(Files.readString(Paths.get(rolled + ".4")).endsWith("line 15" + System.lineSeparator()));
  }
}
