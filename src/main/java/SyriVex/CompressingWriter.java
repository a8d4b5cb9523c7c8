package SyriVex;

import java.io.IOException;

/**
 * Feeds data to the compressor and hands its finished blocks to the sink.
 */
class CompressingWriter {
	private final OutputSink sink;
	private final BzipCompressor compressor;

	CompressingWriter(OutputSink sink, BzipCompressor compressor) {
		this.sink = sink;
		this.compressor = compressor;
	}

	void write(byte[] data, int offset, int count) throws IOException {
		compressor.compress(data, offset, count);
	}

	/** Writes the first length bytes of block. */
	void writeBlock(byte[] block, int length) throws IOException {
		sink.write(block, 0, length);
	}

	void close() throws IOException {
		compressor.finish();
	}
}
