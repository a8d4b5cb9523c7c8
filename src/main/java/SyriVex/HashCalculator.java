/*
 * Feeds bytes into a MessageDigest block by block and passes them through unchanged.
 * transformBlock can be called any number of times, then transformFinalBlock completes the digest
 * and stores it for getHash.
 */
package SyriVex;

import java.security.MessageDigest;

/**
 * Block-wise hash over a MessageDigest.
 */
class HashCalculator {
	private final MessageDigest digest;
	/**
	 * Null until transformFinalBlock has run.
	 */
	private byte[] hash;

	HashCalculator(MessageDigest digest) {
		this.digest = digest;
	}

	public int transformBlock(byte[] input, int offset, int count, byte[] output, int outputOffset) {
		digest.update(input, offset, count);
		if (output != null) {
			System.arraycopy(input, offset, output, outputOffset, count);
		}
		return count;
	}

	public byte[] transformFinalBlock(byte[] input, int offset, int count) {
		digest.update(input, offset, count);
		// digest() also resets the MessageDigest, so any later blocks start a new hash.
		hash = digest.digest();
		return java.util.Arrays.copyOfRange(input, offset, offset + count);
	}

	public byte[] getHash() {
		return hash;
	}
}
