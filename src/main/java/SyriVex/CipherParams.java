/*
 * Wraps a keyed JDK Cipher; processBlock passes data through update and returns the count of bytes
 * written to the caller's buffer.
 */
package SyriVex;

import javax.crypto.Cipher;

/**
 * A keyed cipher ready to process blocks.
 */
class CipherParams {
	private final Cipher cipher;

	CipherParams(Cipher cipher) {
		this.cipher = cipher;
	}

	public int processBlock(byte[] input, int offset, int count, byte[] output, int outputOffset) throws Exception {
		return cipher.update(input, offset, count, output, outputOffset);
	}
}
