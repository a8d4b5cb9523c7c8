package SyriVex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * bzip2 (zip method 12) with a block size of 1 to 9 (x 100 KB); the compressed bytes go to the
 * listener's writeChunk as they are produced.
 */
public class BzipCompressor extends Compressor {
	private final int blockSize;
	private ArchiveListener listener;
	private BZip2CompressorOutputStream bzip;

	public BzipCompressor(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Must be set before the first compress, as every compressed chunk is handed to it.
	 */
	public void setListener(ArchiveListener listener) {
		this.listener = listener;
	}

	@Override
	public OutputStream open(OutputStream out) throws IOException {
		return new EncodingOutputStream(out, blockSize, null);
	}

	public void compress(byte[] data, int offset, int count) throws IOException {
		// Made on the first call and kept for the rest of the stream.
		if (bzip == null) {
			bzip = new BZip2CompressorOutputStream(new OutputStream() {
				@Override
				public void write(int b) {
					// A single byte goes through the array path so the listener sees every byte
					// the same way.
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					// Hands the listener its own copy, so it may keep the array after write
					// returns.
					listener.writeChunk(Arrays.copyOfRange(b, off, off + len), blockSize, len);
				}
			}, blockSize);
		}
		bzip.write(data, offset, count);
	}

	/** Writes the last block and the stream trailer. */
	public void finish() throws IOException {
		if (bzip == null) {
			// With no data yet, an empty write creates the stream so finish still ends a complete
			// empty bzip2 stream.
			compress(new byte[0], 0, 0);
		}
		bzip.finish();
	}
}
