/*
 * Builds a JDK Cipher for the named algorithm in CBC or ECB mode with no padding, keyed for
 * encryption only, and wraps it in CipherParams for block processing.
 */
package SyriVex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JDK block cipher by name; mode 1 is CBC, 2 is ECB.
 */
class BlockCipher {
	private final String algorithm;
	int mode = 1;

	BlockCipher(String algorithm) {
		this.algorithm = algorithm;
	}

	public CipherParams init(byte[] key, byte[] iv) throws CryptoException {
		try {
			// Any mode other than 2 selects CBC, which needs the IV; with NoPadding the data given
			// should be whole blocks.
			Cipher c = Cipher.getInstance(algorithm + (mode == 2 ? "/ECB/NoPadding" : "/CBC/NoPadding"));
			if (mode == 2) {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
			} else {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			}
			return new CipherParams(c);
		} catch (Exception e) {
			throw new CryptoException(0xC3, "Cannot initialise " + algorithm + ": " + e.getMessage());
		}
	}
}
