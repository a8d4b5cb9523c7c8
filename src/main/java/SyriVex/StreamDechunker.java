package SyriVex;

import java.util.Base64;

/**
 * Decodes base64 text that arrives in pieces of any size. Characters outside the base64 alphabet
 * (line breaks, spaces) are dropped; a group of four split across pieces is finished with the next
 * one.
 */
class StreamDechunker
{
	private byte[] pending = new byte[4];
	private int pendingCount = 0;

	public byte[] process( byte[] data, int offset, int count )
	{
		byte[] text = new byte[pendingCount + count];
		System.arraycopy( pending, 0, text, 0, pendingCount );
		int n = pendingCount;
		for ( int i = offset; i < offset + count; i++ )
		{
			// Dropped characters leave no gap, so line breaks may fall anywhere, even inside a
			// group.
			if ( CmsUtil.isBase64( data[i] ) )
			{
				text[n++] = data[i];
			}
		}
		// Example: 2 held plus 7 new base64 characters make 9; 8 decode to 6 bytes and 1 is held.
		int whole = n - n % 4;
		pendingCount = n - whole;
		System.arraycopy( text, whole, pending, 0, pendingCount );
		return Base64.getDecoder().decode( java.util.Arrays.copyOf( text, whole ) );
	}
}
