package SyriVex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a zip archive into a file opened for random access, replacing what the file held.
 */
public class RandomAccessWriter extends StreamingWriter {
	public RandomAccessWriter(final RandomAccessFile file, Compressor compressor, String encoding) throws IOException {
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				file.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				file.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				file.close();
			}
		}, compressor, encoding, null);
		file.setLength(0);
	}
}
