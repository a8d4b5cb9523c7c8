package SyriVex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One entry of an archive's list: its name in the archive, its source (a path, a stream or a text
 * content) and what is known of it once written or read.
 */
public class ZipEntryRecord implements Cloneable {
	private String entryName = "";
	private String sourcePath = "";
	private InputStream inputStream;
	private String content = "";
	private String comment = "";
	private String password = "";
	private long lastModified;
	private int attributes;
	private int permissions;
	private long size;
	private long compressedSize;
	private long crc;
	private boolean encrypted;
	private boolean inArchive;
	private Boolean hasSource;
	private int encryptionAlgorithm;
	private boolean aesGenerateUniqueKeys;
	private int compressionLevel = -1;
	private byte[] salt;
	private String fileHash = "";

	public String getEntryName() { return entryName; }
	public void setEntryName(String v) { entryName = v; }
	public String getSourcePath() { return sourcePath; }
	/**
	 * Null is stored as empty, so hasSource can call length without a null check.
	 */
	public void setSourcePath(String v) { sourcePath = (v == null) ? "" : v; }
	public String getComment() { return comment; }
	public void setComment(String v) { comment = (v == null) ? "" : v; }
	public String getPassword() { return password; }
	/**
	 * Unlike the other text setters, this stores null as given.
	 */
	public void setPassword(String v) { password = v; }
	public long getLastModified() { return lastModified; }
	public void setLastModified(long v) { lastModified = v; }
	public int getAttributes() { return attributes; }
	public void setAttributes(int v) { attributes = v; }
	public int getPermissions() { return permissions; }
	public void setPermissions(int v) { permissions = v; }
	public long getSize() { return size; }
	public void setSize(long v) { size = v; }
	public long getCompressedSize() { return compressedSize; }
	public void setCompressedSize(long v) { compressedSize = v; }
	public long getCrc() { return crc; }
	public void setCrc(long v) { crc = v; }
	public boolean isEncrypted() { return encrypted; }
	public void setEncrypted(boolean v) { encrypted = v; }
	public boolean isInArchive() { return inArchive; }
	public void setInArchive(boolean v) { inArchive = v; }
	public int getEncryptionAlgorithm() { return encryptionAlgorithm; }
	/** 0 is ZipCrypto; 1, 2 and 3 are WinZip AES with 128, 192 and 256-bit keys. */
	public void setEncryptionAlgorithm(int v) { encryptionAlgorithm = v; }
	public boolean isAesGenerateUniqueKeys() { return aesGenerateUniqueKeys; }
	public void setAesGenerateUniqueKeys(boolean v) { aesGenerateUniqueKeys = v; }
	public int getCompressionLevel() { return compressionLevel; }
	public void setCompressionLevel(int v) { compressionLevel = v; }
	public byte[] getSalt() { return salt; }
	public void setSalt(byte[] v) { salt = v; }
	public String getFileHash() { return fileHash; }
	public void setFileHash(String v) { fileHash = v; }

	/** The entry's data as text; when set, it is what the entry holds. */
	public String getContent() { return content; }
	/**
	 * Null is stored as empty, and an empty content counts as no content in getInputStream.
	 */
	public void setContent(String v) { content = (v == null) ? "" : v; }

	public void setInputStream(InputStream v) { inputStream = v; }

	/** The source stream, or a fresh stream over the content when a content is set. */
	public InputStream getInputStream() {
		// A nonempty content wins over a set stream, which is then not returned.
		if (content.length() > 0) {
			// Each call gives a new stream at the start of the content's bytes.
			return new ByteArrayInputStream(StringUtils.toBytes(content));
		}
		return inputStream;
	}

	/** Unless set, an entry has a source when it has a path, a stream or a content. */
	public boolean hasSource() {
		// Once setHasSource is called, its value, true or false, replaces the derived answer.
		if (hasSource != null) {
			return hasSource;
		}
		// With a content set, this builds a stream over it just to test for a source.
		return (sourcePath.length() > 0) || (getInputStream() != null);
	}

	public void setHasSource(boolean v) { hasSource = v; }


	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy: the clone shares inputStream and the salt array with this record.
		return super.clone();
	}
}
