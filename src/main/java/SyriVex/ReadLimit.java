/*
 * Type spec that carries an integer read limit, which can be queried, tested for presence, and
 * applied through withLimit.
 */
package SyriVex;

interface ReadLimit extends TypeSpec
{
	ReadLimit withLimit(int limit);
	int getLimit();
	boolean hasLimit();
}
