package SyriVex;

/**
 * A name attribute such as CN=value; the value keeps its string tag and raw octets.
 */
class AttributeTypeAndValue
{
	/**
	 * The decoder casts the pair's first element to an object identifier, so any other type
	 * throws.
	 */
	AsnObjectId type;
	AsnValue value;
}
