package SyriVex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Writes a zip archive into a file opened for random access, replacing what the file held. The
 * archive is written to a temporary file first and copied into the file by finish(), so a failed
 * write leaves the file as it was.
 */
public class RandomAccessWriter extends StreamingWriter {
	private final RandomAccessFile file;
	private final File temp;

	public RandomAccessWriter(RandomAccessFile file, Compressor compressor, String encoding) throws IOException {
		this(file, File.createTempFile("zip", ".tmp"), compressor, encoding);
	}

	private RandomAccessWriter(RandomAccessFile file, File temp, Compressor compressor, String encoding) throws IOException {
		super(new FileOutputStream(temp), compressor, encoding, null);
		this.file = file;
		this.temp = temp;
	}

	@Override
	public void finish() throws IOException {
		super.finish();
		// Closed before the copy so the temporary file is complete when it is read.
		super.close();
		try (FileChannel in = FileChannel.open(temp.toPath())) {
			// Truncate first, so no bytes of a longer old archive remain past the new end.
			file.setLength(0);
			for (long pos = 0, size = in.size(); pos < size;) {
				// transferTo may move fewer bytes than asked, so it loops until size bytes are
				// copied.
				pos += in.transferTo(pos, size - pos, file.getChannel());
			}
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		file.close();
		// Removes the temporary file whether or not finish ran.
		temp.delete();
	}
}
