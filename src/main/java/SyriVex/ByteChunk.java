package SyriVex;

import java.io.ByteArrayOutputStream;

/**
 * A growable run of bytes, also set, read and cleared as a whole; empty when nothing is set.
 */
public class ByteChunk
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void append(byte[] bytes)
	{
		data.write(bytes, 0, bytes.length);
	}

	public byte[] getBytes()
	{
		// Returns a copy; changing it does not change the chunk.
		return data.toByteArray();
	}

	public void setBytes(byte[] value)
	{
		// A null value leaves the chunk empty rather than failing.
		data.reset();
		if (value != null)
			append(value);
	}

	public void clear()
	{
		data.reset();
	}

	public int length()
	{
		return data.size();
	}
}
