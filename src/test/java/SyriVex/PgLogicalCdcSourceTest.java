/*
 * Runs PgLogicalCdcSource against a PostgreSQL server that the class starts itself. Setup creates
 * three tables and two logical slots, one per decoding plugin, makes changes through the slots,
 * and records the rows expected back, each with its transaction id as the last value. The tests
 * then stream those rows through both plugins and check that reading does not consume them. They
 * also check the offset comparison and acknowledgement against fresh slots, the refusal of missing
 * slot names, and the two text parsers on hand-written server lines. The static JDBC connection
 * and DbConnection are shared by every test and closed once at the end.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts its own PostgreSQL cluster with wal_level=logical. The server runs with its clock ten
 * minutes behind (libfaketime), so its changes are older than the five minutes that acknowledge
 * waits before it consumes them.
 */
class PgLogicalCdcSourceTest {
  /**
   * Holds the data directory, the server log, the Unix socket and out.log; it is chowned to
   * postgres so the server can write there.
   */
  static File dir;
  /**
   * Uses the versioned bin folder when it exists, otherwise relies on the commands being on PATH.
   */
  static String bin = new File("/usr/lib/postgresql/15/bin").isDirectory() ? "/usr/lib/postgresql/15/bin/" : "";
  static Connection jdbc;
  static DbConnection db;
  /**
   * One list per expected change, in commit order: the orders columns followed by the xid as text.
   */
  static List<List<Object>> expected = new ArrayList<List<Object>>();

  /**
   * Under root, each command runs as the postgres user, because initdb and the server refuse to
   * run as root. Output goes to out.log, overwritten on every call and quoted in the failure
   * message on a non-zero exit.
   */
  static void run(String... command) throws Exception {
    List<String> line = new ArrayList<String>();
    if ("root".equals(System.getProperty("user.name"))) {
      line.addAll(List.of("runuser", "-u", "postgres", "--"));
    }
    line.addAll(Arrays.asList(command));
    Process p = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    int exit = p.waitFor();
    assertEquals(0, exit, line + ": " + new String(Files.readAllBytes(new File(dir, "out.log").toPath())));
  }

  static String sql(String sql) throws Exception {
    try (java.sql.Statement st = jdbc.createStatement()) {
      ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
      return rs != null && rs.next() ? rs.getString(1) : null;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("pgcdc").toFile();
    new ProcessBuilder("chown", "postgres", dir.getPath()).start().waitFor();
    // Binds port 0 to get a free port number, then releases it so the server can take it.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Trust authentication lets the JDBC connection below log in with an empty password.
    run(bin + "initdb", "-D", dir + "/data", "-U", "postgres", "-A", "trust");
    // -k puts the Unix socket in dir rather than the system socket folder.
    String options = "-c wal_level=logical -c max_replication_slots=4 -c listen_addresses=127.0.0.1 -p " + port + " -k " + dir;
    // A server that approves its decoding plugins by a setting must be told to allow wal2json
    if (new String(Files.readAllBytes(Paths.get(dir + "/data/postgresql.conf"))).contains("output_plugin_libraries")) {
      options += " -c output_plugin_libraries=pgoutput,test_decoding,wal2json";
    }
    // Builds the multiarch library path from os.arch, mapping the JVM's amd64 to the x86_64 folder
    // name.
    File faketime = new File("/usr/lib/" + System.getProperty("os.arch").replace("amd64", "x86_64") + "-linux-gnu/faketime/libfaketime.so.1");
    // -w makes pg_ctl wait until the server accepts connections before returning.
    run("env", "FAKETIME=-10m", "LD_PRELOAD=" + faketime, bin + "pg_ctl", "-D", dir + "/data", "-l", dir + "/server.log", "-w", "-o", options, "start");
    jdbc = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "");
    db = new DatabaseSession(null, jdbc);
    sql("create table orders(id int primary key, name text, price numeric(10,2), created timestamp); create table other(id int); create table acked(id int)");
    // Both slots are created before any change, so each one decodes all the changes below.
    sql("select pg_create_logical_replication_slot('s_td', 'test_decoding'), pg_create_logical_replication_slot('s_wj', 'wal2json')");
    Timestamp created = Timestamp.valueOf("2024-05-01 10:00:00.123");
    // Both rows share one transaction, so both expected rows carry x1. The quoted name checks
    // quote handling in both plugins.
    String x1 = sql("insert into orders values (1, 'it''s a \"quoted\" text', 12.50, '2024-05-01 10:00:00.123'), (2, null, null, null) returning pg_current_xact_id()::text");
    String x2 = sql("update orders set name = 'new name' where id = 1 returning pg_current_xact_id()::text");
    String x3 = sql("delete from orders where id = 1 returning pg_current_xact_id()::text");
    // A change to another table, which a stream of public.orders must leave out.
    sql("insert into other values (1)");
    expected.add(Arrays.asList(1, "it's a \"quoted\" text", new BigDecimal("12.50"), created, x1));
    expected.add(Arrays.asList(2, null, null, null, x1));
    expected.add(Arrays.asList(1, "new name", new BigDecimal("12.50"), created, x2));
    // The delete carries only the key, so the other columns come back as null.
    expected.add(Arrays.asList(1, null, null, null, x3));
  }

