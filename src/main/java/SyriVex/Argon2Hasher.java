/*
 * Derives a fixed-length tag from an input range and a salt with a memory-hard Argon2-style
 * construction built on Blake2b. The setters fix the cost parameters and the variant first. hash
 * then digests them, with the input and salt, into a 64-byte seed, fills a matrix of 1024-byte
 * blocks lane by lane over four slices per pass, and hashes the XOR of every lane's last block
 * into the tag. Blocks are stored column-interleaved: block i of lane l sits at byte (l +
 * parallelism * i) * 1024. fillBlock, permuteBlock and gMix form the block compression, while
 * initDigest and extractBytes stretch Blake2b output past 64 bytes.
 */
package SyriVex;

public class Argon2Hasher {

  /**
   * Variant code set by setType, 0, 1 or 2. Type 0 makes every reference data-dependent, and type
   * 2 switches to data-dependent references from the third slice of the first pass.
   */
  private int type = 0;
  private int passes = 0;
  private int memoryBlocks = 0;
  private int parallelism = 0;
  /**
   * Tag size in bytes. No setter changes it, so hash always returns 80 bytes.
   */
  private int tagLength = 80;
  /**
   * Must be set before hash, which reads salt.length and throws NullPointerException while it is
   * null.
   */
  private byte[] salt = null;

  public void setPasses(int passes) {
    this.passes = passes;
  }

  public void setMemoryBlocks(int memoryBlocks) {
    this.memoryBlocks = memoryBlocks;
  }

