/*
 * Enumerates the kinds of clause a query part can belong to, with NONE for no clause.
 */
package SyriVex;

public enum ClauseType
{
	NONE,
	COLUMNS,
	TABLE,
	CRITERIA,
	GROUPBY,
	HAVING,
	ORDERBY,
	NESTED_QUERY,
	VALUES,
}
