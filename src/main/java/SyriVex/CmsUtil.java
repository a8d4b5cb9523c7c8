package SyriVex;

/**
 * Helpers for reading CMS messages.
 */
class CmsUtil
{
	/**
	 * True when the bytes are base64 text (alphabet, padding and white space) rather than DER.
	 */
	public static boolean isEncoded( byte[] data, int offset, int count )
	{
		for ( int i = offset; i < offset + count; i++ )
		{
			if ( !isBase64( data[i] ) && data[i] != '\r' && data[i] != '\n' && data[i] != ' ' && data[i] != '\t' )
			{
				return false;
			}
		}
		return count > 0;
	}

	static boolean isBase64( byte b )
	{
		return b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z' || b >= '0' && b <= '9' || b == '+' || b == '/' || b == '=';
	}

	/**
	 * The OpenSSL name of a content encryption algorithm, such as aes-256-cbc; RC2 names carry the
	 * key length when it is known. Unknown algorithms keep their OID.
	 */
	public static String algorithmName( String oid, int keyLength )
	{
		switch ( oid )
		{
			case "1.3.14.3.2.7": return "des-cbc";
			case "1.2.840.113549.3.7": return "des-ede3-cbc";
			case "1.2.840.113549.3.2": return keyLength > 0 && keyLength != 128 ? "rc2-" + keyLength + "-cbc" : "rc2-cbc";
			case "2.16.840.1.101.3.4.1.2": return "aes-128-cbc";
			case "2.16.840.1.101.3.4.1.22": return "aes-192-cbc";
			case "2.16.840.1.101.3.4.1.42": return "aes-256-cbc";
			default: return oid;
		}
	}
}
