/*
 * Reads, creates, appends to and deletes from zip archives, keeping the inherited entries list in
 * step with either an ArchiveReader (reading) or an ArchiveWriter (writing). open picks a source
 * in a fixed order: input stream, then bytes from readFromBytes, then the file in archiveName. It
 * fills the list through loadEntries. save picks a writer for the target (output stream, file,
 * in-memory buffer or random-access file), then passes each selected entry through compressEntry
 * and writeEntry. append, deleteFiles and deleteFilesWithBackup rewrite the existing file through
 * ArchiveRewriter and then call open again, so the list matches the new file; operation is 1 while
 * reading or preparing, 2 while writing, and 0 afterwards.
 */
package SyriVex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ZipArchive extends ArchiveBase implements ArchiveListener {

	/**
	 * Replaced by open and append; the previous reader is released before a new one is assigned,
	 * and its headers stay aligned by index with entries after loadEntries.
	 */
	protected ArchiveReader archiveReader;
	/**
	 * Set by readFromBytes, or by save when there is neither a file name nor an output stream;
	 * cleared by setName. open uses it only when no input stream is set and it is non-empty.
	 */
	private byte[] inMemoryData = null;

	/**
	 * Written into the archive by save and append, and refilled from the reader's comment by
	 * loadEntries.
	 */
	protected String archiveComment = "";
	boolean markAsText = false;
	boolean enableStreamingEncryption = false;

	/**
	 * Archive-wide flag copied to every entry by its setter; writeEntry uses it instead of the
	 * entry's own flag whenever the archive password is non-empty.
	 */
	boolean aesGenerateUniqueKeys = false;
	private boolean ignoreVersion = false;
	private boolean useFileModifiedByte = false;
	private boolean inheritPermissions = false;
	private String password = "";
	private int splitSize = 0;
	private long startingOffset = 0;
	/**
	 * Values 0, 1 and 2 choose the compressor in createCompressor and the header method number in
	 * writeEntry (8, 98 and 12); any other value gets StoreCompressor, and writeEntry leaves the
	 * header method untouched.
	 */
	private int compressionMethod = 0;
	/**
	 * Together with maximumModelOrder, passed to PpmdCompressor when compressionMethod is 1.
	 */
	private int subAllocSize = 64;
	private int maximumModelOrder = 16;
	/**
	 * Passed to BzipCompressor when compressionMethod is 2.
	 */
	private int blockSize = 9;

	/**
	 * idleState and streamingState are the two values that state takes; streamingState keeps
	 * archiveWriter open between save calls.
	 */
	private static int idleState = 0;
	private static int streamingState = 1;

	/**
	 * When false, save leaves the writer open so a later save can add more entries before the
	 * archive is finished.
	 */
	private boolean closeArchiveAfterCompress = true;
	private int state = idleState;
	private boolean forceZip64Format = false;
	private boolean useIbm437Encoding = false;
	/**
	 * Set by loadEntries and cleared by reset; verifyPassword opens the archive first when it is
	 * false, and deleteFilesWithBackup refuses to run until it is true.
	 */
	private boolean scanned = false;
	private boolean enableDeleteFileEvents = false;
	/**
	 * Handed to each new reader in open; reset restores the platform default.
	 */
	private boolean usePlatformCompressionApi = defaultPlatformCompressionApi();
	/**
	 * Lives across save calls only while state is streamingState; otherwise it is closed and set
	 * to null at the end of save.
	 */
	ArchiveWriter archiveWriter = null;
	/**
	 * Buffer used only when save writes to memory; after finish its bytes move into inMemoryData
	 * and the buffer is dropped.
	 */
	private ByteArrayOutputStream memoryOutput = null;

	/**
	 * Listener callback from writers that were given this object; it reports the chunk and its
	 * count as progress, together with the running bytesProcessed total, and does not pass the
	 * offset on.
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) {
		fireProgress(buffer, count, archiveName, bytesProcessed);
	}

	public void setStartingOffset(long newStartingOffset) throws ApiException {
		startingOffset = newStartingOffset;
	}

	public long getStartingOffset() {
		return startingOffset;
	}

	public boolean getInheritPermissions() {
		return inheritPermissions;
	}

	public void setInheritPermissions(boolean newInheritPermissions) {
		inheritPermissions = newInheritPermissions;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String newPassword) throws ApiException {
		// A null password is stored as the empty string, which every other check here treats as
		// "no archive password".
		password = (newPassword == null) ? "" : newPassword;

		// Propagate the password to the entries that are already set up.
		for (int i = 0; i < entries.size(); i++) {
			((ZipEntryRecord) entries.get(i)).setPassword(password);
		}
	}

	public boolean getEnableDeleteFileEvents() {
		return enableDeleteFileEvents;
	}

	public boolean isCloseArchiveAfterCompress() {
		return closeArchiveAfterCompress;
	}

	public void setCloseArchiveAfterCompress(
			boolean closeArchiveAfterCompress) {
		this.closeArchiveAfterCompress = closeArchiveAfterCompress;
	}

	public int getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public int getSubAllocSize() {
		return subAllocSize;
	}

	public void setSubAllocSize(int subAllocSize) {
		this.subAllocSize = subAllocSize;
	}

	public int getMaximumModelOrder() {
		return maximumModelOrder;
	}

	public void setMaximumModelOrder(int maximumModelOrder) {
		this.maximumModelOrder = maximumModelOrder;
	}

	public int getSplitSize() {
		return splitSize;
	}

	public void setSplitSize(int splitSize) {
		this.splitSize = splitSize;
	}

	public String getArchiveComment() {
		return archiveComment;
	}

	/**
	 * A null comment is stored as the empty string, so save and append never write a null comment.
	 */
	public void setArchiveComment(String newComment) throws ApiException {
		if (newComment == null) {
			newComment = "";
		}

		archiveComment = newComment;
	}

	@Override
	public Vector getEntries() {
		return entries;
	}

	@Override
	protected void addEntry() {
		// loadEntries relies on this to append exactly one record per header, keeping list index
		// and header index equal.
		entries.add(new FileEntryOptions());
	}

	/**
	 * Turns a password into bytes for the reader: an empty password gives a zero-length array,
	 * otherwise the configured encoding is used when set and the default conversion when it is
	 * not.
	 */
	private byte[] encodePassword(String password) throws ApiException {
		byte[] b = null;
		if (password.equals("")) {
			b = new byte[0];
		} else if (encoding.equals("")) {
			b = StringUtils.toBytes(password);

		} else {
			b = StringUtils.toBytes(password, encoding);

		}
		return b;
	}

	public void setMarkAsText(boolean newMarkAsText) {
		markAsText = newMarkAsText;
	}

	public boolean getMarkAsText() {
		return markAsText;
	}

	public void setEnableStreamingEncryption(boolean newEnableStreamingEncryption) {
		enableStreamingEncryption = newEnableStreamingEncryption;
	}

	public boolean getEnableStreamingEncryption() {
		return enableStreamingEncryption;
	}

	public void setAesGenerateUniqueKeys(boolean newAesGenerateUniqueKeys) {
		// The new value is also pushed to every entry already in the list, so entries added
		// earlier follow the archive-wide setting.
		aesGenerateUniqueKeys = newAesGenerateUniqueKeys;

		for (int i = 0; (i < entries.size()); i++) {
			((ZipEntryRecord) entries.get(i)).setAesGenerateUniqueKeys(newAesGenerateUniqueKeys);
		}
	}

	public boolean getAesGenerateUniqueKeys() {
		return aesGenerateUniqueKeys;
	}

	@Override
	public void setName(String newName) throws ApiException {
		super.setName(newName);
		// Dropping the in-memory bytes makes the next open read the named file instead of data
		// loaded earlier.
		inMemoryData = null;
	}

	public void readFromBytes(byte[] inData) throws ApiException {
		// Busy check comes first so an archive that is still being read or written is not closed
		// underneath the running operation.
		if (isBusy()) {
			fail(125, "Component is busy.");
		}

		try {
			// The current reader is closed and the list cleared before the array is kept;
			// archiveName is blanked so that open falls through to these bytes when no input
			// stream is set.
			closeArchive();

			clearArchive();
			inMemoryData = inData;
			archiveName = "";
		} catch (IOException e) {
			handleIoException(e);
		}
	}

	public byte[] getInMemoryData() {
		// Callers always get an array, never null: the shared empty array stands in until bytes
		// have been loaded or saved.
		if (inMemoryData == null) {
			return emptyBytes;
		}
		return inMemoryData;
	}

	@Override
	protected String getOrSetProperty(ArgumentReader argument)
			throws ApiException {
		// Properties are matched by name in order, and the first match wins; a get returns the
		// value as text, while a set returns the empty string. Names with a "Files." prefix act on
		// the entry at the argument's index.
		String result = "";
		if (argument.isNamed("StartingOffset")) {
			if (argument.isGet()) {
				result = getStartingOffset() + "";
			} else {
				setStartingOffset(argument.getLong());
			}
		} else if (argument.isNamed("markastext")) {
			if (argument.isGet()) {
				result = getMarkAsText() + "";
			} else {
				setMarkAsText(argument.getBoolean());
			}
		} else if (argument.isNamed("writetoprogressevent")) {
			if (argument.isGet()) {
				result = getWriteProgressEvent() + "";
			} else {
				setWriteProgressEvent(argument.getBoolean());
			}
		} else if (argument.isNamed("enablestreamingencryption")) {
			if (argument.isGet()) {
				result = getEnableStreamingEncryption() + "";
			} else {
				setEnableStreamingEncryption(argument.getBoolean());
			}
		} else if (argument.isNamed("aesgenerateuniquekeys")) {
			if (argument.isGet()) {
				result = getAesGenerateUniqueKeys() + "";
			} else {
				setAesGenerateUniqueKeys(argument.getBoolean());
			}
		} else if (argument.isNamed("ignoreversion")) {
			if (argument.isGet()) {
				result = ignoreVersion + "";
			} else {
				ignoreVersion = argument.getBoolean();
			}
		} else if (argument.isNamed("Files.CompressionLevel")) {
			if (argument.isGet() && argument.getIndex() < entries.size()) {
				result = ((FileEntryOptions) entries
						.get(argument.getIndex())).getCompressionLevel()
						+ "";
			} else {
				((FileEntryOptions) entries.get(argument.getIndex()))
						.setCompressionLevel(argument.getInt());
			}
		} else if (argument.isNamed("Files.Salt")) {
			if (argument.isGet() && argument.getIndex() < entries.size()) {

				// The salt is shown as at most 8 bytes in hex, so 8 bytes become 16 hex
				// characters.
				result = StringUtils.toHex(StringUtils.truncateBytes(8, ((FileEntryOptions) entries
						.get(argument.getIndex())).getSalt()));

			} else {
				// The hex text is parsed and padded to 8 bytes before storing, so a shorter value
				// such as "0A0B" still yields an 8-byte salt.
				byte[] salt = StringUtils.padBytes(8, StringUtils.hexToBytes(argument.getString()));
				((FileEntryOptions) entries.get(argument.getIndex())).setSalt(salt);
			}
		} else if (argument.isNamed("UseFileModifiedByte")) {
			if (argument.isGet()) {
				result = useFileModifiedByte + "";
			} else {
				useFileModifiedByte = argument.getBoolean();
			}
		} else if (argument.isNamed("InheritPermissions")) {
			if (argument.isGet()) {
				result = inheritPermissions + "";
			} else {
				inheritPermissions = argument.getBoolean();
			}
		} else if (argument.isNamed("CompressionMethod")) {
			if (argument.isGet()) {
				result = getCompressionMethod() + "";
			} else {
				setCompressionMethod(argument.getInt());
			}
		} else if (argument.isNamed("SubAllocSize")) {
			if (argument.isGet()) {
				result = getSubAllocSize() + "";
			} else {
				setSubAllocSize(argument.getInt());
			}
		} else if (argument.isNamed("MaximumModelOrder")) {
			if (argument.isGet()) {
				result = getMaximumModelOrder() + "";
			} else {
				setMaximumModelOrder(argument.getInt());
			}
		} else if (argument.isNamed("BlockSize")) {
			if (argument.isGet()) {
				result = blockSize + "";
			} else {
				blockSize = argument.getInt();
			}
		} else if (argument.isNamed("CloseArchiveAfterCompress")) {
			if (argument.isGet()) {
				result = isCloseArchiveAfterCompress() + "";
			} else {
				setCloseArchiveAfterCompress(argument.getBoolean());
			}
		} else if (argument.isNamed("Files.FileHash")) {
			// Read-only: the hash that writeEntry computed while writing the entry, and a set is
			// ignored.
			if (argument.isGet() && argument.getIndex() < entries.size()) {
				result = ((FileEntryOptions) entries
						.get(argument.getIndex())).getFileHash();
			}
		} else if (argument.isNamed("forceZip64Format")) {
			if (argument.isGet()) {
				result = forceZip64Format + "";
			} else {
				forceZip64Format = argument.getBoolean();
			}
		} else if (argument.isNamed("usePlatformCompressionApi")) {
			if (argument.isGet()) {
				result = usePlatformCompressionApi + "";
			} else {
				usePlatformCompressionApi = argument.getBoolean();
			}
		} else if (argument.isNamed("EnableDeleteFileEvents")) {
			if (argument.isGet()) {
				result = enableDeleteFileEvents + "";
			} else {
				enableDeleteFileEvents = argument.getBoolean();
			}
		} else if (argument.isNamed("VerifyPassword")) {
			if (argument.isGet()) {
				// A negative index makes verifyPassword test every encrypted entry; a non-negative
				// one tests only that entry.
				int entryIndex = argument.getIndex();
				result = verifyPassword(entryIndex) + "";
			}
		} else if (argument.isNamed("UseIBM437AsDefaultEncoding")) {
			if (argument.isGet()) {
				result = useIbm437Encoding + "";
			} else {
				useIbm437Encoding = argument.getBoolean();
			}
		} else {
			// Names not handled here go to the base class, which produces the result for them.
			result = super.getOrSetProperty(argument);
		}

		return result;
	}

	public ZipArchive(Object listener, Object parent) {
		super(parent);

		// The listener is kept only when it implements StatusListener; requestPassword depends on
		// this type before it calls back.
		if (listener instanceof StatusListener) {
			statusListener = listener;
		}

	}

	/**
	 * Computes the CRC-32 of an entry's source without consuming it. With no stream, it reads the
	 * file at currentPath. With a markable stream, it marks with a limit of available() plus one,
	 * reads to the end, and resets. Otherwise it counts the bytes it reads and skips back by minus
	 * that count, and throws error 106 unless the skip's magnitude equals the count; for example,
	 * 5000 bytes read need skip(-5000) to return plus or minus 5000. writeEntry reads the same
	 * stream again afterwards, so it must be back at its start.
	 */
	private long computeChecksum(String currentPath, InputStream stream)
			throws IOException {

		if (stream == null) {

			FileInputStream is = new FileInputStream(currentPath);

			byte[] buffer = new byte[bufferSize];
			int count = 0;
			Crc32Checksum chksum = new Crc32Checksum();
			while ((count = is.read(buffer, 0, bufferSize)) != -1) {
				chksum.update(buffer, 0, count);
			}
			is.close();
			return chksum.getValue();
		}

		else {

			if (stream.markSupported()) {
				stream.mark(stream.available() + 1);
				byte[] buffer = new byte[bufferSize];
				int count = 0;
				Crc32Checksum chksum = new Crc32Checksum();
				while ((count = stream.read(buffer, 0, bufferSize)) != -1) {
					chksum.update(buffer, 0, count);
				}
				stream.reset();
				return chksum.getValue();

			} else { // the stream cannot be marked, so count the bytes read

				long numberOfSkippedBytes = 0;
				byte[] buffer = new byte[bufferSize];
				int count = 0;
				Crc32Checksum chksum = new Crc32Checksum();

				while ((count = stream.read(buffer, 0, bufferSize)) != -1) {
					numberOfSkippedBytes += count;
					chksum.update(buffer, 0, count);
				}
				// Seek the stream back to its original position
				if (Math.abs(stream.skip(-numberOfSkippedBytes)) != numberOfSkippedBytes)
				{
					throw new ApiException(106,
							"The input stream does not support seeking. Please use a stream that supports seeking.");
				}

				return chksum.getValue();

			}

		}

	}

	public EntryHeader writeEntry(String filenameInArchive,
			String sourcePath, int commonAttributes, String entryComment,
			InputStream stream, long lastModifiedTime, ArchiveWriter w,
			int encryptionAlgorithm, String thisEntryPassword, boolean entryUniqueKeys,
			int compressionLevel, boolean hasSource, byte[] fileSalt)
			throws IOException, ApiException {

		EntryHeader e = null;

		// Progress is fired per chunk inside the copy loop only for these two writer types.
		boolean reportWritingProgress = w instanceof RandomAccessWriter
				|| w instanceof ArchiveRewriter;

		e = new EntryHeader(filenameInArchive);

		// A file source supplies its own modification time; for a stream or a source-less entry,
		// the caller's time is used.
		if ((stream == null) && hasSource) {
			e.setLastModified(new File(sourcePath).lastModified());
		} else {
			e.setLastModified(lastModifiedTime);
		}

		e.setAttributes(commonAttributes);

		e.setComment(entryComment);

		e.setMarkAsText(getMarkAsText());

		// Directories (attribute bit 0x10) and paths that isLocalDirectory accepts are written as empty
		// stored entries that need version 1.0.
		if (isLocalDirectory(sourcePath)
				|| ((commonAttributes & 0x10) == 0x10)) {
			e.setCompressionMethod(0);
			e.setVersionNeeded(10);
			e.setCompressedSize(0L);
			e.setSize(0L);

			w.putNextEntry(e);

		} else {
			// A negative level means "not set" and is replaced by the default level.
			if (compressionLevel < 0) {
				compressionLevel = defaultCompressionLevel;
			}

			e.setCompressionLevel(compressionLevel);
			// Level 0 stores the data uncompressed and needs version 1.0, whatever
			// compressionMethod says.
			if (compressionLevel == 0) {
				e.setCompressionMethod(0);
				e.setVersionNeeded(10);
			} else {

				switch (compressionMethod) {
				case 0:
					e.setCompressionMethod(8);
					w.setCompressionLevel(compressionLevel);
					break;
				case 1:
					e.setCompressionMethod(98);
					break;
				case 2:
					e.setCompressionMethod(12);
					break;
				}
			}

			// Encryption applies when the archive or the entry has a password. The archive's
			// password and unique-keys flag take precedence: archive "" with entry "x" gives "x"
			// and the entry's flag, while archive "a" gives "a" and the archive's flag.
			if (!((password.equals("")) && (thisEntryPassword.equals("")))) {
				e.setEncoding(encoding);
				e.setPassword(password.equals("") ? thisEntryPassword : password);
				e.setEncrypted(true);
				e.setAesGenerateUniqueKeys(password.equals("") ? entryUniqueKeys : this.aesGenerateUniqueKeys);
				e.setSalt(fileSalt);

				// The entry's own algorithm is used only when the archive password is empty. For
				// algorithm 0 the CRC is put in the header before any data is written, by
				// computeChecksum, unless useFileModifiedByte is set; any other value is recorded
				// as the encryption algorithm.
				int algorithm = password.equals("") ? encryptionAlgorithm : splitSize;
				if (algorithm == 0) {
					if (!useFileModifiedByte) {
						e.setCrc(
								computeChecksum(sourcePath, stream));
					} else {
						e.setUseFileModifiedByte(true);
					}
				} else {
					e.setEncryptionAlgorithm(algorithm);
				}
			}

			// A stream whose available() reaches Integer.MAX_VALUE switches both the header and
			// the writer to zip64. A file source larger than 4,200,000,000 bytes switches only the
			// header; a 5,000,000,000-byte file, for example, gets zip64 on its entry.
			if ((stream != null) && (stream.available() >= Integer.MAX_VALUE)) {
				e.setZip64(true);
				w.setZip64(true);
			} else if ((new File(sourcePath)).length()  > 4200000000L){ //If size is more than 4.2 GB	
				e.setZip64(true);
			}

			if (forceZip64Format) {
				e.setZip64(true);
			}

			w.putNextEntry(e);

			// A file source is opened only now, after the header has been written; the finally
			// block below closes it, and closes a caller's stream as well.
			if ((stream == null) && hasSource) {
				stream = new FileInputStream(sourcePath);
			}
			if (stream != null) {
				HashCalculator hc = null;
				// Hashing is optional; an algorithm name that CryptoRegistry does not know fails
				// with error 300 before any data is copied.
				if (!PlatformUtil.isNullOrEmpty(getHashAlgorithm())) {
					try {
						hc = CryptoRegistry
								.createHash(getHashAlgorithm());
					} catch (CryptoException e2) {
						throw new ApiException(300,
								"Not supported hash algorithm:"
										+ getHashAlgorithm());
					}

				}

				byte[] buffer = new byte[bufferSize];
				int count = 0;
				try {
					byte[] res = new byte[bufferSize]; // output buffer for the hash transform
					// Each chunk is counted into bytesProcessed, fed to the hash if there is one,
					// and then written. The loop stops at end of stream or as soon as cancelled is
					// set, which leaves the entry partly written.
					while (((count = stream.read(buffer, 0, bufferSize)) != -1)
							&& !cancelled) {
						bytesProcessed += count;
						// random-access writers report progress here
						if (reportWritingProgress) {
							fireProgress(null,
									0, archiveName, bytesProcessed);

						}

						if ((count > 0) && (hc != null)) {
							try {
								hc.transformBlock(buffer, 0, count, res, 0);
							} catch (CryptoException e1) {
								throw new ApiException(
										301,
										"Error computing hash:"
												+ ApiException.describe(e1));
							}
						}

						w.write(buffer, 0, count);
						reportProgress(0);
					}

					if (hc != null) {
						// final transform

						try {
							// The final transform with no further input completes the hash, and
							// the result is stored on the header for compressEntry to copy back.
							hc.transformFinalBlock(emptyBytes, 0, 0);
						} catch (CryptoException e2) {
							throw new ApiException(
									301, "Error computing hash:"
											+ ApiException.describe(e2));
						}
						e.setFileHash(hc.getHash());
					}
				} finally {
					stream.close();
				}

			}
			// On cancellation null is returned without closing the entry; callers check cancelled
			// before they use the result.
			if (cancelled) {
				return null;
			}

			w.closeEntry();

		}

		return e;
	}

	/**
	 * Writes one list entry through writeEntry and copies the results back into the record.
	 * requestSkip gives the starting skip decision, and fireBeforeCompress can still change it.
	 * The status listener may supply a different password through requestPassword.
	 */
	protected void compressEntry(int index, ArchiveWriter w)
			throws IOException, ApiException {
		boolean[] skip = new boolean[1];
		skip[0] = requestSkip(
				((ZipEntryRecord) entries.elementAt(index))
						.getSourcePath(), index);

		fireBeforeCompress(index, skip);

		if (skip[0]) {
			return;
		}

		// For a directory source without a stream, the attributes are read from the directory
		// itself before writeEntry, so its directory bit reaches the header.
		if ((((ZipEntryRecord) entries.elementAt(index)).getInputStream() == null)
				&& isLocalDirectory(((ZipEntryRecord) entries.elementAt(index))
						.getSourcePath())) {
			// For a path that isLocalDirectory accepts, the value of getFileAttributes is stored as the
			// entry's attributes and then used as the attributes passed to writeEntry.
			int fileAttributes = getFileAttributes(new File(
					((ZipEntryRecord) entries.elementAt(index))
							.getSourcePath()), true);
			((ZipEntryRecord) entries.elementAt(index))
					.setAttributes(fileAttributes);
		}

		int attributes = ((ZipEntryRecord) entries.elementAt(index))
				.getAttributes();
		String entryPassword = ((ZipEntryRecord) entries.elementAt(index))
				.getPassword();
		if (entryPassword == null) {
			entryPassword = "";
		}

		String[] entryPassArray = new String[1];
		entryPassArray[0] = entryPassword;
		// The listener may replace the password through the one-element array, and the replaced
		// value is then used for this entry only.
		requestPassword(index, entryPassArray);

		if (!entryPassword.equals(entryPassArray[0])) {
			entryPassword = entryPassArray[0];
		}

		EntryHeader e = writeEntry(
				((ZipEntryRecord) entries.elementAt(index)).getEntryName(),
				((ZipEntryRecord) entries.elementAt(index)).getSourcePath(), attributes,
				((ZipEntryRecord) entries.elementAt(index)).getComment(),
				((ZipEntryRecord) entries.elementAt(index)).getInputStream(),
				((ZipEntryRecord) entries.elementAt(index)).getLastModified(), w,
				((ZipEntryRecord) entries.elementAt(index)).getEncryptionAlgorithm(),
				entryPassword,
				((ZipEntryRecord) entries.get(index)).isAesGenerateUniqueKeys(),
				((ZipEntryRecord) entries.get(index)).getCompressionLevel(),
				((ZipEntryRecord) entries.get(index)).hasSource(),
				((ZipEntryRecord) entries.get(index)).getSalt());

		// writeEntry returns null on cancellation, so CRC, sizes, hash and the in-archive flag are
		// copied only for an entry that was written in full.
		if (!cancelled) {
			((ZipEntryRecord) entries.get(index)).setCrc(e.getCrc());
			((ZipEntryRecord) entries.elementAt(index)).setCompressedSize(e.getCompressedSize());
			((ZipEntryRecord) entries.elementAt(index)).setSize(e.getSize());
			((ZipEntryRecord) entries.elementAt(index)).setInArchive(true);
			((ZipEntryRecord) entries.elementAt(index)).setFileHash(e.getFileHash());
			this.notifyEntryUpdated(index);
		}
	}

	public boolean hasEntry(String name) {
		// Names are compared with String.equals, so the match is exact and case-sensitive; the
		// first hit ends the scan.
		for (int i = 0; i < entries.size(); i++) {
			if (((ZipEntryRecord) entries.elementAt(i)).getEntryName()
					.equals(name)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Adds the listed entries to an existing archive file without rebuilding it from scratch. A
	 * separate ZipArchive loads the current contents to find name clashes. A first pass decides
	 * which entries to write, an optional rewrite removes entries being overwritten, and a second
	 * pass writes through ArchiveRewriter. open then reloads the list, unless the operation was
	 * cancelled.
	 */
	public void append() throws ApiException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		if ((inMemoryData != null) && (inMemoryData.length != 0)) {
			fail(121,
					"Append not supported for in-memory archives.");
		} else if (inputStream != null) {
			fail(121,
					"Append not supported for streamed archives.");
		} else if (archiveName.length() == 0) {
			fail(121,
					"Append not supported for in-memory archives.");
		} else if (!(new File(archiveName)).exists()) {
			fail(119,
					"A valid archive filename must be specified.");
		}
		boolean readerReleased = false;
		try {

			ZipArchive existingArchive = new ZipArchive(statusListener,
					new Object());

			existingArchive.setInheritPermissions(getInheritPermissions());
			existingArchive.setOptions(getOptions());
			existingArchive.setName(getName());

			if (isBusy()) {
				fail(125,
						"Component is busy.");
			}

			boolean hasDuplicateDestPaths = false;

			// Both branches build a fresh ArchiveRewriter on the archive file and load its entries
			// into existingArchive; the else branch also sets operation to 1.
			if ((operation == 1) && !archiveReader.isOpen()) {
				archiveReader = new ArchiveRewriter(archiveName,
						createCompressor(), getEncodingName(), statusListener);
				existingArchive.loadEntries(archiveReader);
			} else {
				operation = 1;
				archiveReader = new ArchiveRewriter(archiveName,
						createCompressor(), getEncodingName(), statusListener);
				existingArchive.loadEntries(archiveReader);
			}

			// First run a pass through the entire list to see which files
			// actually need to be archived.
			boolean[] selectedFilesToInclude = new boolean[entries.size()];
			// Indexed by the old archive's entries, not by this list, and marks the ones to drop
			// before new data is written.
			boolean[] oldEntriesToRemove = new boolean[this.archiveReader.entryCount];
			int numFilesToBeWritten = 0;

			totalPendingBytes = 0;
			bytesProcessed = 0;
			for (int i = 0; i < entries.size(); i++) {

				selectedFilesToInclude[i] = false;

				// Ignore files which the user asked to skip
				if (isSkipped(i)) {
					continue;
				}

				ZipEntryRecord entry = ((ZipEntryRecord) entries.elementAt(i));

				// An entry without a source path or stream has no source
				if (!entry.isInArchive()
						&& PlatformUtil.isNullOrEmpty(entry.getSourcePath())
						&& entry.getInputStream() == null) {
					entry.setHasSource(false);

					if (entry.getEntryName().endsWith("/")
							|| entry.getEntryName().endsWith("\\")) {
						entry.setAttributes(entry.getAttributes() | 0x10);
					}
					if (entry.getLastModified() == 0) {
						entry.setLastModified(System
								.currentTimeMillis());
					}
				} else {
					entry.setHasSource(true);
				}

				// Entries without a source are always included.
				boolean isIncludeFile = !entry.hasSource();

				// If we're not editing an already included file, then we need
				// to do some filename testing to see if the filename matches
				// something which already exists. And if it does, find out if
				// we should regard this selected file as the file to be added,
				// or the file already in the archive
				if (!entry.isInArchive() && !requestSkip(entry.getSourcePath(), i)) {
					// If the file doesn't already exist in the old archive,
					// include it.
					if (!existingArchive.hasEntry(entry.getEntryName()))
					{
						isIncludeFile = true;
					} else {
						// See if it was renamed, or whether we want to
						// overwrite it.

						String origFilename = entry.getEntryName();
						String[] newFilename = new String[1];
						newFilename[0] = origFilename;
						boolean[] overwriteTemp = new boolean[1];
						overwriteTemp[0] = overwrite;

						fireOverwrite(newFilename, overwriteTemp);

						boolean fileWasRenamed = !origFilename
								.equals(newFilename[0]);

						boolean overwriteOrRename = overwriteTemp[0]
								|| fileWasRenamed;

						if (overwriteOrRename) {
							if (fileWasRenamed) {
								isIncludeFile = true;
								entry
										.setEntryName(newFilename[0]);
							} else // overwriteTemp[0] must be true
							{
								isIncludeFile = true;

								// Only the first old entry with the same name is marked, because
								// the loop breaks at the first match.
								for (int j = 0; j < archiveReader.entryCount; j++) {
									if (origFilename
											.equals(archiveReader
													.getEntry(j).getName())) {
										oldEntriesToRemove[j] = true;
										break;
									}
								}
								hasDuplicateDestPaths = true;

							}
						}

						// With neither a rename nor an overwrite, error 133 is reported and the
						// entry is left out.
						if (!isIncludeFile) {
							fireError("File already exists in the archive.",
									133, i, entry.getEntryName());
						}
					}
				}

				if (isIncludeFile) {
					selectedFilesToInclude[i] = true;

					// The pending total adds a stream's available() count or the recorded size,
					// and is checked against the zip64 threshold below.
					if (entry.getInputStream() != null) {
						totalPendingBytes += entry.getInputStream().available();
					} else {
						totalPendingBytes += entry.getSize();
					}

					numFilesToBeWritten++;
				}
			}

			// Entries being overwritten are removed by rewriting the file first; a new rewriter is
			// then opened on the result, so new data is appended to the cleaned archive.
			if (hasDuplicateDestPaths) {
				operation = 2;
				this.archiveReader.removeEntries(oldEntriesToRemove,
						existingArchive);
				releaseReader();

				archiveReader = new ArchiveRewriter(archiveName,
						createCompressor(), getEncodingName(), statusListener);
				operation = 1;
			}

			if (numFilesToBeWritten > 0) {
				((ArchiveRewriter) archiveReader)
						.setComment(getArchiveComment());
				// Every entry already in the archive passes through updateEntry before any new
				// entry is written.
				for (int i = 0; i < archiveReader.entryCount; i++) {
					updateEntry(i);
				}

				// totalPendingBytes is the uncompressed size
				if ((new File(archiveName)).length() + totalPendingBytes > 4200000000L)
					((ArchiveRewriter) archiveReader)
							.setZip64(true);

				// The sum is twice the list size, so zip64 is enabled once the list holds 32,768
				// or more entries.
				if ((this.entries.size() + this.entries.size()) > 65534) {
					((ArchiveRewriter) archiveReader)
							.setZip64(true);
				}

				operation = 2;
				for (int i = 0; i < this.entries.size(); i++) {
					if (selectedFilesToInclude[i]) {
						// In this pass only fireBeforeCompress can still skip an entry;
						// requestSkip was already consulted in the first pass.
						boolean[] skip = new boolean[1];
						skip[0] = false;
						fireBeforeCompress(i, skip);
						if (skip[0]) {
							continue;
						}

						ZipEntryRecord entry = ((ZipEntryRecord) entries
								.elementAt(i));
						int attributes = entry.getAttributes();
						writeEntry(entry.getEntryName(), entry.getSourcePath(),
								attributes, "", entry.getInputStream(), entry.getLastModified(),
								(ArchiveRewriter) archiveReader, entry.getEncryptionAlgorithm(),
								entry.getPassword(), entry.isAesGenerateUniqueKeys(), entry.getCompressionLevel(),
								entry.hasSource(), entry.getSalt());
						if (!cancelled) {
							entry.setInArchive(true);
							this.notifyEntryUpdated(i);
						}
					}
				}

				// Cancelling aborts the rewrite; otherwise finish completes the archive, including
				// its comment set above.
				if (cancelled) {
					((ArchiveRewriter) archiveReader).abort();
				} else {
					((ArchiveRewriter) archiveReader).finish();
				}

			}

			releaseReader();
			// The flag stops the finally block from releasing the reader a second time; cancelled
			// is cleared so the next operation starts fresh.
			readerReleased = true;
			operation = 0;

			if (!cancelled) {
				open();
			}
			cancelled = false;
		}

		catch (IOException e) {
			handleIoException(e);
		} finally {
			// Leaving operation at 1 here keeps the value set by the pre-write steps if an error
			// stopped the method before writing began.
			if (operation != 1) {
				operation = 0;
			}
			if (!readerReleased) {
				try {
					releaseReader();
				} catch (IOException e) {
					handleIoException(e);
				}
			}
		}
	}

	/** Writes data (UTF-8) in place of the archive entry's data when the archive is rewritten. */
	protected void replaceEntryData(String data, int index) throws IOException {
		archiveReader.replacements.put(index, StringUtils.toBytes(data, "UTF-8"));
	}

	/**
	 * Deletes the entries whose names match newFileSpec and not excludePattern, and rewrites the
	 * archive without them; the list is then reloaded unless cancelled.
	 */
	public void deleteFiles(String newFileSpec) throws ApiException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		if ((inMemoryData != null) && (inMemoryData.length != 0)) {
			fail(122,
					"Delete not supported for in-memory archives.");
		}

		try {
			// open reloads the list first, so indexes in the removal mask line up with the
			// reader's headers.
			open();

			archiveReader.openStream();
			operation = 2;

			boolean[] selectedFilesToRemove = new boolean[this.entries.size()];

			for (int i = 0; i < this.entries.size(); i++) {
				// An entry is removed when its name matches newFileSpec and does not match
				// excludePattern.
				selectedFilesToRemove[i] = matchesPattern(
						((ZipEntryRecord) entries.elementAt(i)).getEntryName(),
						newFileSpec, false)
						&& !matchesPattern(
								((ZipEntryRecord) entries.elementAt(i)).getEntryName(),
								excludePattern, false);
			}

			archiveReader.removeEntries(selectedFilesToRemove, this);
			operation = 1;
			if (!cancelled) {
				open();
			}

			cancelled = false;
		} catch (IOException e) {
			// On an I/O error the reader is released, and any second failure from that release is
			// attached as suppressed to the original error before it is reported.
			operation = 0;
			try {
				releaseReader();
			} catch (IOException x) {
				e.addSuppressed(x);
			}
			handleIoException(e);
		}
	}

	public void deleteFilesWithBackup(String newFileSpec) throws ApiException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		if ((inMemoryData != null) && (inMemoryData.length != 0)) {
			fail(122,
					"Delete not supported for in-memory archives.");
		}

		if (!scanned) {
			fail(116,
					"Please scan the archive first before updating.");
		}

		try {
			// Records are copied before open reloads the list, so removeEntriesWithBackup gets the
			// state from before the delete; a record whose clone fails is shared instead of
			// copied.
			Vector entryListCopy = new Vector();
			for (int i = 0; i < entries.size(); i++) {
				try {
					entryListCopy
							.add(((ZipEntryRecord) entries.get(i))
									.clone());
				} catch (Exception ex) {
					entryListCopy
							.add(entries.get(i));
				}
			}
			open();

			archiveReader.openStream();
			operation = 2;

			boolean[] selectedFilesToRemove = new boolean[this.entries.size()];

			for (int i = 0; i < this.entries.size(); i++) {
				selectedFilesToRemove[i] = matchesPattern(
						((ZipEntryRecord) entries.elementAt(i)).getEntryName(),
						newFileSpec, false)
						&& !matchesPattern(
								((ZipEntryRecord) entries.elementAt(i)).getEntryName(),
								excludePattern, false);
			}

			archiveReader.removeEntriesWithBackup(selectedFilesToRemove, entryListCopy, this);
			operation = 1;
			if (!cancelled) {
				open();
			}

			cancelled = false;
		} catch (IOException e) {
			operation = 0;
			try {
				releaseReader();
			} catch (IOException x) {
				e.addSuppressed(x);
			}
			handleIoException(e);
		}
	}

	public void setInputStream(InputStream newInputStream) {
		inputStream = newInputStream;
	}

	public void setOutputStream(OutputStream newOutputStream) {
		outputStream = newOutputStream;
	}

	public Compressor createCompressor() {
		// Maps compressionMethod to the compressor used by rewriters: 1 gives PPMd with the model
		// order and sub-allocator size, 2 gives bzip with blockSize, and 0 or any other value
		// gives StoreCompressor.
		Compressor comp;

		switch (compressionMethod) {
		case 0:
			comp = new StoreCompressor();
			break;
		case 1:
			comp = new PpmdCompressor(getMaximumModelOrder(),
					getSubAllocSize());
			break;
		case 2:
			comp = new BzipCompressor(blockSize);
			break;
		default:
			comp = new StoreCompressor();
			break;
		}

		return comp;
	}

	/**
	 * Writes all selected entries. When idle, it builds a writer and applies the archive-wide
	 * options; in the streaming state it reuses the open writer after prepareStreaming. The writer
	 * is finished and closed at the end unless closeArchiveAfterCompress is false. If cancelled,
	 * the archive file is deleted and the component is reset.
	 */
	public void save() throws ApiException {

		try {

			if (state == idleState) {
				// When canWrite returns false, nothing is written and the method returns quietly.
				if (!canWrite()) {
					return;
				}
				this.operation = 2;

				File archiveFile = archiveName.equals("") ? null : new File(
						archiveName);
				Compressor comp = createCompressor();
				// Writer choice, in order: an output stream goes to a StreamingWriter, with this
				// object as listener only in stream-write mode; stream-write mode without a stream
				// writes to the named file, or to null when there is no name; with no name at all
				// the archive is built in memory; otherwise the named file is opened as a
				// random-access file.
				if (streamWrite && (outputStream != null)) {
					archiveWriter = new StreamingWriter(outputStream, comp,
							encoding, this);
				} else if (outputStream != null) {
					archiveWriter = new StreamingWriter(outputStream, comp,
							encoding, null);
				} else if (streamWrite && (archiveFile == null)) {
					archiveWriter = new StreamingWriter(null, comp, encoding,
							this);
				} else if (streamWrite) {
					archiveWriter = new StreamingWriter(new FileOutputStream(
							archiveFile), comp, encoding, this);
				} else if (archiveFile == null) { // no file and no stream: the archive is kept in memory
					archiveWriter = new StreamingWriter(memoryOutput = new ByteArrayOutputStream(), comp, encoding, null);
				} else {
					archiveWriter = new RandomAccessWriter(
							new RandomAccessFile(archiveFile, "rw"), comp,
							encoding);
				}

				archiveWriter.setStartingOffset(getStartingOffset());
				archiveWriter.setWriteCentralDirectory(true);
				archiveWriter.setComment(archiveComment);

				// Zip64 is set archive-wide when more than 4,200,000,000 uncompressed bytes are
				// pending, when it is forced, or when the list has 65,534 or more entries.
				if ((totalPendingBytes > 4200000000L) || forceZip64Format) {// setting true, if size is more than 4.2 GB
					archiveWriter.setZip64(true);
				}

				if (entries.size() >= 65534) {
					archiveWriter.setZip64(true);
				}

				// An archive password with a streamed output is rejected with error 106 unless
				// enableStreamingEncryption is set.
				if (!password.equals("")
						&& (streamWrite || (outputStream != null))) {
					if (!enableStreamingEncryption) {
						fail(106,
								"Streaming not supported while encrypting zip files.");
					}
				}

				if (!isCloseArchiveAfterCompress()) {
					state = streamingState;
				}
			} else {
				prepareStreaming();
			}

			for (int i = 0; i < this.entries.size(); i++) {

				// The inherited selected array chooses the entries to write, and a cancellation
				// stops any further entries from starting.
				if (selected[i]  && (!cancelled) ) {
					compressEntry(i, archiveWriter);
				}
			}

			if (isCloseArchiveAfterCompress()) {
				if (!cancelled) {
					// Only after finish does the buffer hold a complete archive, so inMemoryData
					// is captured here and not earlier.
					archiveWriter.finish();
					if (memoryOutput != null) {
						inMemoryData = memoryOutput.toByteArray();
						memoryOutput = null;
					}
				}
				// A caller's output stream stays open unless closeOutputAfterWrite is set; files
				// and memory buffers are always closed.
				if ((outputStream == null) || closeOutputAfterWrite) {
					archiveWriter.close();
				}

				archiveWriter = null;
				state = idleState;
			}
		} catch (Exception xcp) {
			// Any failure returns the component to idle and closes the writer while ignoring close
			// errors. The failure is then rethrown as an ApiException; unknown types become code
			// 700 with their class name.
			state = idleState;
			try {
				if (((this.outputStream == null) || this.closeOutputAfterWrite)
						&& (archiveWriter != null)) {
					archiveWriter.close();
				}

			} catch (Exception e) {
			}
			this.operation = 0;
			if (xcp instanceof IOException) {
				handleIoException((IOException) xcp);
			} else if (xcp instanceof ApiException) {
				throw (ApiException) xcp;
			} else {
				String xcpClassName = xcp.getClass().getName();
				String details = "Unknown exception type (" + xcpClassName
						+ "): " + ApiException.describe(xcp);
				throw new ApiException(
						700, details);
			}

		}
		this.operation = 0;

		// A cancelled save deletes the partial archive file and restores all defaults through
		// reset.
		if (cancelled) {
			try {
				(new File(archiveName)).delete();
			} catch (Exception e) {
			}
			reset();

		}
	}

	private String getEncodingName() {
		// An explicit encoding always wins; without one, the flag chooses IBM437, and otherwise
		// the empty or null value is returned unchanged.
		if (!PlatformUtil.isNullOrEmpty(encoding)) {
			return encoding;
		}

		if (useIbm437Encoding) {
			return "IBM437";
		} else {
			return encoding;
		}
	}

	/**
	 * Rebuilds the list from the reader's headers, one record per header at the same index. Name
	 * and path are derived from the header name with U+00A0 replaced by U+00E1. Each record gets
	 * the archive password, an encryption algorithm of 0 when the header carries none, and the
	 * in-archive flag. The archive comment is then taken from the reader and scanned is set.
	 */
	private void loadEntries(ArchiveReader reader) throws IOException {
		entries.clear();
		for (int i = 0; i < reader.entryCount; i++) {
			EntryHeader ze = reader.getEntry(i);
			addEntry();
			((ZipEntryRecord) entries.elementAt(i)).setLastModified(ze.getLastModified());

			((ZipEntryRecord) entries.elementAt(i)).setEntryName(
					toEntryName(ze.getName())
							.replace('\u00A0', '\u00E1'));
			((ZipEntryRecord) entries.elementAt(i)).setSourcePath(
					toEntryPath(ze.getName())
							.replace('\u00A0', '\u00E1'));
			((ZipEntryRecord) entries.elementAt(i)).setCompressedSize(ze.getCompressedSize());
			((ZipEntryRecord) entries.elementAt(i)).setSize(ze.getSize());
			((ZipEntryRecord) entries.elementAt(i)).setAttributes(ze.getAttributes());
			((ZipEntryRecord) entries.elementAt(i)).setPermissions(ze.getPermissions());
			((ZipEntryRecord) entries.elementAt(i)).setPassword(password);
			((ZipEntryRecord) entries.elementAt(i)).setEncrypted(ze.isEncrypted());
			((ZipEntryRecord) entries.elementAt(i)).setCrc(ze.getCrc());
			((ZipEntryRecord) entries.elementAt(i)).setEncryptionAlgorithm(ze.hasEncryptionAlgorithm() ? ze.getEncryptionAlgorithm() : 0);
			((ZipEntryRecord) entries.elementAt(i)).setInArchive(true);
		}
		archiveComment = reader.comment;
		scanned = true;
	}

	@Override
	public void open() throws ApiException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}

		this.operation = 1;

		try {
			if (archiveReader != null) {
				// The previous reader is released first so its file or stream is not left open
				// when the new reader is built.
				releaseReader();
			}

			if (inputStream != null) {
				archiveReader = new ArchiveReader(inputStream,
						getEncodingName(), statusListener,
						ignoreVersion);
			} else if ((inMemoryData != null) && (inMemoryData.length != 0)) {//either data is set in memory (using readFromBytes method)
				archiveReader = new ArchiveReader(inMemoryData,
						getEncodingName(), statusListener,
						ignoreVersion);
			} else {
				if (archiveName.equals("")) {

					fail(119,
							"A valid archive filename must be specified.");

				}

				archiveReader = new ArchiveReader(archiveName,
						getEncodingName(), statusListener,
						ignoreVersion);

			}

			// Set before loadEntries so the reader uses the chosen mode from the first read.
			archiveReader.setUsePlatformCompressionApi(usePlatformCompressionApi);

			loadEntries(archiveReader);
			// Only the reader's stream is closed; the reader and its headers stay available for
			// later extraction and verification.
			archiveReader.closeStream();
		} catch (Exception xcp) {
			// A failed open leaves an empty list, so no records from an earlier archive outlive
			// the error.
			entries.clear();
			clearArchive();

			handleException(xcp);
		}
	}

	@Override
	protected void setEntryPassword(int entryIndex) throws ApiException {
		String password = ((ZipEntryRecord) entries.get(entryIndex))
				.getPassword();
		if (!password.equals("")) {
			archiveReader
					.setPassword(encodePassword(password));
		}
	}

	@Override
	protected void prepareRead() throws IOException, ApiException {
		archiveReader.openStream();
	}

	@Override
	protected void finishRead() throws IOException {
		archiveReader.closeStream();
	}

	protected void releaseReader() throws IOException {
		if (archiveReader != null) {
			archiveReader.release();
		}
	}

	/**
	 * Extracts one entry under outputDirectory. For an entry with the directory bit, it only
	 * creates the folder, and only when extractFiles is set and the path is non-empty. Every
	 * target path is checked with isWithinOutputDirectory first, and error 113 rejects paths
	 * outside it. Error 105 asks the listener for a password and retries this method with it; an
	 * empty answer rethrows the error, so each further 105 asks again.
	 */
	@Override
	protected void extractEntry(int entryIndex) throws ApiException {
		try {
			// Directory
			if ((archiveReader.getEntry(entryIndex).getAttributes() & 0x10) != 0) {
				if ((((ZipEntryRecord) entries.elementAt(entryIndex))
						.getSourcePath().length() > 0) && extractFiles) {
					String curPath = outputDirectory
							+ (((ZipEntryRecord) entries
									.elementAt(entryIndex)).getSourcePath());
					// The check is on the joined path before any folder is created, so a path
					// containing ".." cannot create folders outside the output directory.
					if (!isWithinOutputDirectory(curPath)) {
						fail(113,
								"Entry path is outside the output directory.");
					}
					if (!(new File(curPath)).exists()) {
						if (!(new File(curPath)).mkdirs()) {
							fail(113,
									"Failed to create necessary directories.");
						}
					}
				}
			} else {
				// File
				if (extractFiles
						&& (((ZipEntryRecord) entries.elementAt(entryIndex))
								.getSourcePath().length() > 0)
						&& !isWithinOutputDirectory(outputDirectory
								+ ((ZipEntryRecord) entries.elementAt(entryIndex))
										.getSourcePath())) {
					fail(113,
							"Entry path is outside the output directory.");
				}
				if (extractFile(
						(((ZipEntryRecord) entries.elementAt(entryIndex))
								.getSourcePath()),
						(((ZipEntryRecord) entries.elementAt(entryIndex))
								.getEntryName()), archiveReader
								.getEntryStream(entryIndex), archiveReader.getEntry(
								entryIndex).getLastModified(), entryIndex)) {
					// Attributes are applied only when extractFile reports success, the run was
					// not cancelled, and the entry has a path to apply them to.
					if (!cancelled) {
						if (extractFiles
								&& !(((ZipEntryRecord) entries
										.elementAt(entryIndex)).getSourcePath()
										.equals(""))) {
							applyAttributes(new File(
											outputDirectory
													+ ((ZipEntryRecord) entries
															.elementAt(entryIndex))
															.getSourcePath()),
									(((ZipEntryRecord) entries
											.elementAt(entryIndex))
											.getAttributes()));
						}
					}
				}
			}
		} catch (IOException xcp) {
			handleIoException(xcp);
		} catch (ApiException xcp) {
			if (xcp.getCode() == 105) {
				String[] password = new String[1];
				password[0] = "";
				requestPassword(entryIndex, password);

				if (password[0].length() != 0) {
					((ZipEntryRecord) entries.get(entryIndex)).setPassword(password[0]);
					setEntryPassword(entryIndex);
					extractEntry(entryIndex);
				} else {
					throw xcp;
				}
			} else {
				throw xcp;
			}
		}
	}

	private boolean isWithinOutputDirectory(String path) throws IOException {
		// An empty outputDirectory means the current directory. Both paths are made canonical, so
		// "/out/../etc/x" becomes "/etc/x" and fails against a base of "/out", while
		// "/out/a/b.txt" passes.
		String base = new File(outputDirectory.length() == 0 ? "."
				: outputDirectory).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(base)) {
			return true;
		}
		// A separator is appended to the base; without it, a sibling folder whose name starts with
		// the base name would also pass.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	@Override
	protected void closeReader() throws IOException {
		if (archiveReader != null) {
			releaseReader();
		}
	}

	@Override
	public void reset() throws ApiException {
		// Restores the password, comment, text flag, offset, scan flag, platform-API flag, zip64
		// forcing, delete events and idle state; fields such as compressionMethod, splitSize and
		// ignoreVersion keep their values.
		super.reset();
		setPassword("");
		setArchiveComment("");
		setMarkAsText(false);

		startingOffset = 0;

		scanned = false;
		usePlatformCompressionApi= defaultPlatformCompressionApi();
		forceZip64Format = false;

		enableDeleteFileEvents = false;
		state = idleState;
	}

	/**
	 * Reports whether the stored passwords open the encrypted entries. It checks every entry, or
	 * only entryIndex when that is zero or more. For each entry, it pushes the entry's password to
	 * the reader and tries to open its data stream; the first failure gives false and ends the
	 * loop. Unencrypted entries always pass, and an exception outside the per-entry open leaves
	 * the result as it stood.
	 */
	public boolean verifyPassword(int entryIndex) {
		boolean verified = true;

		if (!scanned) {
			open();
		}

		try {
			archiveReader.openStream();

			for (int i = 0; i < archiveReader.headers.length; i++) {
				if ((entryIndex >= 0) && (entryIndex != i)) {
					continue;
				}

				EntryHeader ze = archiveReader.headers[i];

				// Header index i is used as a list index, which holds because loadEntries builds
				// one record per header in order.
				this.setEntryPassword(i);

				if (ze.isEncrypted()) {
					InputStream s = null;
					try {
						s = archiveReader.getEntryStream(i);
					} catch (Exception x) {
						verified = false;
						break;
					} finally {
						if (s != null) {
							try {
								s.close();
							} catch (Exception x) {
							}
						}
					}
				}
			}
		} catch (Exception xcp) {
		} finally {
			try {
				archiveReader.closeStream();
			} catch (Exception xcp) {
			}
		}

		return verified;
	}

	public void requestPassword(int entryIndex, String[] password) {
		// Without a StatusListener this does nothing, and the array keeps the value the caller put
		// into it.
		if ((statusListener == null) || !(statusListener instanceof StatusListener)) {
			return;
		}
		((StatusListener) statusListener).onStatus(entryIndex,
				password);
	}

}
