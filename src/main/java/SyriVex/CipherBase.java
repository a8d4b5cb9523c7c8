package SyriVex;

/**
 * A stream cipher that encrypts or decrypts data in place.
 */
abstract class CipherBase
{
	/**
	 * Overwrites data with its output; the length stays the same.
	 */
	public abstract void transform( byte[] data );
}
