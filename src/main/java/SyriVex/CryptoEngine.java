package SyriVex;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Turns bytes into encoded or hashed bytes by id: 1 is base64, 6 is MD5 and 8 is lowercase hex.
 * The cipher calls (update, finishCipher, getCipherText) encode or hash; the digest calls
 * (updateDigest, finishDigest, getDigest) undo an encoding, which MD5 cannot.
 */
class CryptoEngine
{
	private int id = -1;
	private ByteArrayOutputStream input = new ByteArrayOutputStream();
	private byte[] output = new byte[0];

	/**
	 * Neither argument is used: the engine keeps no owner, and callers lock the engine itself.
	 */
	public CryptoEngine( Object owner, Object lock )
	{
	}

	/**
	 * The engine logs nothing, so there is nothing to turn on.
	 */
	public void setDebug( boolean debug )
	{
	}

	/**
	 * An unknown id fails. A valid id clears earlier input and output, so the engine may be
	 * reused.
	 */
	public void init( int id )
	{
		if ( id != 1 && id != 6 && id != 8 )
		{
			throw new CryptoException( 0xC3, "Unknown cipher id " + id );
		}
		this.id = id;
		input.reset();
		output = new byte[0];
	}

	public void update( byte[] data )
	{
		// Input piles up until the next init. Finishing does not clear it, so a second finish
		// covers all the data again.
		input.write( data, 0, data.length );
	}

	public void finishCipher()
	{
		byte[] data = input.toByteArray();
		if ( id == 1 )
		{
			output = Base64.getEncoder().encode( data );
		}
		else if ( id == 8 )
		{
			output = StringUtils.toHex( data ).getBytes( java.nio.charset.StandardCharsets.US_ASCII );
		}
		else
		{
			try
			{
				output = MessageDigest.getInstance( "MD5" ).digest( data );
			}
			catch ( NoSuchAlgorithmException e )
			{
				throw new CryptoException( 0xC3, e.getMessage() );
			}
		}
	}

	/**
	 * Empty until a finish call; the same array is handed out each time.
	 */
	public byte[] getCipherText()
	{
		return output;
	}

	public void updateDigest( byte[] data )
	{
		update( data );
	}

	public void finishDigest()
	{
		// The text is trimmed first. The MIME decoder also skips line breaks and other characters
		// outside base64.
		String text = new String( input.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII ).trim();
		if ( id == 1 )
		{
			output = Base64.getMimeDecoder().decode( text );
		}
		else if ( id == 8 )
		{
			output = HexFormat.of().parseHex( text );
		}
		else
		{
			throw new CryptoException( 0xC3, "A hash cannot be decoded" );
		}
	}

	public byte[] getDigest()
	{
		return output;
	}
}
