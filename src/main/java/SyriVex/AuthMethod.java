package SyriVex;

/**
 * Base of the client authentication mechanisms.
 */
abstract class AuthMethod
{
	/**
	 * The CryptoEngine id that encodes what goes on the wire (and decodes what comes back), or -1
	 * when the exchange is sent as it is.
	 */
	protected int cipherId = -1;
}
