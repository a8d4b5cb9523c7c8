package SyriVex;

/**
 * One ASN.1 element: its tag number, its content octets and, once decoded, the object made from
 * it.
 */
class AsnValue
{
	int tag;
	/**
	 * Content octets only, without tag and length.
	 */
	byte[] data;
	Object value;

	/**
	 * False for an element that is absent or has no content, such as NULL.
	 */
	public boolean hasValue()
	{
		return data != null && data.length > 0;
	}
}
