package SyriVex;

/**
 * A result path that cannot be read.
 */
class ResultPathException extends SqlException
{
	public ResultPathException(String code, String message)
	{
		// The code and message go to SqlException unchanged.
		super(code, message);
	}
}
