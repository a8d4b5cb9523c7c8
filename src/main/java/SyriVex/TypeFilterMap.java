/*
 * Type map built with -99, whose containsType reports whether the type is present as a key.
 */
package SyriVex;

class TypeFilterMap extends TypeMap
{
	public TypeFilterMap()
	{
		super(-99);
	}

	@Override
	public boolean containsType(TypeSpec type)
	{
		return containsKey(type);
	}
}
