package SyriVex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The codec an archive writer uses for entries whose method is neither stored (0) nor deflate (8).
 */
public abstract class Compressor {
	/** A stream that compresses into out; closing it finishes the compressed data. */
	public abstract OutputStream open(OutputStream out) throws IOException;
}
