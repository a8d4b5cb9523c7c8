package SyriVex;

import java.io.OutputStream;

/**
 * PPMd (zip method 98), with model order and sub-allocator size. No PPMd coder for zip is
 * available here, so writing refuses with an error.
 */
public class PpmdCompressor extends Compressor {
	private final int maxModelOrder;
	private final int subAllocSize;

	public PpmdCompressor(int maxModelOrder, int subAllocSize) {
		this.maxModelOrder = maxModelOrder;
		this.subAllocSize = subAllocSize;
	}

	@Override
	public OutputStream open(OutputStream out) {
		// Always throws, so no PPMd entry is written. The message names the requested model order
		// and size.
		throw new ApiException(107, "PPMd compression (method 98, model order " + maxModelOrder
				+ ", " + subAllocSize + " MB) is not supported; use deflate or bzip2.");
	}
}
