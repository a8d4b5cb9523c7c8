package SyriVex;

/**
 * Error raised by the crypto classes.
 */
public class CryptoException extends RuntimeException {
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
