package SyriVex;

/**
 * An ASN.1 object identifier in dotted form.
 */
class AsnObjectId
{
	String id;

	AsnObjectId( String id )
	{
		// Dotted form, as returned by BouncyCastle's getId().
		this.id = id;
	}
}
