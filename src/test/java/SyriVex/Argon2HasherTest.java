/*
 * Checks Argon2Hasher against BouncyCastle's Argon2BytesGenerator, which serves as the reference.
 * expected builds the reference 80-byte output for a type, pass count, memory in KB and lane
 * count. hash sets up the hasher through its setters and hashes the same password, read from an
 * offset inside a larger buffer. The first test compares all three variants over three cost
 * settings. The second shows that an unrecognised type name leaves the earlier type in effect.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.junit.jupiter.api.Test;

class Argon2HasherTest {
  /**
   * Both sides use the same 16-byte salt and password, so any difference in output can only come
   * from the hasher.
   */
  private static final byte[] SALT = "somesalt-16bytes".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] PASSWORD = "password".getBytes(StandardCharsets.US_ASCII);

  /**
   * type is BouncyCastle's integer constant; the generator is pinned to version 0x13, so the
   * hasher must also produce that version.
   */
  private static byte[] expected(int type, int t, int m, int p) {
    Argon2BytesGenerator gen = new Argon2BytesGenerator();
    gen.init(new Argon2Parameters.Builder(type).withVersion(Argon2Parameters.ARGON2_VERSION_13)
        .withIterations(t).withMemoryAsKB(m).withParallelism(p).withSalt(SALT).build());
    // Nothing sets an output length on Argon2Hasher, and assertArrayEquals also compares lengths,
    // so the hasher must produce 80 bytes by default.
    byte[] out = new byte[80];
    gen.generateBytes(PASSWORD, out);
    return out;
  }

  private static byte[] hash(String type, int t, int m, int p) {
    Argon2Hasher h = new Argon2Hasher();
    h.setType(type);
    h.setPasses(t);
    h.setMemoryBlocks(m);
    h.setParallelism(p);
    h.setSalt(SALT);
    // Two filler bytes come before the password, so offset 2 with PASSWORD.length selects exactly
    // "password". The test fails if the hasher ignores the offset.
    byte[] in = ("xx" + new String(PASSWORD, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
    return h.hash(in, 2, PASSWORD.length);
  }

  @Test
  void eachTypeMatchesBouncyCastleForOneAndSeveralLanes() {
    String[] names = {"Argon2d", "Argon2i", "Argon2id"};
    // Each triple is passes, memory in KB and lanes; {3, 256, 4} runs four lanes over 256 KB.
    int[][] tmp = {{1, 32, 1}, {2, 64, 2}, {3, 256, 4}};
    for (int type = 0; type < 3; type++) {
      for (int[] c : tmp) {
        // The loop index doubles as the reference type, which relies on BouncyCastle's ARGON2_d,
        // ARGON2_i and ARGON2_id being 0, 1 and 2, in the same order as names.
        assertArrayEquals(expected(type, c[0], c[1], c[2]), hash(names[type], c[0], c[1], c[2]),
            names[type] + " t/m/p " + c[0] + "/" + c[1] + "/" + c[2]);
      }
    }
  }

  @Test
  void unknownTypeNameKeepsTheTypeSetBefore() {
    Argon2Hasher h = new Argon2Hasher();
    h.setType("Argon2id");
    // "Argon2x" matches none of the names, and the expected value is built with ARGON2_id, so the
    // id setting must survive this call.
    h.setType("Argon2x");
    h.setPasses(2);
    h.setMemoryBlocks(64);
    h.setParallelism(2);
    h.setSalt(SALT);
    assertArrayEquals(expected(Argon2Parameters.ARGON2_id, 2, 64, 2), h.hash(PASSWORD, 0, PASSWORD.length));
  }
}
