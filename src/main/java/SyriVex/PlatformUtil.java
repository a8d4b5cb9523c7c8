package SyriVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Vector;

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
		return System.getProperty( "os.name", "" );
	}

	/**
	 * True when the text contains the pattern, ignoring case; a null text never matches.
	 */
	public static boolean contains( String pattern, String text )
	{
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

	public static boolean toBoolean( String s, boolean def )
	{
		return isBlank( s ) ? def : "true".equalsIgnoreCase( s.trim() );
	}

	/**
	 * The number in s, or def when s is blank or not a number.
	 */
	public static int toInt( String s, int def )
	{
		try
		{
			return isBlank( s ) ? def : Integer.parseInt( s.trim() );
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
		return a == null ? b == null : a.equalsIgnoreCase( b );
	}

	public static boolean sameText( String a, String b )
	{
		return namesEqual( a, b );
	}

	public static boolean contains( String[] list, String name )
	{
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
		return a.length() - aOffset == b.length() - bOffset && a.regionMatches( true, aOffset, b, bOffset, a.length() - aOffset );
	}

	public static String describe( Throwable ex )
	{
		return ExceptionFormatter.format( ex );
	}

	/**
	 * The last lines of the current thread's trace, for a troubleshooting log.
	 */
	public static String[] getErrorLines( int max )
	{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String[] lines = new String[Math.min( max, trace.length )];
		for ( int i = 0; i < lines.length; i++ )
			lines[i] = trace[i].toString();
		return lines;
	}

	public static String getStackTrace( Throwable ex )
	{
		java.io.StringWriter text = new java.io.StringWriter();
		ex.printStackTrace( new java.io.PrintWriter( text ) );
		return text.toString();
	}
}
