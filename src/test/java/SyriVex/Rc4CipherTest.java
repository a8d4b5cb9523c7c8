/*
 * Compares Rc4Cipher's output with the JDK's ARCFOUR cipher under the same key. The input is split
 * in two, and the halves go through process and then transform. Matching both halves shows the
 * keystream carries on across calls. An empty key must throw.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class Rc4CipherTest {
  @Test
  void keystreamMatchesTheJdkArcfourAcrossCalls() throws Exception {
    byte[] key = new byte[16];
    byte[] data = new byte[1000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 7);
      key[i % 16] = (byte) (i * 31 + 200);
    }
    Cipher jdk = Cipher.getInstance("ARCFOUR");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
    byte[] expected = jdk.doFinal(data);

    Rc4Cipher rc4 = new Rc4Cipher();
    rc4.setKey(key);
    // The cut at 300 falls mid-stream; the second call must resume where the first left off.
    byte[] head = java.util.Arrays.copyOfRange(data, 0, 300);
    byte[] tail = java.util.Arrays.copyOfRange(data, 300, data.length);
    rc4.process(head);
    rc4.transform(tail);
    assertArrayEquals(java.util.Arrays.copyOfRange(expected, 0, 300), head);
    assertArrayEquals(java.util.Arrays.copyOfRange(expected, 300, expected.length), tail);
  }

  @Test
  void anEmptyKeyIsRefusedRatherThanLeavingDataInTheClear() {
    assertThrows(CryptoException.class, () -> new Rc4Cipher().setKey(new byte[0]));
  }
}
