package SyriVex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Base of the archive components: the entry list, the archive source and target (file name,
 * streams), the extract loop, and by-name property access through config().
 */
public abstract class ArchiveBase {
	protected Vector entries = new Vector();
	protected String archiveName = "";
	protected String encoding = "";
	protected String excludePattern = "";
	protected String outputDirectory = "";
	protected Object statusListener;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/** 0 idle, 1 open, 2 writing. */
	protected int operation = 0;
	/**
	 * Size of the copy buffer extractFile allocates per entry.
	 */
	protected int bufferSize = 65536;
	protected int defaultCompressionLevel = 6;
	protected long bytesProcessed;
	protected long totalPendingBytes;
	protected byte[] emptyBytes = new byte[0];
	/**
	 * Empty by default, so isSkipped is false for every index until canWrite fills it.
	 */
	protected boolean[] selected = new boolean[0];
	protected boolean cancelled;
	protected boolean overwrite;
	protected boolean streamWrite;
	protected boolean closeOutputAfterWrite;
	protected boolean extractFiles = true;
	private String hashAlgorithm = "";
	private int options;

	protected ArchiveBase(Object parent) {
	}

	public String getName() { return archiveName; }
	public void setName(String name) throws ApiException { archiveName = (name == null) ? "" : name; }
	public void setEncoding(String encoding) { this.encoding = (encoding == null) ? "" : encoding; }
	public void setExcludePattern(String pattern) { excludePattern = (pattern == null) ? "" : pattern; }
	public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
	public boolean getWriteProgressEvent() { return streamWrite; }
	public void setWriteProgressEvent(boolean streamWrite) { this.streamWrite = streamWrite; }
	public int getOptions() { return options; }
	public void setOptions(int options) { this.options = options; }
	public String getHashAlgorithm() { return hashAlgorithm; }

	/** Folder that extract() writes into; a trailing separator is added when missing. */
	public void setOutputDirectory(String dir) {
		outputDirectory = (dir == null) ? "" : dir;
		// E.g. "out" becomes "out/" on Unix; an empty value stays empty, so paths are taken as
		// given.
		if ((outputDirectory.length() > 0) && !outputDirectory.endsWith("/") && !outputDirectory.endsWith(File.separator)) {
			outputDirectory += File.separator;
		}
	}

	public abstract Vector getEntries();

	protected abstract void addEntry();

	public abstract void open() throws ApiException;

	protected abstract void setEntryPassword(int index) throws ApiException;

	protected abstract void prepareRead() throws IOException, ApiException;

	protected abstract void finishRead() throws IOException;

	protected abstract void extractEntry(int index) throws ApiException;

	protected abstract void closeReader() throws IOException;

	/** Reads ("Name" or "Name[i]") or sets ("Name=value") a property by name. */
	public String config(String setting) throws ApiException {
		return getOrSetProperty(new ArgumentReader(setting));
	}

	protected String getOrSetProperty(ArgumentReader argument) throws ApiException {
		// HashAlgorithm is the only known name; setting it returns "", any other name fails with
		// 101.
		if (argument.isNamed("HashAlgorithm")) {
			if (argument.isGet()) {
				return hashAlgorithm;
			}
			hashAlgorithm = argument.getString();
			return "";
		}
		throw new ApiException(101, "Unknown property.");
	}

	/** Adds a file, or a folder with everything under it, as entries named from the last path part. */
	public void includeFiles(String path) throws ApiException {
		File f = new File(path);
		if (!f.exists()) {
			// fail always throws, so a missing path adds nothing.
			fail(119, "File not found: " + path);
		}
		// A folder gets a trailing "/", e.g. "docs/", and its children names like "docs/a.txt".
		include(f, f.getName() + (f.isDirectory() ? "/" : ""));
	}