  @AfterAll
  static void stop() throws Exception {
    if (jdbc != null) {
      jdbc.close();
    }
    // Immediate mode stops the server without waiting for the session to end.
    run(bin + "pg_ctl", "-D", dir + "/data", "-m", "immediate", "stop");
    new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
  }

  /**
   * Opens a stream of the slot's changes for a SELECT on the table and collects each row's values
   * as a list.
   */
  static List<List<Object>> stream(String slot, String table) throws Exception {
    OutputResult result = new PgLogicalCdcSource(db, slot).openStream(db.prepare(new StatementRequest(SqlString.of("SELECT * FROM " + table), 1)), null);
    List<List<Object>> rows = new ArrayList<List<Object>>();
    for (Row row : result.getRows()) {
      rows.add(Arrays.asList(row.getValues()));
    }
    return rows;
  }

  @Test
  void bothPluginsStreamTheTablesChangesTypedWithoutConsumingThem() throws Exception {
    for (String slot : new String[]{"s_td", "s_wj"}) {
      // The second read must return the same rows, showing that streaming peeks at the slot and
      // does not consume it.
      assertEquals(expected, stream(slot, "public.orders"), slot);
      assertEquals(expected, stream(slot, "public.orders"), slot);
    }
  }

  @Test
  void offsetsFollowTheSlotAndAcknowledgeConsumesUpToTheCheckpoint() throws Exception {
    for (String plugin : new String[]{"test_decoding", "wal2json"}) {
      // A fresh slot per plugin, so only the two inserts below are pending on it.
      sql("select pg_create_logical_replication_slot('ack_" + plugin + "', '" + plugin + "')");
      String x1 = sql("insert into acked values (1) returning pg_current_xact_id()::text");
      String x2 = sql("insert into acked values (2) returning pg_current_xact_id()::text");
      PgLogicalCdcSource source = new PgLogicalCdcSource(db, "ack_" + plugin);
      // The start xid is the first transaction still held by the slot, here x1.
      assertEquals(x1, source.getStartXid(null, "public", "acked"));
      // A null offset, or one two below x1, asks for RESTART; an offset exactly one below x1, with
      // x1 next in line, asks for RESUME.
      assertEquals(ReplicationStatus.RESTART, source.compareOffset(null, "public", "acked", null));
      assertEquals(ReplicationStatus.RESTART, source.compareOffset(null, "public", "acked", String.valueOf(Long.parseLong(x1) - 2)));
      assertEquals(ReplicationStatus.RESUME, source.compareOffset(null, "public", "acked", String.valueOf(Long.parseLong(x1) - 1)));
      // Acknowledging x1 consumes the slot up to it, so x2 becomes the start and only row 2 is
      // still streamed.
      source.acknowledge(null, "public", "acked", x1);
      assertEquals(x2, source.getStartXid(null, "public", "acked"));
      assertEquals(List.of(Arrays.asList(2, x2)), stream("ack_" + plugin, "public.acked"));
      source = new PgLogicalCdcSource(db, "ack_" + plugin);  // a restarted program acknowledges first
      source.acknowledge(null, "public", "acked", x2);
      // Once everything up to x2 is acknowledged, an offset of x2 reports NO_CHANGES.
      assertEquals(ReplicationStatus.NO_CHANGES, source.compareOffset(null, "public", "acked", x2));
    }
  }

