package SyriVex;

import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Raw deflate decoding (no zlib header) of an InputBuffer, one byte at a time.
 */
class InflaterStream {
	private final InputBuffer input;
	private InflaterInputStream decoder;

	InflaterStream(InputBuffer input) {
		this.input = input;
	}

	void initialize() {
		// nowrap=true: raw deflate data, with no zlib header or checksum.
		decoder = new InflaterInputStream(input, new Inflater(true));
	}

	/** The next decoded byte, or -1 at the end of the compressed data. */
	int read() throws IOException {
		// Valid only after initialize(); before it, decoder is null.
		return decoder.read();
	}
}
