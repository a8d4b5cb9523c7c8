package SyriVex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Finds cryptographic primitives (digests, hashes, ciphers) by name.
 */
class CryptoRegistry
{
	/**
	 * "blake2b" (any case) gives a 64-byte Blake2bDigest; other names fail with code 0xC2.
	 */
	public static Object getDigest( String name )
	{
		if ( StringUtils.matches( name, "blake2b" ) )
		{
			return new Blake2bDigest();
		}
		throw new CryptoException( 0xC2, "Unknown digest: " + name );
	}

	/**
	 * Returns the digest of everything fed since the last reset, then resets the digest.
	 */
	public static byte[] finish( Blake2bDigest digest )
	{
		// The buffer is sized by the engine, so it fits the digest whatever its size.
		byte[] out = new byte[digest.engine.getDigestSize()];
		digest.engine.doFinal( out, 0 );
		return out;
	}

	public static HashCalculator createHash(String name) throws CryptoException
	{
		try
		{
			return new HashCalculator(MessageDigest.getInstance(name));
		}
		catch (NoSuchAlgorithmException e)
		{
			// The cause is dropped; only the name reaches the message.
			throw new CryptoException(0xC2, "Unknown hash algorithm: " + name);
		}
	}

	public static BlockCipher getCipher(String name) throws CryptoException
	{
		// Upper-cased, so "aes" and "AES" give the same cipher. A null name throws
		// NullPointerException.
		return new BlockCipher(name.toUpperCase());
	}

	public static void setMode(BlockCipher cipher, int mode)
	{
		cipher.mode = mode;
	}
}
