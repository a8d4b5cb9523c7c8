package SyriVex;

import java.util.Vector;

/**
 * The decoded items of an ASN.1 SEQUENCE OF or SET OF; complete once every item is read.
 */
class AsnSequence
{
	Vector items = new Vector();
	/**
	 * Set by the decoder only after the last item is added.
	 */
	boolean complete;

	public int count()
	{
		return items.size();
	}

	public Object get( int index )
	{
		return items.get( index );
	}
}
