/*
 * Checks that CmsStreamDecryptor reports each recipient of a two-recipient CMS message through a
 * callback that receives distinguished name, serial, key and algorithm. The message is tried as
 * raw DER, PEM, bare base64 and an S/MIME body. The helper list collects the callback calls in
 * order, and der recovers the binary form from the PEM resource so the other encodings can be
 * built from it. A truncated message must yield no callback.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class CmsStreamDecryptorTest {
  // made with: openssl req -utf8 -x509 -newkey rsa:2048 -subj "/C=DE/O=Test Org N/OU=Unit ä/CN=Recipient N"
  // -set_serial 0x1A2B3C (N=1) or 0x00FF0102 (N=2); openssl cms -encrypt -aes256 -outform PEM c1.pem c2.pem
  // The keys' SHA-256 come from openssl asn1parse of the same message.
  private static final String[] KEY_SHA256 = {
    "17caab51bc2fb8c8346654cead026a9e35b7fb4a077b93c261ee877a0f862aaa",
    "37b4a1f6e131e8a9d0d99ae7e0699f99158642c4e561369a62226ee29a5d3980"};

  private static List<String[]> list(InputStream in) {
    List<String[]> found = new ArrayList<>();
    // The first argument is null, yet the assertions below still expect every recipient of the
    // stream to reach the callback.
    new CmsStreamDecryptor((dn, serial, key, alg) -> found.add(new String[] {dn, serial, key, alg}))
        .decryptFromStream(null, in);
    return found;
  }

  private static byte[] der() throws Exception {
    byte[] pem = CmsStreamDecryptorTest.class.getResourceAsStream("/cms-two-recipients.pem").readAllBytes();
    // Removing each line that starts with five dashes drops the BEGIN and END armor lines; the
    // MIME decoder then skips the remaining line breaks.
    return Base64.getMimeDecoder().decode(new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[^\n]*\n", ""));
  }

  @Test
  void listsBothRecipientsOfAnOpensslMessageInEachFormReadInPieces() throws Exception {
    byte[] pem = CmsStreamDecryptorTest.class.getResourceAsStream("/cms-two-recipients.pem").readAllBytes();
    byte[] base64 = Base64.getMimeEncoder().encode(der());
    // The blank CRLF line ends the headers; the body is the same line-wrapped base64.
    byte[] smime = ("MIME-Version: 1.0\r\nContent-Type: application/pkcs7-mime\r\n\r\n"
        + new String(base64, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
    for (byte[] input : new byte[][] {der(), pem, base64, smime}) {
      // read in pieces of at most 64 bytes, as from a socket
      List<String[]> r = list(new ByteArrayInputStream(input) {
        @Override
        public synchronized int read(byte[] b, int off, int len) {
          // Capping each read at 64 bytes makes the parser resume across buffer boundaries; a
          // 1000-byte input, for example, arrives in 16 reads.
          return super.read(b, off, Math.min(len, 64));
        }
      });
      assertEquals(2, r.size());
      for (int i = 0; i < 2; i++) {
        // The name is expected most specific first, with CRLF between attributes (the reverse of
        // the -subj order), and with the non-ASCII unit name intact.
        assertEquals("CN=Recipient " + (i + 1) + "\r\nOU=Unit ä\r\nO=Test Org " + (i + 1) + "\r\nC=DE", r.get(i)[0]);
        // Serials come as uppercase hex and keep a leading zero byte, so 0x00FF0102 stays eight
        // digits.
        assertEquals(i == 0 ? "1A2B3C" : "00FF0102", r.get(i)[1]);
        byte[] key = HexFormat.of().parseHex(r.get(i)[2]);
        assertEquals(KEY_SHA256[i], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key)));
        assertEquals("aes-256-cbc", r.get(i)[3]);
      }
    }
  }

  @Test
  void truncatedStreamReportsNoRecipient() throws Exception {
    // Only the first 600 bytes of the DER are supplied; the expected count is zero, not a partial
    // list.
    assertEquals(0, list(new ByteArrayInputStream(Arrays.copyOf(der(), 600))).size());
  }
}