  @Test
  void aSlotThatDoesNotExistOrHasNoNameIsRefused() {
    // An unknown slot name yields the empty-plugin message, and an empty name is refused earlier
    // with the property message.
    assertEquals("The decoding plugin of slot cannot be empty", assertThrows(SqlException.class, () -> stream("nope", "public.orders")).getMessage());
    assertEquals("The 'LogicalReplicationSlot' property cannot be empty", assertThrows(SqlException.class, () -> stream("", "public.orders")).getMessage());
  }

  @Test
  void parsersReadTheServersRows() throws Exception {
    String prefix = "table public.orders: ";
    TestDecodingStream td = new TestDecodingStream(prefix.length());
    assertEquals(List.of(Map.of("id", "1", "name", "it's a \"quoted\" text", "price", "12.50", "created", "2024-05-01 10:00:00.123")),
        td.parse(prefix + "INSERT: id[integer]:1 name[text]:'it''s a \"quoted\" text' price[numeric]:12.50 created[timestamp without time zone]:'2024-05-01 10:00:00.123'"));
    // A null value becomes a Java null; Map.of cannot hold null, so the text form is compared
    // instead.
    assertEquals("{id=2, name=null}", td.parse(prefix + "INSERT: id[integer]:2 name[text]:null").toString().replace("[", "").replace("]", ""));
    // UPDATE takes the values after new-tuple:; the quoted text containing "new-tuple: " inside
    // old-key must not mislead the parser.
    assertEquals(List.of(Map.of("id", "3", "name", "plain")), td.parse(prefix + "UPDATE: old-key: id[integer]:2 name[text]:'weird new-tuple: key' new-tuple: id[integer]:3 name[text]:'plain'"));
    assertEquals(List.of(Map.of("id", "1")), td.parse(prefix + "DELETE: id[integer]:1"));
    assertEquals(List.of(Map.of("My Col", "a b", "tags", "{x,y}")), new TestDecodingStream(prefix.length() + 2).parse("table public.\"Mixed2\": INSERT: \"My Col\"[text]:'a b' tags[text[]]:'{x,y}'"));
    // TRUNCATE lines give no rows.
    assertEquals(List.of(), td.parse(prefix + "TRUNCATE: (no-flags)"));

    Wal2JsonStream wj = new Wal2JsonStream();
    // All values come back as strings or null, and numeric 12.50 keeps its trailing zero.
    assertEquals("[{id=1, name=it's a \"quoted\" text, price=12.50, created=2024-05-01 10:00:00.123}, {id=2, name=null, price=null, created=null}]",
        wj.parse("{\"change\":[{\"kind\":\"insert\",\"schema\":\"public\",\"table\":\"orders\",\"columnnames\":[\"id\",\"name\",\"price\",\"created\"],\"columntypes\":[\"integer\",\"text\",\"numeric(10,2)\",\"timestamp without time zone\"],\"columnvalues\":[1,\"it's a \\\"quoted\\\" text\",12.50,\"2024-05-01 10:00:00.123\"]},"
            + "{\"kind\":\"insert\",\"schema\":\"public\",\"table\":\"orders\",\"columnnames\":[\"id\",\"name\",\"price\",\"created\"],\"columntypes\":[\"integer\",\"text\",\"numeric(10,2)\",\"timestamp without time zone\"],\"columnvalues\":[2,null,null,null]}]}").toString());
    // An update takes columnvalues, while a delete, having no columns, takes its values from
    // oldkeys.
    assertEquals(List.of(Map.of("id", "4")), wj.parse("{\"change\":[{\"kind\":\"update\",\"schema\":\"public\",\"table\":\"orders\",\"columnnames\":[\"id\"],\"columntypes\":[\"integer\"],\"columnvalues\":[4],\"oldkeys\":{\"keynames\":[\"id\"],\"keytypes\":[\"integer\"],\"keyvalues\":[3]}}]}"));
    assertEquals(List.of(Map.of("id", "1")), wj.parse("{\"change\":[{\"kind\":\"delete\",\"schema\":\"public\",\"table\":\"orders\",\"oldkeys\":{\"keynames\":[\"id\"],\"keytypes\":[\"integer\"],\"keyvalues\":[1]}}]}"));
    assertEquals(List.of(), wj.parse("{\"change\":[]}"));
  }
}
