/*
 * Runs a LocalConnectionManager on a loopback port and drives it with socket clients that send one
 * request per line and read one reply line. Before each test, one user is created and LOGIN and
 * ECHO handlers are registered. LOGIN opens a session or records a failure for the client's
 * address, and a counter records session opens and closes in the counted list. The tests cover
 * answering and shutdown, per-connection ordering, worker timeouts, address blocking, idle and
 * session expiry, and the database and user catalog.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionManagerTest {
  LocalConnectionManager server;
  int port;
  /**
   * A thread-safe list, because the counter callbacks may run on threads other than the test's.
   */
  List<String> counted = new CopyOnWriteArrayList<String>();

  /** A client on the server's port; each line it sends is one request. */
  class Client implements AutoCloseable {
    final Socket socket;
    final BufferedReader in;

    Client() throws Exception {
      socket = new Socket("127.0.0.1", port);
      // The five-second read timeout keeps a missing reply from hanging a test; closedByServer
      // relies on it to return false for an open connection.
      socket.setSoTimeout(5000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    String ask(String line) throws Exception {
      send(line);
      return in.readLine();
    }

    void send(String line) throws Exception {
      OutputStream out = socket.getOutputStream();
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }

    /** True once the server has closed this connection. */
    boolean closedByServer() throws Exception {
      try {
        // read returns -1 only at end of stream, which means the server closed the connection; a
        // timeout means it is still open.
        return in.read() < 0;
      } catch (SocketTimeoutException e) {
        return false;
      }
    }

    public void close() throws Exception {
      socket.close();
    }
  }

  @BeforeEach
  void start() throws Exception {
    server = new LocalConnectionManager("test");
    server.setLog(new Logger("test", null, 0, null, null, 0));
    server.setCounter(new ConnectionCounter() {
      public void onConnect(String m, int n) { }
      public void onDisconnect(String m, int n) { }
      // The number passed to the counter is the session count after the change, as "closed 1"
      // shows when one of two sessions ends.
      public void onSessionOpened(String m, int n) { counted.add("open " + n); }
      public void onSessionClosed(String m, int n) { counted.add("closed " + n); }
    });
    server.createUser("ann", "secret");
    // LOGIN user password database: opens a session, or counts a failure for the address
    server.addHandler("LOGIN", (connId, request) -> {
      // The words are command, user, password and database, in that order.
      String[] words = request.split(" ");
      UserAccount user = server.findUser(words[1]);
      // An unknown user and a wrong password take the same path, so both count as failures for the
      // address.
      if (user == null || !new PasswordHasher(null).verify(words[2], user.getPasswordHash())) {
        server.logBlockedIp(server.getAddress(connId));
        return "DENIED";
      }
      server.addSession(connId, new Session(connId, server, words[1], words[3]));
      return "OK";
    });
    server.addHandler("ECHO", (connId, request) -> request.substring(5));
    // Port 0 lets the system pick a free port, and start returns the one the clients connect to.
    port = server.start("127.0.0.1", 0);
  }

  @AfterEach
  void stop() {
    server.close();
  }

  @Test
  void clientsLogInAndTheirRequestsAreAnsweredUntilCloseEndsEveryConnection() throws Exception {
    try (Client a = new Client(); Client b = new Client()) {
      assertEquals("OK", a.ask("LOGIN ann secret sales"));
      // A lowercase command and an uppercase user name still succeed, so both the handler lookup
      // and the user lookup ignore case.
      assertEquals("OK", b.ask("login ANN secret hr"));
      assertEquals(2, server.getSessionCount());
      assertEquals(List.of("open 1", "open 2"), counted);
      // Connection ids are strings counted from 1 in connect order, so b's session is "2".
      assertEquals("hr", server.getSessionInfo("2").getDatabase());
      assertEquals("hello", a.ask("ECHO hello"));
      assertEquals("world", b.ask("ECHO world"));
      server.close();
      assertTrue(a.closedByServer());
      assertTrue(b.closedByServer());
      assertEquals(0, server.getConnectionCount());
    }
  }

  @Test
  void aClientThatClosesItsSendingSideGetsItsRepliesAndLeavesNoSession() throws Exception {
    for (int i = 0; i < 3; i++) {
      try (Client a = new Client()) {
        // Both requests go in one write; after shutdownOutput the server sees end of stream but is
        // expected to answer both lines before it closes.
        a.send("LOGIN ann secret sales\nECHO " + i);
        a.socket.shutdownOutput();
        assertEquals("OK", a.in.readLine());
        assertEquals(String.valueOf(i), a.in.readLine());
        assertTrue(a.closedByServer());
      }
    }
    // Session removal is awaited for up to about 500 ms, polling every 10 ms.
    for (int i = 0; i < 50 && server.getSessionCount() > 0; i++) {
      Thread.sleep(10);
    }
    assertEquals(0, server.getSessionCount());
  }

  @Test
  void catalogKeepsDatabasesAndUsersWithHashedPasswords() throws Exception {
    server.createDatabase("sales", "sales.db", "t1");
    // Database names clash regardless of case, so SALES collides with sales.
    Exception e = assertThrows(DatabaseException.class, () -> server.createDatabase("SALES", "x.db", "t2"));
    assertEquals("The database 'SALES' already exists.", e.getMessage());
    e = assertThrows(DatabaseException.class, () -> server.createDatabase("", "x.db", "t2"));
    assertEquals("The database name cannot be empty.", e.getMessage());
    // INFORMATION_SCHEMA is listed before any database is created, and it survives dropDatabase,
    // as the next check shows.
    assertArrayEquals(new String[] {"INFORMATION_SCHEMA", "sales"}, server.listDatabaseNames());
    server.dropDatabase("INFORMATION_SCHEMA");
    server.dropDatabase("sales");
    assertArrayEquals(new String[] {"INFORMATION_SCHEMA"}, server.listDatabaseNames());

    server.createUser("Admin", "pw");
    UserAccount ann = server.findUser("ann");
    // The stored hash must not contain the plain password.
    assertFalse(ann.getPasswordHash().contains("secret"));
    // The account created as Admin is found as admin and is an AdminAccount; listUserNames also
    // gives it in lowercase.
    assertInstanceOf(AdminAccount.class, server.findUser("admin"));
    server.dropUser("ann");
    // Dropping a user that does not exist raises no exception.
    server.dropUser("nobody");
    assertNull(server.findUser("ann"));
    assertArrayEquals(new String[] {"admin"}, server.listUserNames());
  }

  @Test
  void oneConnectionsPacketsRunInOrderWhileAnotherConnectionGoesOn() throws Exception {
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    server.addHandler("SLOW", (connId, request) -> {
      running.countDown();
      return release.await(5, TimeUnit.SECONDS) ? "slow" : "timed out";
    });
    try (Client a = new Client(); Client b = new Client()) {
      a.send("SLOW");
      // Waiting on running ensures SLOW is already blocked before the 20 echoes are queued behind
      // it.
      assertTrue(running.await(5, TimeUnit.SECONDS));
      for (int i = 1; i <= 20; i++) {
        a.send("ECHO " + i);
      }
      // b is answered while a's handler still blocks, so one busy connection does not stall the
      // others.
      assertEquals("b", b.ask("ECHO b"));
      release.countDown();
      // a's replies come after slow and in send order, 1 to 20.
      assertEquals("slow", a.in.readLine());
      for (int i = 1; i <= 20; i++) {
        assertEquals(String.valueOf(i), a.in.readLine());
      }
    }
  }

  @Test
  void aLineThatArrivesAsTheOnlyWorkerTimesOutIsStillAnswered() throws Exception {
    // Idle workers time out after 50 ms; each 70 ms pause lets the worker lapse before the next
    // line arrives, and that line must still be answered.
    server.setWorkerTimeout(50);
    try (Client a = new Client()) {
      for (int i = 1; i <= 5; i++) {
        assertEquals(String.valueOf(i), a.ask("ECHO " + i));
        Thread.sleep(70);
      }
    }
  }

  @Test
  void anAddressIsBlockedAtItsFifthFailedLoginAndItsNextConnectionRefused() throws Exception {
    try (Client a = new Client()) {
      // MAX_FAILURES - 1 denials leave the address one failure below the block.
      for (int i = 1; i < IpBlocker.MAX_FAILURES; i++) {
        assertEquals("DENIED", a.ask("LOGIN ann wrong db"));
      }
      assertFalse(server.isIpBlocked("127.0.0.1"));
      // A connection opened before the block can still log in.
      try (Client before = new Client()) {
        assertEquals("OK", before.ask("LOGIN ann secret db"));
      }
      // A login with an unknown user is the failure that blocks the address.
      assertEquals("DENIED", a.ask("LOGIN nobody x db"));
      assertTrue(server.isIpBlocked("127.0.0.1"));
      try (Client refused = new Client()) {
        // A new connection from the blocked address is closed at once.
        assertTrue(refused.closedByServer());
      }
      // The connection that was already open keeps being served after the block.
      assertEquals("1", a.ask("ECHO 1"));
    }
  }

  @Test
  void idleConnectionsAndSessionsAreClosedOnlyAfterTheirTimeoutAndNotWhileBusy() throws Exception {
    // With 300 ms timeouts, the 400 ms sleep makes idle, user and busy all overdue; fresh is
    // opened only after the sleep.
    server.setIdleTimeout(300);
    server.setSessionTimeout(300);
    try (Client idle = new Client(); Client user = new Client(); Client busy = new Client()) {
      assertEquals("OK", user.ask("LOGIN ann secret db"));
      assertEquals("OK", busy.ask("LOGIN ann secret db"));
      Thread.sleep(400);
      try (Client fresh = new Client()) {
        // Connections are numbered idle 1, user 2, busy 3, so session "3" is busy's; marking it
        // Busy keeps it from being expired.
        server.getActiveSession("3").setState(SessionState.Busy);
        server.closeIdleConnections();
        server.closeExpiredSessions();
        assertTrue(idle.closedByServer());
        // Both the session-less idle client and user, whose session expired, are disconnected.
        assertTrue(user.closedByServer());
        assertEquals("x", fresh.ask("ECHO x"));
        // busy is still answered even though it sat idle for 400 ms.
        assertEquals("z", busy.ask("ECHO z"));
        assertEquals(1, server.getSessionCount());
        assertEquals(List.of("open 1", "open 2", "closed 1"), counted);
      }
    }
  }
}
