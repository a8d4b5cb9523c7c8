package SyriVex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where an encoding stream's output goes: the target stream, and a copy to the listener if any.
 */
class OutputSink {
	private final OutputStream out;
	private final ArchiveListener listener;

	OutputSink(OutputStream out, ArchiveListener listener) {
		this.out = out;
		this.listener = listener;
	}

	void write(byte[] data, int offset, int count) throws IOException {
		out.write(data, offset, count);
		if (listener != null) {
			listener.write(data, offset, count);
		}
	}

	void flush() throws IOException {
		out.flush();
	}

	void close() throws IOException {
		out.close();
	}
}
