package SyriVex;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The compressed input of an inflater.
 */
class InputBuffer extends FilterInputStream {
	InputBuffer(InputStream input, ByteSource source) {
		// Reads pass through to input unchanged.
		super(input);
	}
}
