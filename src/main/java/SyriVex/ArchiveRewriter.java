package SyriVex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Appends to an archive file: the entries already there are copied as they are into a new file,
 * new entries follow, and finish() puts the new file in place of the old.
 */
public class ArchiveRewriter extends ArchiveReader implements ArchiveWriter {
	private final Compressor compressor;
	private StreamingWriter writer;
	private File temp;
	private String newComment;
	private boolean zip64;

	public ArchiveRewriter(String fileName, Compressor compressor, String encoding, Object listener) throws IOException {
		super(fileName, encoding, listener, false);
		this.compressor = compressor;
	}

	/**
	 * Made on first use: the temp file is created and every existing entry is copied into it, so
	 * new entries always follow the old ones.
	 */
	private StreamingWriter writer() throws IOException {
		if (writer == null) {
			temp = tempFile();
			writer = new StreamingWriter(new FileOutputStream(temp), compressor, encoding, null);
			// Takes the zip64 flag collected so far, because setZip64 may be called before any
			// writer exists.
			writer.setZip64(zip64);
			copyEntries(writer, null);
		}
		return writer;
	}

	public void putNextEntry(EntryHeader e) throws IOException { writer().putNextEntry(e); }
	public void write(byte[] data, int offset, int count) throws IOException { writer().write(data, offset, count); }
	public void closeEntry() throws IOException { writer().closeEntry(); }
	/** An empty comment keeps the one the archive has. */
	public void setComment(String comment) { newComment = PlatformUtil.isNullOrEmpty(comment) ? null : comment; }
	public void setStartingOffset(long offset) { }
	public void setWriteCentralDirectory(boolean write) { }

	public void setCompressionLevel(int level) {
		try {
			writer().setCompressionLevel(level);
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	public void setZip64(boolean zip64) {
		// A one-way switch: once any call turns zip64 on, a writer created later gets it even if a
		// later call passes false.
		this.zip64 = this.zip64 || zip64;
		if (writer != null) {
			writer.setZip64(zip64);
		}
	}

	public void finish() throws IOException {
		// Even with no new entries, this copies the existing entries, so finish always rewrites
		// the file.
		StreamingWriter w = writer();
		w.setComment((newComment != null) ? newComment : comment);
		w.finish();
		w.close();
		// Cleared before the move, so a later close() or release() does not try to delete the temp
		// file once it has taken the archive's place.
		writer = null;
		super.release();
		Files.move(temp.toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Drops the new file and leaves the archive as it was. */
	public void abort() throws IOException {
		close();
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
			// Reached only while a rewrite is unfinished, so an abort leaves the original archive
			// untouched.
			temp.delete();
		}
	}

	@Override
	public void release() throws IOException {
		close();
		super.release();
	}
}
