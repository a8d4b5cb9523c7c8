package SyriVex;

/**
 * Told of each recipient of a CMS enveloped-data message.
 */
interface RecipientListener
{
	/**
	 * dn holds one NAME=value line a name part, joined by CRLF; serialHex and keyHex are uppercase
	 * hex; alg names the content encryption algorithm.
	 */
	void onRecipient( String dn, String serialHex, String keyHex, String alg );
}
