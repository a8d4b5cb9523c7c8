package SyriVex;

/**
 * Names a certificate by its issuer and serial number.
 */
class IssuerAndSerialNumber
{
	/**
	 * Created empty so that the issuer can be filled in place.
	 */
	DistinguishedName issuer = new DistinguishedName();
	AsnValue serialNumber;
}
