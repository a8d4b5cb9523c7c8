package SyriVex;

/**
 * Finds text armour around a base64 message and strips it: the first block decides. A message that
 * starts with "-----" (PEM) loses every line that starts with "-"; one that starts with a header
 * line such as "MIME-Version: 1.0" (S/MIME) also loses everything up to the first empty line.
 * Anything else is left alone.
 */
class ChunkFilter
{
	private static final int UNDECIDED = 0, ARMOURED = 1, PLAIN = 2;

	private int mode = UNDECIDED;
	private boolean inHeaders = false;
	private boolean lineStart = true;
	private boolean skipLine = false;
	private int lineLength = 0;
	private byte[] buffer = new byte[0];
	private int length = 0;

	/**
	 * Returns true when it has put the stripped bytes in its own buffer.
	 */
	public boolean filter( byte[] data, int offset, int count )
	{
		// Only the first call with data decides the mode; later chunks keep it, and line state
		// carries across chunks.
		if ( mode == UNDECIDED && count > 0 )
		{
			// A leading '-' means PEM.
			mode = data[offset] == '-' ? ARMOURED : PLAIN;
			int i = offset;
			// Scans a leading run of letters, digits and '-'; a ':' right after it marks a header
			// line.
			while ( i < offset + count && ( Character.isLetterOrDigit( data[i] ) || data[i] == '-' ) )
			{
				i++;
			}
			// i > offset requires at least one name character, so data starting with ':' stays
			// plain.
			if ( i > offset && i < offset + count && data[i] == ':' )
			{
				mode = ARMOURED;
				inHeaders = true;
			}
		}
		if ( mode != ARMOURED )
		{
			return false;
		}
		// A fresh buffer each call, sized to the input, since stripping only removes bytes.
		buffer = new byte[count];
		length = 0;
		for ( int i = offset; i < offset + count; i++ )
		{
			byte b = data[i];
			if ( inHeaders )
			{
				if ( b == '\n' )
				{
					// An empty line (\n or \r\n alone) ends the headers; its newline is dropped
					// too.
					inHeaders = lineLength > 0;
					lineLength = 0;
				}
				else if ( b != '\r' )
				{
					lineLength++;
				}
				continue;
			}
			// A line starting with '-' is dropped whole, including its newline.
			if ( lineStart && b == '-' )
			{
				skipLine = true;
			}
			if ( !skipLine )
			{
				buffer[length++] = b;
			}
			lineStart = b == '\n';
			if ( lineStart )
			{
				skipLine = false;
			}
		}
		return true;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return 0;
	}

	public int getLength()
	{
		return length;
	}

	public boolean isChunked()
	{
		return mode == ARMOURED;
	}
}
