package SyriVex;

/**
 * A provider connection that reads the result rows from a path the query names.
 */
interface ResultPathStatementFactory extends DbConnection
{
	/**
	 * The path as the query names it.
	 */
	void setResultPath(String path);
}
