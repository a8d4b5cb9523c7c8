package SyriVex;

/**
 * BLAKE2b with a settable output length (1 to 64 bytes), handed on to BouncyCastle.
 */
class Blake2bDigest
{
	/**
	 * Starts with 64-byte (512-bit) output until setDigestLength picks another length.
	 */
	org.bouncycastle.crypto.digests.Blake2bDigest engine = new org.bouncycastle.crypto.digests.Blake2bDigest( 512 );

	/**
	 * Feeds len bytes of input; the output buffer is not used, as a digest returns nothing until it
	 * is finished.
	 */
	public void update( byte[] input, int offset, int len, byte[] output, int outputOffset )
	{
		engine.update( input, offset, len );
	}

	public void absorb( byte[] input, int offset, int len )
	{
		engine.update( input, offset, len );
	}

	public void reset()
	{
		engine.reset();
	}

	/**
	 * The engine's length is fixed when it is made, so a new length starts a new, empty digest.
	 */
	public void setDigestLength( int length )
	{
		// BouncyCastle takes the length in bits, so 32 bytes becomes 256 bits; any input fed so
		// far is lost.
		engine = new org.bouncycastle.crypto.digests.Blake2bDigest( length * 8 );
	}
}
