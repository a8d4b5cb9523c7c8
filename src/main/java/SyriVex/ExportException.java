package SyriVex;

/**
 * An error with a numeric code. Unchecked, so it may be thrown where no throws clause allows it.
 */
public class ExportException extends RuntimeException
{
	/**
	 * Stays 0 when the exception is made from a cause.
	 */
	private int code = 0;

	public ExportException( Exception cause )
	{
		super( cause.getMessage(), cause );
	}

	public ExportException( int code, String msg )
	{
		super( msg );
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public static String describe( Throwable e )
	{
		// Unlike ExceptionFormatter, an empty message is returned as it is.
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
