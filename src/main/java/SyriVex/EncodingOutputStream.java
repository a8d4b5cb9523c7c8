/*
 * Compresses bytes written to it and passes each compressed block to an OutputSink around the
 * wrapped stream. The constructor wires the sink, a BzipCompressor and a CompressingWriter, and
 * registers this stream as the compressor's ArchiveListener. write feeds the writer, and
 * writeChunk sends blocks back through writer.writeBlock.
 */
package SyriVex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

class EncodingOutputStream extends AbstractEncodingStream implements ArchiveListener
{
	public EncodingOutputStream(OutputStream outputStream, int blockSize,
			ArchiveListener listener) throws IOException
	{

		sink = new OutputSink(outputStream, listener);
		BzipCompressor compressor = new BzipCompressor(blockSize);
		compressor.setListener(this);
		writer = new CompressingWriter(sink, compressor);

		// Set only after the sink, compressor and writer exist.
		initialized = true;
	}

	@Override
	protected void flushInternal() throws IOException
	{
		// DO NOTHING
	}

	@Override
	public void write(byte[] value, int index, int count) throws IOException
	{
		writer.write(value, index, count);
	}

	@Override
	protected void closeInternal() throws IOException
	{
	}

	@Override
	public void writeChunk(byte[] value, int blockSize, int length)
	{
		try
		{
			// Write errors reach the caller of write or close through the compressor.
			writer.writeBlock(value, length);
		}
		catch (IOException ex)
		{
			// writeChunk declares no checked exceptions, so the IOException has to travel wrapped
			// in an unchecked one.
			throw new UncheckedIOException(ex);
		}
	}
}
