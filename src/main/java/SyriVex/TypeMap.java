package SyriVex;

import java.util.HashMap;

/**
 * Values by data type, with the value that stands for a type not in the map.
 */
class TypeMap extends HashMap<TypeSpec, Integer>
{
	/**
	 * The value meant for a type with no entry in the map; it is not stored as a key.
	 */
	protected final int defaultValue;

	public TypeMap(int defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * Only a key lookup, so a type mapped to null still counts as present.
	 */
	public boolean containsType(TypeSpec type)
	{
		return containsKey(type);
	}
}
