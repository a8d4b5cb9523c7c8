package SyriVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Vector;

/**
 * Thin wrappers over the JDK, plus helpers for names, numbers, paths and log files. Names compare
 * without regard to case.
 */
class PlatformUtil
{
	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static void copyBytes( byte[] src, int srcOffset, byte[] dest, int destOffset, int len )
	{
		System.arraycopy( src, srcOffset, dest, destOffset, len );
	}

	public static Thread currentThread()
	{
		return Thread.currentThread();
	}

	public static void notifyAll( Object lock )
	{
		// The caller must hold the lock's monitor, or IllegalMonitorStateException is thrown.
		lock.notifyAll();
	}

	/**
	 * Waits up to msec milliseconds; the caller must hold the lock's monitor. An interrupt ends
	 * the wait early and is swallowed without restoring the interrupt flag.
	 */
	public static void waitFor( Object lock, int msec )
	{
		try
		{
			// wait releases the monitor while waiting. A msec of 0 waits until notified, with no
			// time limit.
			lock.wait( msec );
		}
		catch ( InterruptedException e )
		{
		}
	}
	
	public static String localHostName()
			throws NetworkException
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch ( UnknownHostException e )
		{
			throw new NetworkException( e );
		}
	}
	
	public static boolean isIPv6( InetAddress addr )
	{
		return addr instanceof Inet6Address;
	}
	
	/**
	 * Returns the first resolved address of the requested family, in resolver order.
	 */
	public static InetAddress resolveAddress( String host, boolean wantIPv6 )
	{
		InetAddress[] addrList = null;
		
		try
		{
			addrList = InetAddress.getAllByName( host );
		}
		catch ( Exception e )
		{
			// Any resolution failure, including an unknown host, becomes a NetworkException.
			throw new NetworkException( e );
		}
		
		for ( int i = 0; i < addrList.length; i++ )
		{
			if ( wantIPv6 && isIPv6( addrList[i] ) )
				return addrList[i];
			else if ( !wantIPv6 && !isIPv6( addrList[i] ) )
				return addrList[i];
		}
		
		// Reached when the host resolves only to addresses of the other family.
		throw new NetworkException( 0, "Could not detect an IPv" + ( wantIPv6 ? "6" : "4" ) + " address for hostname \"" + host + "\"." );
	}
	
	public static Object mapGet( Map map, Object key )
	{
		return map.get( key );
	}
	
	public static void mapPut( Map map, Object key, Object val )
	{
		map.put( key, val );
	}
	
	public static int indexOf( Vector v, Object obj )
			
	{
		return indexOfFrom( v, obj, 0 );
	}
	
	/**
	 * Matches by equals, and a null element matches a null obj; returns -1 when absent or when
	 * from is at or past the size.
	 */
	public static int indexOfFrom( Vector v, Object obj, int from )
			
	{
		for ( int i = from; i < v.size(); i++ )
		{
			Object cmp = v.get( i );
			if ( ( cmp == null && obj == null ) || ( cmp != null && cmp.equals( obj ) ) )
				return i;
		}
		
		return -1;
	}
	
	public static int lastIndexOf( Vector v, Object obj )
			
	{
		// Scans from the end, so the highest matching index is returned.
		for ( int i = v.size() - 1; i >= 0; i-- )
		{
			Object cmp = v.get( i );
			if ( ( cmp == null && obj == null ) || ( cmp != null && cmp.equals( obj ) ) )
				return i;
		}
		
		return -1;
	}
	
	public static int mapSize( Map map )
	{
		return map.size();
	}
	
	public static boolean fileExists( String fileName )
	{
		return new File( fileName ).exists();
	}
	
	public static BufferedReader newBufferedReader( InputStream stream )
	{
		return new BufferedReader( new InputStreamReader( stream ) );
	}

	public static String getOsName()
	{
		// Empty when the os.name property is not set.
		return System.getProperty( "os.name", "" );
	}

	/**
	 * True when the text contains the pattern, ignoring case; a null text never matches.
	 */
	public static boolean contains( String pattern, String text )
	{
		// An empty pattern matches any non-null text. A null pattern throws NullPointerException.
		return text != null && text.toLowerCase().contains( pattern.toLowerCase() );
	}

	public static String getProperty( String key, String def )
	{
		return System.getProperty( key, def );
	}

	public static boolean isNullOrEmpty( String s )
	{
		return s == null || s.length() == 0;
	}

	public static boolean isBlank( String s )
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNumber( String s )
	{
		try
		{
			// Accepts whatever Double.parseDouble does, such as "1e3", "NaN" or " 2.5 ". A null s
			// throws NullPointerException, which is caught here and gives false.
			Double.parseDouble( s.trim() );
			return true;
		}
		catch ( RuntimeException e )
		{
			return false;
		}
	}

	/**
	 * The number in s, def when s is blank; a NumberFormatException when it is not a number.
	 */
	public static double toDouble( String s, double def )
	{
		// A null s counts as blank and gives def.
		return isBlank( s ) ? def : Double.parseDouble( s.trim() );
	}

	/**
	 * The text of a value, def for null.
	 */
	public static String toText( Object o, String def )
	{
		return o == null ? def : Expression.toText( o );
	}

	public static boolean toBoolean( String s, boolean def )
	{
		// Only "true", in any case and trimmed, is true. Other non-blank text such as "yes" or "1"
		// is false.
		return isBlank( s ) ? def : "true".equalsIgnoreCase( s.trim() );
	}

	/**
	 * The number in s, or def when s is blank or not a number.
	 */
	public static int toInt( String s, int def )
	{
		try
		{
			// Text out of int range, such as "3000000000", also fails to parse and gives def.
			return isBlank( s ) ? def : Integer.parseInt( s.trim() );
		}
		catch ( NumberFormatException e )
		{
			return def;
		}
	}

	/**
	 * The transaction id in s as a number, or def when s is blank or not a number.
	 */
	public static long parseXid( String s, long def )
	{
		try
		{
			// Text out of long range also fails to parse and gives def.
			return isBlank( s ) ? def : Long.parseLong( s.trim() );
		}
		catch ( NumberFormatException e )
		{
			return def;
		}
	}

	public static String intToString( int i )
	{
		return String.valueOf( i );
	}

	/**
	 * Names are equal when they match ignoring case; two nulls are equal.
	 */
	public static boolean namesEqual( String a, String b )
	{
		// A non-null a never equals a null b, because equalsIgnoreCase(null) is false.
		return a == null ? b == null : a.equalsIgnoreCase( b );
	}

	public static boolean sameText( String a, String b )
	{
		return namesEqual( a, b );
	}

	/**
	 * The form under which names that differ only in case are the same name (see namesEqual).
	 */
	public static String normalize( String name )
	{
		// Locale.ROOT keeps the result independent of the default locale, so "I" becomes "i" even
		// under a Turkish locale.
		return name == null ? null : name.toLowerCase( java.util.Locale.ROOT );
	}

	/**
	 * An identifier as it is shown when identifiers are transformed: upper case.
	 */
	public static String transformIdentifier( String name )
	{
		return name == null ? null : name.toUpperCase( java.util.Locale.ROOT );
	}

	public static boolean contains( String[] list, String name )
	{
		// A null entry matches only a null name.
		for ( String s : list )
		{
			if ( namesEqual( s, name ) )
				return true;
		}
		return false;
	}

	/**
	 * True when a, from offset aOffset, and b, from offset bOffset, are the same text ignoring case.
	 */
	public static boolean matchesAt( String a, int aOffset, String b, int bOffset )
	{
		// The remaining lengths must be equal, so a prefix does not match: ("abc", 0, "ABCD", 0)
		// is false.
		return a.length() - aOffset == b.length() - bOffset && a.regionMatches( true, aOffset, b, bOffset, a.length() - aOffset );
	}

	public static String describe( Throwable ex )
	{
		return ExceptionFormatter.format( ex );
	}

	/**
	 * The exception's whole stack trace as text, causes included.
	 */
	public static String getStackTrace( Throwable ex )
	{
		java.io.StringWriter out = new java.io.StringWriter();
		ex.printStackTrace( new java.io.PrintWriter( out ) );
		return out.toString();
	}

	/**
	 * The last lines of the current thread's trace, for a troubleshooting log.
	 */
	public static String[] getErrorLines( int max )
	{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// The trace starts at the innermost frame, so these are the frames nearest this call. A
		// negative max throws NegativeArraySizeException.
		String[] lines = new String[Math.min( max, trace.length )];
		for ( int i = 0; i < lines.length; i++ )
			lines[i] = trace[i].toString();
		return lines;
	}

	/**
	 * Per path, {size limit, count limit} as set by setLogFileLimits. Shared across threads.
	 */
	private static final Map<String, long[]> logFileLimits = new ConcurrentHashMap<String, long[]>();

	/**
	 * The file in the folder; the file alone when there is no folder.
	 */
	public static String combinePath( String dir, String file )
	{
		// On a '/' system, ("logs", "a.txt") gives "logs/a.txt".
		return isNullOrEmpty( dir ) ? file : new File( dir, file ).getPath();
	}

	/**
	 * Appends the text to the file in the charset; mode 2 ends it with a line break.
	 */
	public static void appendText( String charset, String text, String path, int mode ) throws ConnectorException
	{
		// true opens the file for append and creates it when missing. try-with-resources closes
		// the writer even when the write fails.
		try ( Writer out = new OutputStreamWriter( new FileOutputStream( path, true ), charset ) )
		{
			// Any mode other than 2 writes the text alone.
			out.write( mode == 2 ? text + System.lineSeparator() : text );
		}
		catch ( IOException e )
		{
			throw new ConnectorException( "Cannot write to " + path + ": " + e.getMessage() );
		}
	}

	/**
	 * The size in bytes (0: no limit) past which the log file at path is rolled over, and the
	 * most log files kept, the current one included (0 or less: no limit).
	 */
	public static void setLogFileLimits( String path, long maxSize, int maxCount )
	{
		// A later call for the same path replaces both limits.
		logFileLimits.put( path, new long[] { maxSize, maxCount } );
	}

	/**
	 * Rolls the log file at path over when it reached its size limit: it becomes path.N (N one
	 * past the highest there), and the oldest of those are dropped past the count limit.
	 */
	public static void checkLogFile( String path )
	{
		long[] limits = logFileLimits.get( path );
		// Absolute, so getParentFile below is not null for a bare file name.
		File file = new File( path ).getAbsoluteFile();
		// Nothing rolls without limits, with a size limit of 0 or less, or while the file is
		// smaller. A missing file has length 0.
		if ( limits == null || limits[0] <= 0 || file.length() < limits[0] )
			return;
		String prefix = file.getName() + ".";
		TreeMap<Long, File> rolled = new TreeMap<Long, File>();
		String[] names = file.getParentFile().list();
		for ( String name : names == null ? new String[0] : names )
		{
			// Only a numeric suffix counts: "app.log.3" does, "app.log.3.gz" does not. At most 18
			// digits keeps Long.valueOf in range.
			if ( name.startsWith( prefix ) && name.substring( prefix.length() ).matches( "\\d{1,18}" ) )
				rolled.put( Long.valueOf( name.substring( prefix.length() ) ), new File( file.getParentFile(), name ) );
		}
		// With app.log.1 and app.log.4 present, the file becomes app.log.5.
		File next = new File( file.getParentFile(), prefix + ( rolled.isEmpty() ? 1 : rolled.lastKey() + 1 ) );
		if ( file.renameTo( next ) )
			rolled.put( Long.MAX_VALUE, next );
		// Keeps maxCount - 1 rolled files beside the new current log. With maxCount 3 and rolled
		// files 1, 2 and 5, file 1 is deleted.
		while ( limits[1] > 0 && rolled.size() > limits[1] - 1 )
			rolled.pollFirstEntry().getValue().delete();
	}

	/**
	 * True when the modules (separated by ; or ,) are blank, or the message's module is one of
	 * them, or it has none: the module is the part before '|' of the last [module|sub] among the
	 * bracketed tags the message starts with ("[12|Q-Id]\t[SQL |Bulk  ] text" is of SQL).
	 */
	public static boolean isModuleLogged( String message, String modules )
	{
		String module = null;
		int i = 0;
		// Blank modules skip all parsing, so module stays null and the message is logged.
		while ( !isBlank( modules ) && message != null && message.startsWith( "[", i ) && message.indexOf( ']', i ) > 0 )
		{
			int end = message.indexOf( ']', i );
			// bar is found from i, and the bar < end test ignores a '|' beyond this tag's ']'.
			int bar = message.indexOf( '|', i );
			// A tag without '|' keeps the module of an earlier tag. Of "[12|Q-Id]" and "[SQL |Bulk
			// ]", the later "SQL" wins.
			module = bar > 0 && bar < end ? message.substring( i + 1, bar ).trim() : module;
			// Skips whitespace between tags, such as a tab.
			for ( i = end + 1; i < message.length() && Character.isWhitespace( message.charAt( i ) ); i++ )
				;
		}
		// A null message, or one with no tags, has no module and is logged.
		return module == null || contains( StringUtils.split( modules, ";,", true ), module );
	}

	/**
	 * The text as one PSV (pipe-separated) field on one line: backslash, pipe, carriage return and
	 * line feed are escaped with a backslash (\\, \|, \r, \n).
	 */
	public static String escapePsv( String s )
	{
		StringBuilder b = new StringBuilder();
		// A null s gives an empty field.
		for ( char c : ( s == null ? "" : s ).toCharArray() )
		{
			switch ( c )
			{
				// Backslash is escaped too, so a "\|" already in the text cannot be read back as
				// an escaped pipe.
				case '\\': b.append( "\\\\" ); break;
				case '|': b.append( "\\|" ); break;
				case '\r': b.append( "\\r" ); break;
				case '\n': b.append( "\\n" ); break;
				default: b.append( c );
			}
		}
		return b.toString();
	}

	/**
	 * The path with '/' as its only separator.
	 */
	public static String normalizeSeparators( String path )
	{
		// A null path gives "" rather than null.
		return path == null ? "" : path.replace( '\\', '/' );
	}

	public static String getFullPath( String path )
	{
		// Resolved against the working directory. The path need not exist.
		return new java.io.File( path ).getAbsolutePath();
	}
}
