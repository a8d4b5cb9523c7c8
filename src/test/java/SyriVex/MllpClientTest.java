package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MllpClientTest {
  static final String MSG1 = "MSH|^~\\&|APP|FAC|REC|RFAC|20260101120000||ADT^A01|MSG0001|P|2.5\rPID|1||123\r";
  static final String MSG2 = "MSH|^~\\&|APP|FAC|REC|RFAC|20260101120001||ADT^A08|MSG0002|P|2.5\rPID|1||456\r";

  /** The owner: records the client's events. */
  static class Events implements MllpEvents {
    final List<String> seen = new ArrayList<>();
    int blocksEnded;

    public void fireConnected(int code, String message) { seen.add("connected"); }
    public void firePeerInfo(String peerIP, int peerPort, String targetIP) { seen.add("peer " + peerIP); }
    public void fireError(int code, String message) { seen.add("error " + code + " " + message); }
    public void fireDisconnected(int code, String message) { seen.add("disconnected"); }
    public void fireLog(int level, String category, String message) { seen.add("log " + category); }
    public void fireCommit(boolean acked) { seen.add("commit " + acked); }
    public void fireCommitResult(boolean[] acked) { seen.add("commitResult " + acked[0]); }
    public void fireBlockStart() { seen.add("blockStart"); }
    public void fireBlockData(long index, byte[] data) { seen.add("blockData " + index); }
    public void fireBlockEnd() { seen.add("blockEnd"); blocksEnded++; }

    boolean hasError() {
      return seen.stream().anyMatch(s -> s.startsWith("error"));
    }
  }

  static void pumpUntil(MllpClient client, Events ev, int blocks) {
    long end = System.currentTimeMillis() + 5000;
    while (ev.blocksEnded < blocks && System.currentTimeMillis() < end)
      client.doEvents();
  }

  @Test
  void version1SendsFromStringAndFileAndReceivesTheRepliesToDataAndFile(@TempDir Path dir) throws Exception {
    MllpPeerStub peer = new MllpPeerStub(0, 1, false, null, true);
    peer.start();
    Events ev = new Events();
    MllpClient client = new MllpClient(ev, null);
    client.setMllpVersion(1);
    client.connect("127.0.0.1", peer.getPort());
    client.setInputData(MSG1.getBytes(StandardCharsets.ISO_8859_1));
    client.send();
    pumpUntil(client, ev, 1);
    assertTrue(new String(client.getOutputData(), StandardCharsets.ISO_8859_1).contains("MSA|AA|MSG0001\r"));

    Path in = dir.resolve("msg2.hl7");
    Path out = dir.resolve("reply2.hl7");
    Files.write(in, MSG2.getBytes(StandardCharsets.ISO_8859_1));
    client.setInputFile(in.toString());
    client.setOutputFileName(out.toString());
    client.send();
    pumpUntil(client, ev, 2);
    assertTrue(Files.readString(out).contains("MSA|AA|MSG0002\r"));
    assertEquals(List.of(MSG1, MSG2), peer.getReceived());
    client.disconnect();
    peer.close();
    assertTrue(ev.seen.containsAll(List.of("connected", "blockStart", "blockEnd", "log INFO", "disconnected")), ev.seen.toString());
    assertFalse(ev.hasError(), ev.seen.toString());
  }

  @Test
  void version2WaitsForTheCommitAndANakIsError670() throws Exception {
    MllpPeerStub peer = new MllpPeerStub(0, 2, false, "REJECT", true);
    peer.start();
    Events ev = new Events();
    MllpClient client = new MllpClient(ev, null);
    client.connect("127.0.0.1", peer.getPort());
    client.setInputData(MSG1.getBytes(StandardCharsets.ISO_8859_1));
    client.send();
    assertTrue(ev.seen.contains("commit true"));
    pumpUntil(client, ev, 1);
    assertTrue(new String(client.getOutputData(), StandardCharsets.ISO_8859_1).contains("MSA|AA|MSG0001"));
    assertTrue(ev.seen.contains("commitResult true"));
    assertFalse(ev.hasError(), ev.seen.toString());

    client.setInputData("MSH|^~\\&|REJECT".getBytes(StandardCharsets.ISO_8859_1));
    ExportException e = assertThrows(ExportException.class, client::send);
    assertEquals(670, e.getCode());

    client.reset();
    client.send();
    assertEquals(List.of(MSG1, "MSH|^~\\&|REJECT", ""), peer.getReceived());
    client.disconnect();
    peer.close();
  }

  @Test
  void silentPeerTimesOutAndFramesAreReadAcrossReadsWithCustomCharsAndJunk() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Events ev = new Events();
      MllpClient client = new MllpClient(ev, null);
      client.config("Timeout=1");
      client.config("ReceiveTimeout=1");
      assertEquals("1", client.config("Timeout"));
      client.connect("127.0.0.1", server.getLocalPort());
      try (Socket peer = server.accept()) {
        client.setInputData("x".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(301, assertThrows(ExportException.class, client::send).getCode());
        client.config("Timeout=0");

        OutputStream out = peer.getOutputStream();
        out.write(new byte[] {0x0B, 'p', 'a'});
        out.flush();
        long end = System.currentTimeMillis() + 1600;
        while (System.currentTimeMillis() < end)
          client.doEvents();
        assertEquals(1, ev.seen.stream().filter(s -> s.startsWith("error 671 Receive Timeout")).count(), ev.seen.toString());
        ev.seen.clear();

        client.setMllpVersion(1);
        assertEquals("0x0B", client.config("StartBlockChar"));
        client.config("StartBlockChar=0x02");
        client.config("EndBlockChar=0x03");
        for (String part : new String[] {"junk\u0002AB", "C", "DE\u0003\r"}) {
          out.write(part.getBytes(StandardCharsets.ISO_8859_1));
          out.flush();
          Thread.sleep(100);
          client.doEvents();
        }
        pumpUntil(client, ev, 1);
        assertEquals("ABCDE", new String(client.getOutputData(), StandardCharsets.ISO_8859_1));
        assertTrue(ev.seen.stream().anyMatch(s -> s.startsWith("error 671 Data received prior") && s.contains("6a756e6b")), ev.seen.toString());
      }
      client.disconnect();
    }
  }
}
