package SyriVex;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Receives bytes as an archive or a compressor produces them.
 */
public interface ArchiveListener {
	void write(byte[] buffer, int offset, int count) throws IOException;

	/**
	 * A finished compressed chunk: the first length bytes of value.
	 */
	default void writeChunk(byte[] value, int blockSize, int length) {
		try {
			// blockSize is not used; the IOException is wrapped because this method cannot throw
			// it.
			write(value, 0, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
