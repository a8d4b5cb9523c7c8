package SyriVex;

import java.io.ByteArrayOutputStream;

/** A growable run of bytes. */
public class ByteChunk
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void append(byte[] bytes)
	{
		data.write(bytes, 0, bytes.length);
	}

	public void clear()
	{
		data.reset();
	}

	public int length()
	{
		return data.size();
	}

	public byte[] toByteArray()
	{
		return data.toByteArray();
	}
}
