package SyriVex;

/**
 * An X.500 name: RelativeDistinguishedName items in encoded order.
 */
class DistinguishedName
{
	AsnSequence rdnSequence = new AsnSequence();
}
