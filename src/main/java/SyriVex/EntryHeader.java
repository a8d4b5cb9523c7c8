/*
 * Holds the settings of one zip entry behind getters and setters. Most setters store the value as
 * given, but comment, encoding and extra turn null into an empty value, and setFileHash stores the
 * hash as hex text. The defaults are compression method 8 (Deflate in the zip format) at level 6,
 * version needed 20, and no encryption algorithm.
 */
package SyriVex;

/**
 * The header of one zip entry as written or read: name, method, sizes, CRC, time, attributes,
 * extra field and encryption settings.
 */
public class EntryHeader {
	private String name;
	private String comment = "";
	private String encoding = "";
	/**
	 * Starts empty, but setPassword stores null as given, unlike setComment and setEncoding.
	 */
	private String password = "";
	private long lastModified;
	private int attributes;
	private int permissions;
	private boolean markAsText;
	private int compressionMethod = 8;
	private int compressionLevel = 6;
	private int versionNeeded = 20;
	private long size;
	private long compressedSize;
	private long crc;
	private boolean encrypted;
	private boolean aesGenerateUniqueKeys;
	/**
	 * Null until setSalt is called.
	 */
	private byte[] salt;
	private boolean useFileModifiedByte;
	/**
	 * -1 means no algorithm was set: hasEncryptionAlgorithm tests for it, and
	 * getEncryptionAlgorithm reports it as 0, so only hasEncryptionAlgorithm tells an unset
	 * algorithm from algorithm 0.
	 */
	private int encryptionAlgorithm = -1;
	private boolean zip64;
	/**
	 * Hex text of the last hash given to setFileHash; empty when none was given or it was null.
	 */
	private String fileHash = "";
	/**
	 * Never null: it starts as an empty array and setExtra turns null into one.
	 */
	private byte[] extra = new byte[0];
	/** General purpose flags and name bytes as read, kept when an entry is copied as is. */
	int flags;
	/**
	 * These fields have no accessors, so code in this package reads and writes them directly.
	 */
	byte[] rawName;
	long offset;

	public EntryHeader(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getComment() { return comment; }
	public void setComment(String v) { comment = (v == null) ? "" : v; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String v) { encoding = (v == null) ? "" : v; }
	public String getPassword() { return password; }
	public void setPassword(String v) { password = v; }
	public long getLastModified() { return lastModified; }
	public void setLastModified(long v) { lastModified = v; }
	public int getAttributes() { return attributes; }
	public void setAttributes(int v) { attributes = v; }
	public int getPermissions() { return permissions; }
	public void setPermissions(int v) { permissions = v; }
	public boolean getMarkAsText() { return markAsText; }
	public void setMarkAsText(boolean v) { markAsText = v; }
	public int getCompressionMethod() { return compressionMethod; }
	public void setCompressionMethod(int v) { compressionMethod = v; }
	public int getCompressionLevel() { return compressionLevel; }
	public void setCompressionLevel(int v) { compressionLevel = v; }
	public int getVersionNeeded() { return versionNeeded; }
	public void setVersionNeeded(int v) { versionNeeded = v; }
	public long getSize() { return size; }
	public void setSize(long v) { size = v; }
	public long getCompressedSize() { return compressedSize; }
	public void setCompressedSize(long v) { compressedSize = v; }
	public long getCrc() { return crc; }
	public void setCrc(long v) { crc = v; }
	public boolean isEncrypted() { return encrypted; }
	public void setEncrypted(boolean v) { encrypted = v; }
	public boolean getAesGenerateUniqueKeys() { return aesGenerateUniqueKeys; }
	public void setAesGenerateUniqueKeys(boolean v) { aesGenerateUniqueKeys = v; }
	public byte[] getSalt() { return salt; }
	public void setSalt(byte[] v) { salt = v; }
	public boolean getUseFileModifiedByte() { return useFileModifiedByte; }
	public void setUseFileModifiedByte(boolean v) { useFileModifiedByte = v; }
	public boolean hasEncryptionAlgorithm() { return encryptionAlgorithm >= 0; }
	public int getEncryptionAlgorithm() { return Math.max(encryptionAlgorithm, 0); }
	public void setEncryptionAlgorithm(int v) { encryptionAlgorithm = v; }
	public boolean isZip64() { return zip64; }
	public void setZip64(boolean v) { zip64 = v; }
	public String getFileHash() { return fileHash; }
	public void setFileHash(byte[] hash) { fileHash = (hash == null) ? "" : StringUtils.toHex(hash); }
	public byte[] getExtra() { return extra; }
	public void setExtra(byte[] v) { extra = (v == null) ? new byte[0] : v; }
}
