package SyriVex;

/**
 * A data type as a key of a TypeMap.
 */
interface TypeSpec
{
}
