package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The queued operations of the server side: DeferredCall and ResponseWriteTask. */
class ServerTaskTest {
  /** Records each call and whether it ran under the host's lock. */
  static class Host extends ServiceHost {
    final List<String> calls = new ArrayList<String>();

    void record(String call) {
      // Appends " unlocked" when the calling thread does not hold host.lock, so the expected list
      // exposes any call made outside the lock.
      calls.add(call + (Thread.holdsLock(lock) ? "" : " unlocked"));
    }

    void read(ApiException h) { record("read"); }
    void write(String data, ApiException h) { record("write " + data + " " + h.getCode()); }
    void close(ApiException h) { record("close"); }
    void writeBlob(byte[] data, String mime, String cs, String ref, boolean[] errors) { record("blob " + ref); }
    void query(String result) { record("query " + result); }
    void bind(ApiException h, Object data, Object mime) { record("bind " + data); }
    void sync(ApiException h) { record("sync"); }
  }

  @Test
  void theLastPreparedCallRunsOnceUnderTheLockAndWakesAWaiter() throws Exception {
    Host host = new Host();
    DeferredCall call = new DeferredCall(host);
    // Only the last prepared call runs. The write replaces the read, so "read" never shows up.
    call.prepareRead(null);
    call.prepareWrite("row", new ApiException(7, "h"));
    assertFalse(call.isIdle());
    Thread waiter;
    long start = System.nanoTime();
    // The waiter starts while this thread holds the lock, and wait releases it. dispatch must
    // notify, or the 5 s wait runs out and the 4 s check fails.
    synchronized (host.lock) {
      waiter = new Thread(call::dispatch);
      waiter.start();
      host.lock.wait(5000);
    }
    assertTrue(System.nanoTime() - start < 4_000_000_000L, "dispatch signals the lock");
    waiter.join();
    assertTrue(call.isIdle());
    // Dispatching with nothing prepared does nothing.
    call.dispatch();
    call.prepareQuery("done");
    call.dispatch();
    assertEquals(List.of("write row 7", "query done"), host.calls);
  }

  @Test
  void aResponseIsWrittenInTheSettingsCharsetAndNothingWhenItCannotBeEncoded() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Properties settings = new Properties();
    TaskContext context = new TaskContext() {
      public Properties getSettings() { return settings; }
      public ByteArrayOutputStream getOutput() { return out; }
    };
    ResponseSource text = new ResponseSource() {
      public Object getPayload() { return "é"; }
      public int getFlags() { return 0; }
    };
    settings.setProperty("charset", "ISO-8859-1");
    WriteTask task = new ResponseWriteTask(text, context);
    task.execute();
    task.execute();
    // "é" is the single byte 0xE9 in ISO-8859-1. Two executes write it twice.
    assertArrayEquals(new byte[] {(byte) 0xE9, (byte) 0xE9}, out.toByteArray());
    settings.setProperty("charset", "no-such-charset");
    // An unknown charset throws with its name in the message and writes nothing, so the size stays
    // 2.
    RuntimeException e = assertThrows(RuntimeException.class, task::execute);
    assertTrue(e.getMessage().contains("no-such-charset"));
    assertEquals(2, out.size());
  }
}
