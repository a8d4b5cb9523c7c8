package SyriVex;

/**
 * A failure in a cryptographic step. Unchecked, so it may be thrown where no throws clause allows
 * it.
 */
class CryptoException extends RuntimeException
{
	public CryptoException( int code, String msg )
	{
		// The code ends the message, e.g. 0xC3 shows as " (195)".
		super( msg + " (" + code + ")" );
	}
}