  public void setParallelism(int parallelism) {
    this.parallelism = parallelism;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  /**
   * A name that matches none of the three leaves the current type unchanged.
   */
  public void setType(String algorithm) {
    if (StringUtils.matches(algorithm, "Argon2d")) {
      type = 0;
    } else if (StringUtils.matches(algorithm, "Argon2i")) {
      type = 1;
    } else if (StringUtils.matches(algorithm, "Argon2id")) {
      type = 2;
    }
  }

  public byte[] hash(byte[] input, int offset, int length) throws CryptoException {
    // The first Blake2b pass digests every parameter as a 4-byte little-endian int ahead of the
    // input and salt, so changing any of them changes the whole memory fill.
    Blake2bDigest digest = (Blake2bDigest)CryptoRegistry.getDigest("blake2B");
    // initial hash over the parameters, the input and the salt
    digest.update(toLittleEndian(parallelism), 0, 4, null, 0);
    digest.update(toLittleEndian(tagLength), 0, 4, null, 0);
    digest.update(toLittleEndian(memoryBlocks), 0, 4, null, 0);
    digest.update(toLittleEndian(passes), 0, 4, null, 0);
    digest.update(toLittleEndian(0x13), 0, 4, null, 0);
    digest.update(toLittleEndian(type), 0, 4, null, 0);
    digest.update(toLittleEndian(length), 0, 4, null, 0);
    digest.update(input, offset, length, null, 0);
    digest.update(toLittleEndian(salt.length), 0, 4, null, 0);
    digest.update(salt, 0, salt.length, null, 0);
    digest.update(toLittleEndian(0), 0, 4, null, 0);
    digest.absorb(toLittleEndian(0), 0, 4);
    byte[] initialHash = CryptoRegistry.finish(digest);
    // A parallelism of 0 throws ArithmeticException here. memoryBlocks is rounded down to a
    // multiple of 4 * parallelism; for example, 4096 blocks with parallelism 4 give segments of
    // 256, lanes of 1024 and 4 MiB of memory.
    int segmentLength = memoryBlocks / (4 * parallelism);
    int laneLength = 4 * segmentLength;
    int totalBlocks = laneLength * parallelism;
    byte[] memory = new byte[totalBlocks * 1024];
    // first two blocks of every lane
    for (int lane = 0; lane < parallelism; lane++) {
      // Column 0 of each lane is a 1024-byte Blake2b stretch of the seed, block number 0 and the
      // lane number.
      digest = initDigest(digest, 1024);
      digest.update(initialHash, 0, 64, null, 0);
      digest.update(toLittleEndian(0), 0, 4, null, 0);
      digest.absorb(toLittleEndian(lane), 0, 4);
      extractBytes(digest, 1024, memory, lane * 1024);
    }
    for (int lane = 0; lane < parallelism; lane++) {
      // Column 1 repeats this with block number 1, landing at index lane + parallelism.
      digest = initDigest(digest, 1024);
      digest.update(initialHash, 0, 64, null, 0);
      digest.update(toLittleEndian(1), 0, 4, null, 0);
      digest.absorb(toLittleEndian(lane), 0, 4);
      extractBytes(digest, 1024, memory, (lane + parallelism) * 1024);
    }
    // The first segment skips columns 0 and 1, which are already seeded; startIndex is reset to 0
    // after the first slice for every later segment.
    int startIndex = 2;
    // Only type 0 starts with data-dependent references; type 1 keeps independent ones throughout.
    int dataDependent = type == 0 ? 1 : 0;
    byte[] addressBlock = new byte[1024];
    for (int pass = 0; pass < passes; pass++) {
      for (int slice = 0; slice < 4; slice++) {
        // For type 2 the switch happens once and then stays on for all later slices and passes.
        if (pass == 0 && slice == 2 && type == 2) {
          dataDependent = 1;
        }
        for (int laneIndex = 0; laneIndex < parallelism; laneIndex++) {
          for (int index = startIndex; index < segmentLength; index++) {
            int cur = slice * segmentLength + index;
            // Column 0 wraps its predecessor to the lane's last column, which can only happen from
            // the second pass on, since the first segment starts at index 2.
            int prev = cur == 0 ? laneLength - 1 : cur - 1;
            int j1 = 0;
            int j2 = 0;
            int refLane = 0;
            int refIndex = 0;
            if (dataDependent != 0) {
              // Data-dependent addressing takes the two 32-bit values from the first 8 bytes of
              // this lane's previous block.
              j1 = readInt(memory, (laneIndex + parallelism * prev) * 1024);
              j2 = readInt(memory, (laneIndex + parallelism * prev) * 1024 + 4);
            } else {
              // One address block yields 128 pairs of 32-bit values at 8 bytes each, so it is
              // regenerated at the segment start and at every 128th index, with the counter 1 +
              // index / 128 in the seed.
              if (index == startIndex || index % 128 == 0) {
                byte[] seedBlock = new byte[1024];
                writeLong(seedBlock, 0, pass);
                writeLong(seedBlock, 8, laneIndex);
                writeLong(seedBlock, 16, slice);
                writeLong(seedBlock, 24, totalBlocks);
                writeLong(seedBlock, 32, passes);
                writeLong(seedBlock, 40, type);
                writeLong(seedBlock, 48, 1 + (index / 128));
                byte[] tmpBlock = new byte[1024];
                // Both compressions write into freshly zeroed blocks, so the XOR into the output
                // adds nothing. tmpBlock is the plain compression of the seed block against zeros,
                // and addressBlock is the compression of that result.
                fillBlock(tmpBlock, 0, tmpBlock, 0, seedBlock, 0);
                addressBlock = new byte[1024];
                fillBlock(addressBlock, 0, addressBlock, 0, tmpBlock, 0);
              }
              j1 = readInt(addressBlock, 8 * (index % 128));
              j2 = readInt(addressBlock, 8 * (index % 128) + 4);
            }
            // In the first slice of the first pass only the block's own lane is referenced;
            // otherwise j2 picks the lane as an unsigned remainder.
            refLane = pass == 0 && slice == 0 ? laneIndex : Integer.remainderUnsigned(j2, parallelism);
            // From the second pass on, the window starts after the current slice and wraps at 4
            // slices.
            int sliceOffset = pass == 0 ? 0 : (slice + 1) % 4 * segmentLength;
            int refAbsolute;
            if (refLane == laneIndex) {
              refAbsolute = prev;
            } else {
              refAbsolute = segmentLength * slice;
              if (index == 0) {
                refAbsolute = (refAbsolute + laneLength - 1) % laneLength;
              }
            }
            // relPos counts positions in the reference window, measured from sliceOffset and
            // wrapped to the lane length.
            int relPos = (refAbsolute + laneLength - sliceOffset) % laneLength;
            // Squaring j1 and keeping the high halves biases the pick toward recent blocks. For
            // example, j1 = 0x80000000 gives j1Sq = 2^30; with relPos 1000, distanceBack = 1000 *
            // 2^30 >> 32 = 250, so with sliceOffset 0, refIndex = 1000 - 1 - 250 = 749.
            long j1Sq = (j1 & 0xFFFFFFFFL) * (j1 & 0xFFFFFFFFL) >>> 32;
            int distanceBack = (int)(relPos * j1Sq >> 32L);
            refIndex = (sliceOffset + (relPos - 1 - distanceBack)) % laneLength;
            // fillBlock XORs into the current block's existing bytes, so pass 0 writes over the
            // zeroed array while later passes fold in the older contents.
            fillBlock(memory, (laneIndex + parallelism * cur) * 1024,
                            memory, (laneIndex + parallelism * prev) * 1024,
                            memory, (refLane + parallelism * refIndex) * 1024);
          }
        }
        startIndex = 0;
      }
    }
    // XOR of the last block of every lane
    byte[] finalBlock = new byte[1024];
    // The final block starts from lane 0's last column, and the other lanes are folded in;
    // xorBytes acts here because 1024 is a multiple of 16.
    System.arraycopy(memory, parallelism * (laneLength - 1) * 1024, finalBlock, 0, 1024);
    for (int lane = 1; lane < parallelism; lane++) {
      xorBytes(finalBlock, 0,
                      finalBlock, 0,
                      memory, (lane + parallelism * (laneLength - 1)) * 1024, 1024);
    }
    byte[] tag = new byte[tagLength];
    // The tag length is prefixed to the final digest. For the 80-byte tag, extractBytes emits 32
    // bytes from a 64-byte hash and then 48 more from a 48-byte rehash.
    Blake2bDigest tagDigest = initDigest(digest, tagLength);
    tagDigest.absorb(finalBlock, 0, 1024);
    extractBytes(tagDigest, tagLength, tag, 0);
    return tag;
  }
  
  /**
   * Least significant byte first: 0x0102 becomes 02 01 00 00.
   */
  private byte[] toLittleEndian(int value) {
    byte[] bytes = new byte[4];
    bytes[0] = (byte)((value) & 0xFF);
    bytes[1] = (byte)((value >> 8) & 0xFF);
    bytes[2] = (byte)((value >> 16) & 0xFF);
    bytes[3] = (byte)((value >> 24) & 0xFF);
    return bytes;
  }

  /**
   * Writes only when len is a multiple of 16, handling 16 bytes per round; any other length leaves
   * out untouched. out may be the same array as x, as the final XOR uses it.
   */
  private void xorBytes(byte[] out, int outOffset, byte[] x, int xoffset, byte[] y, int yoffset, int len) {
    if ((len & 0xF) == 0) {
      while (len >= 16) {
        len -= 16;
        for (int k = 0; k < 16; k++) {
          out[outOffset++] = (byte)(x[xoffset++] ^ y[yoffset++]);
        }
      }
    }
  }

  /**
   * Little-endian 32-bit read, the layout toLittleEndian writes.
   */
  private int readInt(byte[] bytes, int offset) {
    return bytes[offset + 0] & 0xFF | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
  }
  
  private long readLong(byte[] bytes, int offset) {
    return	bytes[offset + 0] & 0xFFL | (bytes[offset + 1] & 0xFFL) << 8 |
            (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24 |
            (bytes[offset + 4] & 0xFFL) << 32 | (bytes[offset + 5] & 0xFFL) << 40 |
            (bytes[offset + 6] & 0xFFL) << 48 | (bytes[offset + 7] & 0xFFL) << 56;
  }

  /**
   * Little-endian 64-bit write, the layout readLong reads back.
   */
  private void writeLong(byte[] bytes, int offset, long value) {
    bytes[offset + 0] = (byte)(value & 0xFF);
    bytes[offset + 1] = (byte)((value >> 8) & 0xFF);
    bytes[offset + 2] = (byte)((value >> 16) & 0xFF);
    bytes[offset + 3] = (byte)((value >> 24) & 0xFF);
    bytes[offset + 4] = (byte)((value >> 32) & 0xFF);
    bytes[offset + 5] = (byte)((value >> 40) & 0xFF);
    bytes[offset + 6] = (byte)((value >> 48) & 0xFF);
    bytes[offset + 7] = (byte)((value >> 56) & 0xFF);
  }

  /**
   * Resets the shared digest, caps its output at Blake2b's 64 bytes and prefixes the full
   * requested length, so a caller asking for 1024 bytes still digests the value 1024.
   */
  private Blake2bDigest initDigest(Blake2bDigest digest, int length) throws CryptoException {
    digest.reset();
    digest.setDigestLength(length > 64 ? 64 : length);
    digest.update(toLittleEndian(length), 0, 4, null, 0);
    return digest;
  }

  /**
   * For lengths over 64 it keeps half of each 64-byte hash and rehashes the whole hash. For
   * example, 1024 bytes take 30 rounds of 32 bytes plus a last 64-byte hash: 30 * 32 + 64 = 1024.
   * The returned digest is the object passed in.
   */
  private Blake2bDigest extractBytes(Blake2bDigest digest, int length, byte[] out, int outOffset) throws CryptoException {
    int index = outOffset;
    byte[] block = null;
    while (length > 64) {
      block = CryptoRegistry.finish(digest);
      System.arraycopy(block, 0, out, index, 32);
      index += 32;
      length -= 32;
      digest.reset();
      digest.setDigestLength(length > 64 ? 64 : length);
      digest.absorb(block, 0, 64);
    }
    block = CryptoRegistry.finish(digest);
    System.arraycopy(block, 0, out, index, length);
    return digest;
  }

  /**
   * MASK keeps shifts in 0..63. Shifting left by -amount & 63 equals 64 - amount, so the two
   * halves together form a 64-bit right rotation.
   */
  private long rotateRight(long value, int amount) {
    return (value << (MASK & -amount)) | (value >>> (MASK & amount));
  }

  /**
   * Each addition also adds twice the product of the two low 32-bit halves, on top of the Blake2b
   * G pattern with rotations 32, 24, 16 and 63.
   */
  private void gMix(long[] v, int ia, int ib, int ic, int id) {
    v[ia] += v[ib] + 2L * (v[ia] & 0xffffffffL) * (v[ib] & 0xffffffffL);
    v[id] = rotateRight(v[id] ^ v[ia], 32);
    v[ic] += v[id] + 2L * (v[ic] & 0xffffffffL) * (v[id] & 0xffffffffL);
    v[ib] = rotateRight(v[ib] ^ v[ic], 24);
    v[ia] += v[ib] + 2L * (v[ia] & 0xffffffffL) * (v[ib] & 0xffffffffL);
    v[id] = rotateRight(v[id] ^ v[ia], 16);
    v[ic] += v[id] + 2L * (v[ic] & 0xffffffffL) * (v[id] & 0xffffffffL);
    v[ib] = rotateRight(v[ib] ^ v[ic], 63);
  }

  /**
   * Copies eight pairs of words at the given stride, then mixes the resulting 4x4 view of 16
   * words: four calls over columns, then four over diagonals.
   */
  private void permuteBlock(long[] out, int outOffset, int outStride, long[] in, int inOffset, int inStride) {
    for (int k = 0; k < 8; k++) {
      out[outOffset + k * outStride + 0] = in[inOffset + k * inStride + 0];
      out[outOffset + k * outStride + 1] = in[inOffset + k * inStride + 1];
    }
    gMix(out, outOffset + 0 * outStride + 0, outOffset + 2 * outStride + 0, outOffset + 4 * outStride + 0, outOffset + 6 * outStride + 0);
    gMix(out, outOffset + 0 * outStride + 1, outOffset + 2 * outStride + 1, outOffset + 4 * outStride + 1, outOffset + 6 * outStride + 1);
    gMix(out, outOffset + 1 * outStride + 0, outOffset + 3 * outStride + 0, outOffset + 5 * outStride + 0, outOffset + 7 * outStride + 0);
    gMix(out, outOffset + 1 * outStride + 1, outOffset + 3 * outStride + 1, outOffset + 5 * outStride + 1, outOffset + 7 * outStride + 1);
    gMix(out, outOffset + 0 * outStride + 0, outOffset + 2 * outStride + 1, outOffset + 5 * outStride + 0, outOffset + 7 * outStride + 1);
    gMix(out, outOffset + 0 * outStride + 1, outOffset + 3 * outStride + 0, outOffset + 5 * outStride + 1, outOffset + 6 * outStride + 0);
    gMix(out, outOffset + 1 * outStride + 0, outOffset + 3 * outStride + 1, outOffset + 4 * outStride + 0, outOffset + 6 * outStride + 1);
    gMix(out, outOffset + 1 * outStride + 1, outOffset + 2 * outStride + 0, outOffset + 4 * outStride + 1, outOffset + 7 * outStride + 0);
  }

  /**
   * Computes out ^= R ^ P(R) with R = x ^ y. The 16-word rows are permuted first, then columns
   * built from word pairs 2k and 2k+1 of all eight rows. Separate buffers keep the inputs intact,
   * so out may be the same array as x.
   */
  private void fillBlock(byte[] out, int outOffset, byte[] x, int xOffset, byte[] y, int yOffset) {
    long[] r = new long[128];
    long[] q = new long[128];
    long[] z = new long[128];
    for (int k = 0; k < 128; k++) {
      r[k] = readLong(x, xOffset + 8 * k) ^ readLong(y, yOffset + 8 * k);
    }
    for (int k = 0; k < 8; k++) {
      permuteBlock(q, 16 * k, 2, r, 16 * k, 2);
    }
    for (int k = 0; k < 8; k++) {
      permuteBlock(z, 2 * k, 16, q, 2 * k, 16);
    }
    for (int k = 0; k < 128; k++) {
      writeLong(out, outOffset + 8 * k, readLong(out, outOffset + 8 * k) ^ r[k] ^ z[k]);
    }
  }

  private final static long MASK = (1L << 6) - 1;

}
