package SyriVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for an MLLP peer (an HL7 receiving system); no packaged MLLP release 2 peer exists.
 * A ServerSocket on 127.0.0.1 that reads framed blocks (0x0B data 0x1C 0x0D). With release 2 it
 * answers each block with a commit frame: ACK (0x06), or NAK (0x15) when started with "nak" or when
 * the block holds the "nak-on" text; commit frames it receives are taken as such. With "reply" it
 * also sends an HL7 reply block built from the received message's control id (MSH-10):
 * "MSH|^~\&|PEER|PEER|app|facility|time||ACK|id|P|2.5" and "MSA|AA|id". The commit frame and the
 * reply go out in one write.
 * Start: java -cp target/classes SyriVex.MllpPeerStub PORT [release 1|2] [nak] [nak-on TEXT] [reply]
 */
public class MllpPeerStub {
  private final ServerSocket server;
  private final int release;
  private final boolean nakAll;
  private final String nakOn;
  private final boolean reply;
  private final List<String> received = Collections.synchronizedList(new ArrayList<>());

  public MllpPeerStub(int port, int release, boolean nakAll, String nakOn, boolean reply) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.release = release;
    this.nakAll = nakAll;
    this.nakOn = nakOn;
    this.reply = reply;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** The data of each block received, in order (commit frames left out). */
  public List<String> getReceived() {
    return received;
  }

  public void start() {
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s));
          c.setDaemon(true);
          c.start();
        } catch (IOException e) {
          return;
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException {
    server.close();
  }

  private void serve(Socket s) {
    try (Socket socket = s) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      ByteArrayOutputStream block = null;
      for (int b; (b = in.read()) >= 0; ) {
        if (block == null) {
          if (b == 0x0B)
            block = new ByteArrayOutputStream();
        } else if (b == 0x1C) {
          // The byte after 0x1C is read and discarded without being checked, while MLLP defines
          // the block end as 0x1C followed by 0x0D.
          in.read(); // CR
          answer(block.toByteArray(), out);
          block = null;
        } else {
          block.write(b);
        }
      }
    } catch (IOException e) {
      // connection gone
    }
  }

  private void answer(byte[] data, OutputStream out) throws IOException {
    if (data.length == 1 && (data[0] == 0x06 || data[0] == 0x15))
      return;
    String text = new String(data, StandardCharsets.ISO_8859_1);
    received.add(text);
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    if (release == 2) {
      boolean nak = nakAll || (nakOn != null && text.contains(nakOn));
      answer.write(new byte[] {0x0B, (byte) (nak ? 0x15 : 0x06), 0x1C, 0x0D});
    }
    if (reply) {
      answer.write(0x0B);
      answer.write(replyFor(text).getBytes(StandardCharsets.ISO_8859_1));
      answer.write(new byte[] {0x1C, 0x0D});
    }
    out.write(answer.toByteArray());
    out.flush();
  }

  /** An HL7 ACK for msg: MSH with the sender as receiver, MSA|AA with msg's control id. */
  static String replyFor(String msg) {
    String[] f = msg.split("\r")[0].split("\\|", -1);
    String id = f.length > 9 ? f[9] : "";
    String sender = (f.length > 3 ? f[2] + "|" + f[3] : "|");
    String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
    return "MSH|^~\\&|PEER|PEER|" + sender + "|" + time + "||ACK|" + id + "|P|2.5\rMSA|AA|" + id + "\r";
  }

  public static void main(String[] args) throws Exception {
    int release = 2;
    boolean nak = false;
    boolean reply = false;
    String nakOn = null;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("release")) release = Integer.parseInt(args[++i]);
      else if (args[i].equals("nak")) nak = true;
      else if (args[i].equals("nak-on")) nakOn = args[++i];
      else if (args[i].equals("reply")) reply = true;
    }
    MllpPeerStub peer = new MllpPeerStub(Integer.parseInt(args[0]), release, nak, nakOn, reply);
    peer.start();
    System.out.println("MLLP peer on 127.0.0.1:" + peer.getPort());
    Thread.currentThread().join();
  }
}
