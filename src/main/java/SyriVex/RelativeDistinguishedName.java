package SyriVex;

import java.util.Vector;

/**
 * One part of a distinguished name: its AttributeTypeAndValue items.
 */
class RelativeDistinguishedName
{
	/**
	 * Raw Vector holding the AttributeTypeAndValue items of this part.
	 */
	Vector attributes = new Vector();
}
