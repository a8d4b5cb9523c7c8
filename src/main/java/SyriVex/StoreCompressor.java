package SyriVex;

import java.io.OutputStream;

/**
 * Leaves the data as it is.
 */
public class StoreCompressor extends Compressor {
	@Override
	public OutputStream open(OutputStream out) {
		// Returns the same stream, so closing the result also closes out.
		return out;
	}
}
