package SyriVex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that encodes through a writer into a sink; close() finishes the encoding and
 * closes the sink.
 */
abstract class AbstractEncodingStream extends OutputStream {
	protected OutputSink sink;
	protected CompressingWriter writer;
	protected boolean initialized;
	private boolean closed;

	protected abstract void flushInternal() throws IOException;

	protected abstract void closeInternal() throws IOException;

	@Override
	public abstract void write(byte[] value, int index, int count) throws IOException;

	@Override
	public void write(int b) throws IOException {
		// One byte goes through the array write, so subclasses implement a single write path.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void flush() throws IOException {
		flushInternal();
		sink.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// The flag is set before the work, so a repeated close does nothing even after a failure;
		// the encoding is finished before the writer and sink close.
		closed = true;
		closeInternal();
		writer.close();
		sink.close();
	}
}
