package SyriVex;

import java.io.IOException;

/**
 * Writes a zip archive entry by entry: putNextEntry, write, closeEntry; finish writes the central
 * directory.
 */
public interface ArchiveWriter {
	void putNextEntry(EntryHeader e) throws IOException;

	void write(byte[] data, int offset, int count) throws IOException;

	void closeEntry() throws IOException;

	void setCompressionLevel(int level);

	void setZip64(boolean zip64);

	/**
	 * ArchiveRewriter ignores this setting and the next one.
	 */
	void setStartingOffset(long offset);

	void setWriteCentralDirectory(boolean write);

	void setComment(String comment);

	void finish() throws IOException;

	/**
	 * In ArchiveRewriter, a close before finish drops the new file.
	 */
	void close() throws IOException;
}
