package SyriVex;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Builds the byte string that is hashed or sent; text is encoded with the charset set.
 */
class DigestBuilder
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private String charset = "utf-8";

	/**
	 * Affects text appended later and toString; bytes already appended keep the encoding they were
	 * written with.
	 */
	public void setCharset( String charset )
	{
		this.charset = charset;
	}

	public DigestBuilder append( String text )
	{
		return append( StringUtils.toBytes( text, charset ) );
	}

	public DigestBuilder append( byte[] data )
	{
		bytes.write( data, 0, data.length );
		return this;
	}

	/**
	 * Appends the time and eight random bytes, so that what is built cannot be guessed.
	 */
	public void setTimestamp( long time )
	{
		byte[] noise = new byte[8];
		RANDOM.nextBytes( noise );
		// Eight bytes of time go first, then the random bytes, both after whatever is already
		// built.
		append( StringUtils.longToBytes( time, 8 ) );
		append( noise );
	}

	public void setValue( byte[] data )
	{
		// Replaces everything built so far with the given bytes.
		bytes.reset();
		append( data );
	}

	public void reset( String text )
	{
		bytes.reset();
		append( text );
	}

	public byte[] toBytes()
	{
		return bytes.toByteArray();
	}

	public String toString()
	{
		return StringUtils.fromBytes( bytes.toByteArray(), charset );
	}
}
