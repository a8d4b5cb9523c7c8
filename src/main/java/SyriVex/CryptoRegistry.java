package SyriVex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Looks up hashes and ciphers by name.
 */
class CryptoRegistry {
	public static HashCalculator createHash(String name) throws CryptoException {
		try {
			return new HashCalculator(MessageDigest.getInstance(name));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(0xC2, "Unknown hash algorithm: " + name);
		}
	}

	public static BlockCipher getCipher(String name) throws CryptoException {
		return new BlockCipher(name.toUpperCase());
	}

	public static void setMode(BlockCipher cipher, int mode) {
		cipher.mode = mode;
	}
}
