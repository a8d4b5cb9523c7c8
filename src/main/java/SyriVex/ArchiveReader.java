/*
 * Opens a zip archive held in a file or in memory through Commons Compress, and on construction
 * builds an EntryHeader for each entry and reads the archive comment. getEntryStream gives one
 * entry's data by stacking decryption (ZipCrypto or AES), decompression (stored, deflate or bzip2)
 * and a CRC check on the raw bytes. copyEntries and removeEntries rebuild the file by writing
 * entries into a StreamingWriter, either raw or from replacement data. The ZipFile handle is
 * opened lazily and reopened on demand after release.
 */
package SyriVex;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.zip.ExtraFieldUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipShort;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * Reads a zip archive from a file, a stream or bytes: the entry headers and the archive comment
 * on construction, each entry's data (decrypted and decompressed) on request. It also rewrites its
 * file without some entries.
 */
public class ArchiveReader {
	/**
	 * Extra field id of the AES header; its data gives the key strength (byte 4) and the real
	 * compression method (bytes 5 and 6).
	 */
	private static final ZipShort AES_EXTRA = new ZipShort(0x9901);

	int entryCount;
	EntryHeader[] headers = new EntryHeader[0];
	String comment = "";

	protected final String fileName;
	protected final String encoding;
	private final byte[] data;
	private ZipFile zip;
	private ZipArchiveEntry[] raw;
	private byte[] password = new byte[0];
	private boolean usePlatformCompressionApi = true;
	/** New data for entries, written in place of theirs when the entries are copied. */
	final Map<Integer, byte[]> replacements = new HashMap<Integer, byte[]>();

	public ArchiveReader(String fileName, String encoding, Object listener, boolean ignoreVersion) throws IOException {
		this(fileName, null, encoding);
	}

	/**
	 * The whole stream is read into memory, since the ZipFile is then opened over a seekable
	 * in-memory channel.
	 */
	public ArchiveReader(InputStream in, String encoding, Object listener, boolean ignoreVersion) throws IOException {
		this(null, in.readAllBytes(), encoding);
	}

	public ArchiveReader(byte[] data, String encoding, Object listener, boolean ignoreVersion) throws IOException {
		this(null, data, encoding);
	}

	private ArchiveReader(String fileName, byte[] data, String encoding) throws IOException {
		this.fileName = fileName;
		this.data = data;
		this.encoding = (encoding == null) ? "" : encoding;
		openStream();
		List<ZipArchiveEntry> list = Collections.list(zip.getEntries());
		raw = list.toArray(new ZipArchiveEntry[0]);
		entryCount = raw.length;
		headers = new EntryHeader[entryCount];
		for (int i = 0; i < entryCount; i++) {
			headers[i] = toHeader(raw[i]);
		}
		comment = readComment();
	}