	private void include(File f, String name) {
		addEntry();
		ZipEntryRecord e = (ZipEntryRecord) entries.lastElement();
		e.setEntryName(name);
		e.setSourcePath(f.getPath());
		e.setLastModified(f.lastModified());
		// Null for plain files; children are sorted so entry order does not depend on the file
		// system.
		File[] children = f.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File c : children) {
				include(c, name + c.getName() + (c.isDirectory() ? "/" : ""));
			}
		}
	}

	/**
	 * Extracts the entries whose names match fileSpec ("*" for all) and not the exclude pattern
	 * into the output directory. The archive is opened first unless its entries are listed.
	 */
	public void extract(String fileSpec) throws ApiException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		// Reopens unless every entry came from the archive; an empty list, or one with added
		// files, counts as not listed.
		boolean listed = !entries.isEmpty();
		for (int i = 0; i < entries.size(); i++) {
			listed = listed && ((ZipEntryRecord) entries.get(i)).isInArchive();
		}
		if (!listed) {
			open();
		}
		try {
			prepareRead();
			// A cancel is seen between entries and inside the copy loop of extractFile.
			for (int i = 0; (i < entries.size()) && !cancelled; i++) {
				String name = ((ZipEntryRecord) entries.get(i)).getEntryName();
				// An empty exclude pattern excludes nothing; an empty fileSpec extracts nothing.
				if (matchesPattern(name, fileSpec, false) && !matchesPattern(name, excludePattern, false)) {
					setEntryPassword(i);
					extractEntry(i);
				}
			}
		} catch (IOException e) {
			handleIoException(e);
		} finally {
			try {
				// Runs after success or failure; its own IOException is dropped so the first error
				// is the one reported.
				finishRead();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes one entry's data to the output directory; false when an existing file is kept
	 * because overwrite is off.
	 */
	protected boolean extractFile(String path, String name, InputStream in, long lastModified, int index)
			throws IOException {
		try {
			// The data is still read to its end so the stream is consumed, including any check run
			// when it ends.
			if (!extractFiles || (path.length() == 0)) {
				in.readAllBytes();
				return true;
			}
			File f = new File(outputDirectory + path);
			if (f.exists()) {
				// One-element arrays let fireOverwrite change the decision and the target path; by
				// default the overwrite setting and path stand.
				boolean[] overwriteTemp = { overwrite };
				String[] newName = { f.getPath() };
				fireOverwrite(newName, overwriteTemp);
				if (!overwriteTemp[0]) {
					return false;
				}
				f = new File(newName[0]);
			}
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(f)) {
				byte[] buffer = new byte[bufferSize];
				int n;
				// A cancel stops the copy within the file; the bytes written so far stay.
				while (((n = in.read(buffer)) != -1) && !cancelled) {
					out.write(buffer, 0, n);
					bytesProcessed += n;
				}
			}
			f.setLastModified(lastModified);
			return true;
		} finally {
			// The input is closed on every path, including a skip and a kept file.
			in.close();
		}
	}

	/** DOS attributes: 0x01 read-only is applied to the extracted file. */
	protected void applyAttributes(File f, int attributes) {
		// Only the read-only bit is applied; other attribute bits are ignored.
		if ((attributes & 0x01) != 0) {
			f.setReadOnly();
		}
	}

	protected String toEntryName(String name) {
		return name;
	}

	protected String toEntryPath(String name) {
		return name.replace('/', File.separatorChar);
	}

	/** True for a folder on disk: its entry is written empty, as a directory. */
	protected boolean isLocalDirectory(String path) {
		return !PlatformUtil.isNullOrEmpty(path) && new File(path).isDirectory();
	}

	/** DOS attributes of f: 0x10 for a folder, else 0x20, plus 0x01 when read-only. */
	protected int getFileAttributes(File f, boolean withDirectoryFlag) {
		// A read-only file gives 0x21; a folder with withDirectoryFlag false gets 0x20.
		int a = (f.isDirectory() && withDirectoryFlag) ? 0x10 : 0x20;
		return f.canWrite() ? a : (a | 0x01);
	}

	/** Glob match (WildcardMatcher); an empty pattern matches nothing. */
	protected boolean matchesPattern(String name, String pattern, boolean caseSensitive) {
		// Case-insensitive unless caseSensitive is set.
		if (PlatformUtil.isNullOrEmpty(pattern)) {
			return false;
		}
		return WildcardMatcher.matches(name, pattern, !caseSensitive);
	}

	protected boolean isBusy() {
		return operation == 2;
	}

	protected void fail(int code, String message) throws ApiException {
		throw new ApiException(code, message);
	}

	protected void handleIoException(IOException e) throws ApiException {
		throw new ApiException(e);
	}

	protected void handleException(Exception e) throws ApiException {
		if (e instanceof ApiException) {
			throw (ApiException) e;
		}
		throw new ApiException(e);
	}

	protected void closeArchive() throws IOException {
		closeReader();
	}

	protected void clearArchive() {
		entries.clear();
	}

	/** Marks every entry for writing; false when there is nothing to write to. */
	protected boolean canWrite() {
		// Always true here; the array is rebuilt to the current entry count.
		selected = new boolean[entries.size()];
		Arrays.fill(selected, true);
		return true;
	}

	protected void prepareStreaming() {
		canWrite();
	}

	protected boolean isSkipped(int index) {
		// Indexes past the array are never skipped.
		return (index < selected.length) && !selected[index];
	}

	/** Bytes written go to the status listener when it takes them (an ArchiveListener). */
	protected void fireProgress(byte[] data, int count, String name, long processed) {
		// Only an ArchiveListener receives the bytes; an IOException from it is rethrown as
		// ApiException.
		if ((data != null) && (statusListener instanceof ArchiveListener)) {
			try {
				((ArchiveListener) statusListener).write(data, 0, count);
			} catch (IOException e) {
				throw new ApiException(e);
			}
		}
	}

	protected void fireError(String message, int code, int index, String name) throws ApiException {
		throw new ApiException(code, message + " " + name);
	}

	protected boolean requestSkip(String path, int index) {
		return false;
	}

	protected void fireBeforeCompress(int index, boolean[] skip) {
	}

	protected void fireOverwrite(String[] name, boolean[] overwrite) {
	}

	protected void reportProgress(int percent) {
	}

	protected void notifyEntryUpdated(int index) {
	}

	/** Called for each entry an append copies from the archive; replaceEntryData may change its data. */
	protected void updateEntry(int index) throws ApiException {
	}

	protected static boolean defaultPlatformCompressionApi() {
		return true;
	}

	/**
	 * bufferSize, options, extractFiles, the listener and the selection are kept.
	 */
	public void reset() throws ApiException {
		entries.clear();
		archiveName = "";
		encoding = "";
		excludePattern = "";
		outputDirectory = "";
		inputStream = null;
		outputStream = null;
		operation = 0;
		cancelled = false;
		overwrite = false;
		streamWrite = false;
		hashAlgorithm = "";
	}
}
