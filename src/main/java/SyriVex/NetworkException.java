package SyriVex;

/**
 * A failure to resolve or reach a host, or a connection that has gone (code 1117, BaseServer).
 * Unchecked, so helpers may throw it without declaring it.
 */
class NetworkException extends RuntimeException
{
	private int code = 0;

	public NetworkException( Throwable cause )
	{
		super( cause.getMessage(), cause );
	}

	public NetworkException( int code, String msg )
	{
		super( msg );
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
