package SyriVex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Text and byte helpers shared by the library classes.
 */
class StringUtils
{
	/**
	 * An exact test that ignores case; "Argon2id" does not match "Argon2i".
	 */
	public static boolean matches( String value, String name )
	{
		return value != null && value.equalsIgnoreCase( name );
	}

	public static String toHex( byte[] data )
	{
		// Two lowercase digits per byte with no separators: {0x0A, 0xFF} gives "0aff".
		return HexFormat.of().formatHex( data );
	}


	public static String decodeUtf8( byte[] data )
	{
		return new String( data, StandardCharsets.UTF_8 );
	}

	/**
	 * Decodes one byte a character (ISO-8859-1), for the single-byte ASN.1 string types.
	 */
	public static String decodeString( byte[] data )
	{
		return new String( data, StandardCharsets.ISO_8859_1 );
	}

	/**
	 * A missing (null or empty) charset is ISO-8859-1.
	 */
	public static byte[] toBytes( String text, String charset )
	{
		return text.getBytes( charset( charset ) );
	}

	public static String fromBytes( byte[] data, String charset )
	{
		return new String( data, charset( charset ) );
	}

	private static Charset charset( String name )
	{
		// Any other name goes to Charset.forName, which throws for an unknown or illegal name.
		return name == null || name.isEmpty() ? StandardCharsets.ISO_8859_1 : Charset.forName( name );
	}

	/**
	 * Splits on any of the separator characters, trimming each part when trim is set.
	 */
	public static String[] split( String text, String separators, boolean trim )
	{
		// StringTokenizer drops empty parts, so "a,,b" split on "," gives two parts, not three.
		java.util.StringTokenizer st = new java.util.StringTokenizer( text, separators );
		String[] parts = new String[st.countTokens()];
		for ( int i = 0; i < parts.length; i++ )
		{
			parts[i] = trim ? st.nextToken().trim() : st.nextToken();
		}
		return parts;
	}

	/**
	 * The low len bytes of value, most significant first.
	 */
	public static byte[] longToBytes( long value, int len )
	{
		byte[] bytes = new byte[len];
		// Fills from the last byte backward, eight bits a step; bits above len*8 are lost, so
		// 0x0102 with len 1 gives {0x02} and with len 4 gives {0, 0, 1, 2}.
		for ( int i = len - 1; i >= 0; i--, value >>>= 8 )
		{
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/** UTF-8 bytes of s. */
	public static byte[] toBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}


	public static byte[] hexToBytes(String hex)
	{
		// An odd last digit is ignored: "0a1" gives one byte, 0x0a.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The first n bytes of b, zero-filled when b is shorter. */
	public static byte[] padBytes(int n, byte[] b)
	{
		// Null counts as empty, so null gives n zero bytes; a longer b is cut to n.
		return java.util.Arrays.copyOf((b == null) ? new byte[0] : b, n);
	}

	/** At most the first n bytes of b. */
	public static byte[] truncateBytes(int n, byte[] b)
	{
		// Unlike padBytes, null gives an empty array, not n zeros.
		return (b == null) ? new byte[0] : java.util.Arrays.copyOf(b, Math.min(n, b.length));
	}

	/** len bytes of data from off. */
	public static byte[] subArray(byte[] data, int off, int len)
	{
		return java.util.Arrays.copyOfRange(data, off, off + len);
	}

	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		return java.util.Arrays.equals(a, b);
	}

	/** The four bytes of i, most significant first. */
	public static byte[] intToBytes(int i)
	{
		// A negative i is sign-extended first, so -1 gives FF FF FF FF.
		return longToBytes(i, 4);
	}
}
