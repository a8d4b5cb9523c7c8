package SyriVex;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream of decoded bytes: each read lets fill() decode from input into output, a window
 * on the caller's buffer.
 */
abstract class InflaterBase extends InputStream {
	protected int state = 0;
	protected InputStream input;
	protected Window output;

	/** Decodes into output; true once the end of the data is reached. */
	protected abstract boolean fill();

	public abstract void finish();

	public void setInput(InputStream input) {
		this.input = input;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masks to 0..255 so that the byte 0xFF is not read as the end (-1).
		return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A new window per call; fill() can write at most len bytes, starting at off.
		output = new Window(b, off, len);
		// Only while state is 0. After that, reads go straight to fill().
		if ((state == 0) && (len > 0)) {
			// Waits for the first byte of input rather than taking "none available" as the end.
			PushbackInputStream in = new PushbackInputStream(input);
			int c = in.read();
			if (c == -1) {
				return -1;
			}
			in.unread(c);
			// The pushback stream replaces input so that the peeked byte is still decoded.
			input = in;
		}
		fill();
		int n = output.pos - off;
		// No bytes for a positive len means the end. A len of 0 returns 0.
		return (n == 0 && len > 0) ? -1 : n;
	}

	/** A part of a byte array that decoded bytes are written into. */
	static class Window {
		private final byte[] buffer;
		private int pos;
		private final int end;

		Window(byte[] buffer, int offset, int count) {
			this.buffer = buffer;
			this.pos = offset;
			this.end = offset + count;
		}

		int remaining() {
			return end - pos;
		}

		void write(int b) {
			buffer[pos++] = (byte) b;
		}
	}
}
