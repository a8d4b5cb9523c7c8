package SyriVex;

/**
 * The path of the result rows that a query names.
 */
class ResultPath
{
	private final String value;

	public ResultPath(String value)
	{
		// The path text as the query gives it, with no check.
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