	private Charset charset() {
		// An empty encoding means UTF-8 for names and the comment; an unknown name makes
		// Charset.forName throw.
		return encoding.equals("") ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	private static EntryHeader toHeader(ZipArchiveEntry z) {
		EntryHeader h = new EntryHeader(z.getName());
		h.setLastModified(z.getTime());
		h.setSize(z.getSize());
		h.setCompressedSize(z.getCompressedSize());
		h.setCrc(z.getCrc());
		// The low 16 bits of the external attributes carry DOS attributes; 0x10 is added for any
		// directory entry even when those bits lack it.
		h.setAttributes((int) (z.getExternalAttributes() & 0xFFFF) | (z.isDirectory() ? 0x10 : 0));
		h.setPermissions((z.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX) ? z.getUnixMode() : 0);
		h.setComment(z.getComment());
		h.setCompressionMethod(z.getMethod());
		h.setVersionNeeded(z.getVersionRequired());
		h.setEncrypted(z.getGeneralPurposeBit().usesEncryption());
		// Bit 0, the encryption flag, is cleared from the kept flags; setEncrypted records
		// encryption instead.
		h.flags = z.getRawFlag() & ~0x1;
		h.rawName = z.getRawName();
		ZipExtraField aes = z.getExtraField(AES_EXTRA);
		if (aes != null) {
			h.setEncryptionAlgorithm(aes.getCentralDirectoryData()[4]);
		}
		List<ZipExtraField> kept = new ArrayList<ZipExtraField>();
		// Extra fields other than id 1 (Zip64 sizes) are merged into one local-data byte array.
		for (ZipExtraField f : z.getExtraFields(true)) {
			if (f.getHeaderId().getValue() != 1) {
				kept.add(f);
			}
		}
		h.setExtra(ExtraFieldUtils.mergeLocalFileDataData(kept.toArray(new ZipExtraField[0])));
		return h;
	}

	/** The archive comment from the end of central directory record. */
	private String readComment() throws IOException {
		byte[] tail;
		if (data != null) {
			// The end record is 22 bytes plus a comment of at most 65535 bytes (its length is
			// 16-bit), so the last 65557 bytes hold it when present.
			tail = Arrays.copyOfRange(data, Math.max(0, data.length - 65557), data.length);
		} else {
			try (RandomAccessFile f = new RandomAccessFile(fileName, "r")) {
				tail = new byte[(int) Math.min(f.length(), 65557)];
				f.seek(f.length() - tail.length);
				f.readFully(tail);
			}
		}
		// Scans back from the last place a 22-byte record fits and takes the first signature whose
		// comment lies inside the tail. Example: a 1000-byte archive with no comment finds the
		// signature at i = 978, reads n = 0 and returns the empty string.
		for (int i = tail.length - 22; i >= 0; i--) {
			if ((tail[i] == 0x50) && (tail[i + 1] == 0x4b) && (tail[i + 2] == 5) && (tail[i + 3] == 6)) {
				int n = (tail[i + 20] & 0xFF) | ((tail[i + 21] & 0xFF) << 8);
				if (i + 22 + n <= tail.length) {
					return new String(tail, i + 22, n, charset());
				}
			}
		}
		return "";
	}

	public EntryHeader getEntry(int index) {
		return headers[index];
	}

	public boolean isOpen() {
		return zip != null;
	}

	public void openStream() throws IOException {
		// An open handle is reused; in-memory data goes through a seekable channel, a file by
		// name.
		if (zip == null) {
			zip = (data != null)
					? ZipFile.builder().setCharset(charset()).setSeekableByteChannel(new SeekableInMemoryByteChannel(data)).get()
					: ZipFile.builder().setCharset(charset()).setFile(new File(fileName)).get();
		}
	}

	public void closeStream() throws IOException {
		if (zip != null) {
			zip.close();
			zip = null;
		}
	}

	public void release() throws IOException {
		closeStream();
	}

	public void setPassword(byte[] password) {
		this.password = (password == null) ? new byte[0] : password;
	}

	public void setUsePlatformCompressionApi(boolean use) {
		usePlatformCompressionApi = use;
	}

	/**
	 * The entry's data, read as it is asked for; ApiException 105 when the entry is encrypted and
	 * the password is missing or wrong (also when the CRC at the end of the data shows a wrong
	 * ZipCrypto password), 104 when the data does not match its CRC or authentication code.
	 */
	public InputStream getEntryStream(int index) throws IOException {
		EntryHeader h = headers[index];
		openStream();
		InputStream s = new BufferedInputStream(zip.getRawInputStream(raw[index]));
		int method = h.getCompressionMethod();
		boolean aes = h.isEncrypted() && h.hasEncryptionAlgorithm();
		// Decryption comes before decompression because the encrypted bytes are the compressed
		// data.
		if (h.isEncrypted()) {
			if (password.length == 0) {
				throw new ApiException(105, "A password is required to read " + h.getName() + ".");
			}
			if (aes) {
				byte[] x = raw[index].getExtraField(AES_EXTRA).getCentralDirectoryData();
				// For AES entries the method actually used comes from bytes 5 and 6
				// (little-endian) of the AES field, replacing the header's.
				method = (x[5] & 0xFF) | ((x[6] & 0xFF) << 8);
				s = decryptAes(h, s);
			} else {
				s = decryptZipCrypto(h, s);
			}
		}
		// Methods: 0 stored (passed through), 8 raw deflate, 12 bzip2; any other gives
		// ApiException 107.
		switch (method) {
		case 0:
			break;
		case 8:
			if (usePlatformCompressionApi) {
				// nowrap is true because zip entries hold deflate data with no zlib header or
				// checksum.
				s = new InflaterInputStream(s, new Inflater(true));
				break;
			}
			InflaterStreamReader r = new InflaterStreamReader();
			r.setInput(s);
			s = r;
			break;
		case 12:
			s = new BZip2CompressorInputStream(s);
			break;
		default:
			throw new ApiException(107, "Unsupported compression method " + method + " in " + h.getName() + ".");
		}
		// AE-2 entries store CRC 0: their authentication code is checked instead.
		return (aes && (h.getCrc() == 0)) ? s : new CheckedInputStream(s, new CRC32()) {
			@Override
			public int read() throws IOException {
				return checkAtEnd(super.read());
			}

			@Override
			public int read(byte[] b, int offset, int count) throws IOException {
				return checkAtEnd(super.read(b, offset, count));
			}

			private int checkAtEnd(int n) {
				// The CRC is compared only once the stream reports its end, so a reader that stops
				// early gets no check; for encrypted entries a mismatch is reported as a wrong
				// password.
				if ((n == -1) && (getChecksum().getValue() != h.getCrc())) {
					throw h.isEncrypted() ? new ApiException(105, "Invalid password for " + h.getName() + ".")
							: new ApiException(104, "CRC mismatch in " + h.getName() + ".");
				}
				return n;
			}
		};
	}

	private InputStream decryptZipCrypto(EntryHeader h, InputStream in) throws IOException {
		StreamingWriter.EntryCipher c = new StreamingWriter.EntryCipher(StreamingWriter.zipCryptoKeys(password), null, 0, false);
		// The 12-byte ZipCrypto header is decrypted first; its last byte must equal the CRC's top
		// byte, or with flag bit 3 set, bits 8 to 15 of the DOS time. A header shorter than 12
		// bytes is rejected too.
		byte[] head = in.readNBytes(12);
		c.apply(head, 0, head.length);
		long check = ((h.flags & 8) != 0) ? (StreamingWriter.dosTime(h.getLastModified()) >>> 8) : (h.getCrc() >>> 24);
		if ((head.length < 12) || (head[11] != (byte) check)) {
			throw new ApiException(105, "Invalid password for " + h.getName() + ".");
		}
		// Only the data after the header is encrypted content, so 12 is subtracted from the
		// compressed size.
		return new DecryptingStream(in, c, h.getCompressedSize() - 12, h);
	}

	private InputStream decryptAes(EntryHeader h, InputStream in) throws IOException {
		// Strength 1, 2 or 3 gives key lengths of 16, 24 or 32 bytes; the salt is half the key,
		// followed by 2 verifier bytes. Example: strength 3 gives keyLength 32 and head 16 + 2 =
		// 18.
		int keyLength = 8 + 8 * h.getEncryptionAlgorithm();
		int head = keyLength / 2 + 2;
		// The data must hold at least the salt, the verifier and the 10-byte authentication code.
		if (h.getCompressedSize() < head + 10) {
			throw new ApiException(104, "Truncated AES data in " + h.getName() + ".");
		}
		byte[] d = in.readNBytes(head);
		byte[] keys = StreamingWriter.aesKeys(password, Arrays.copyOf(d, head - 2), keyLength);
		// aesKeys returns the derived keys followed by two verifier bytes at index 2 * keyLength,
		// which must match the stored ones.
		if ((keys[2 * keyLength] != d[head - 2]) || (keys[2 * keyLength + 1] != d[head - 1])) {
			throw new ApiException(105, "Invalid password for " + h.getName() + ".");
		}
		// The length passed on excludes the head and the trailing 10-byte authentication code,
		// which DecryptingStream reads afterwards.
		return new DecryptingStream(in, new StreamingWriter.EntryCipher(null, keys, keyLength, false),
				h.getCompressedSize() - head - 10, h);
	}

	/** Decrypts the next left bytes; an AES authentication code after them is checked at their end. */
	private static class DecryptingStream extends FilterInputStream {
		private final StreamingWriter.EntryCipher cipher;
		private final EntryHeader h;
		/**
		 * Encrypted bytes still to read; 0 means the data is done but its end is not yet handled,
		 * and -1 means end-of-data was already returned.
		 */
		private long left;

		DecryptingStream(InputStream in, StreamingWriter.EntryCipher cipher, long left, EntryHeader h) {
			super(in);
			this.cipher = cipher;
			this.left = left;
			this.h = h;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
		}

		@Override
		public int read(byte[] b, int offset, int count) throws IOException {
			if (left <= 0) {
				// The AES code is checked once, at the first end; setting left to -1 makes later
				// reads return -1 without reading the code again.
				if ((left == 0) && (cipher.trailer > 0) && !Arrays.equals(cipher.mac(), in.readNBytes(10))) {
					throw new ApiException(104, "Authentication code mismatch in " + h.getName() + ".");
				}
				left = -1;
				return -1;
			}
			// Reads never go past the data's end, so the authentication code is never fed to the
			// cipher.
			int n = in.read(b, offset, (int) Math.min(count, left));
			if (n > 0) {
				cipher.apply(b, offset, n);
				left -= n;
			}
			return n;
		}
	}

	/** Copies the entries not marked in skip (all when skip is null) as they are. */
	void copyEntries(StreamingWriter w, boolean[] skip) throws IOException {
		for (int i = 0; i < entryCount; i++) {
			byte[] d = replacements.get(i);
			// A skipped entry is left out even when it has replacement data.
			if ((skip != null) && (i < skip.length) && skip[i]) {
				continue;
			} else if (d != null) {
				// Replacement data is written as a new entry that keeps only the name and
				// modification time of the old header.
				EntryHeader h = new EntryHeader(headers[i].getName());
				h.setLastModified(headers[i].getLastModified());
				w.putNextEntry(h);
				w.write(d, 0, d.length);
				w.closeEntry();
			} else {
				// Other entries are copied as stored, still compressed and encrypted, with their
				// header.
				try (InputStream in = zip.getRawInputStream(raw[i])) {
					w.putRawEntry(headers[i], in);
				}
			}
		}
	}

	File tempFile() throws IOException {
		return File.createTempFile("zip", ".tmp", new File(fileName).getAbsoluteFile().getParentFile());
	}

	/** Rewrites the archive file without the entries marked true in remove. */
	public void removeEntries(boolean[] remove, ZipArchive owner) throws IOException {
		File temp = tempFile();
		StreamingWriter w = null;
		try {
			w = new StreamingWriter(new FileOutputStream(temp), null, encoding, null);
			w.setComment(comment);
			copyEntries(w, remove);
			// The writer is finished and closed, and the reader's handle released, before the move
			// replaces the archive.
			w.finish();
			w.close();
			release();
			Files.move(temp.toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			if (w != null) {
				w.close();
			}
			// After a successful move the temporary file no longer exists; on failure this removes
			// the partial copy.
			temp.delete();
		}
	}

	/** As removeEntries; on failure the owner's entry list is put back from the backup copy. */
	public void removeEntriesWithBackup(boolean[] remove, Vector backup, ZipArchive owner) throws IOException {
		try {
			removeEntries(remove, owner);
		} catch (IOException e) {
			owner.getEntries().clear();
			owner.getEntries().addAll(backup);
			throw e;
		}
	}
}
