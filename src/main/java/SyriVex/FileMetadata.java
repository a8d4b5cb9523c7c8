/*
 * Holds one file or folder entry as a mutable bean whose string fields start as empty strings
 * instead of null. copyFrom overwrites all fourteen fields of this object with those of another.
 * Two getters read fields under other names: getPath returns the lower-case path and
 * getModifiedTime returns the server time.
 */
package SyriVex;

/**
 * One file or folder entry as the API reports it. The revision carries the "rev:" prefix; the
 * path is the lower-case path; the modified time is the server's.
 */
public class FileMetadata {
	/**
	 * String fields default to "", so a getter returns null only if a setter was given null.
	 */
	private String id = "";
	private String name = "";
	private String pathLower = "";
	/**
	 * The int fields type and sharing and the long field size default to zero, which means a file,
	 * no sharing and an empty size until they are set.
	 */
	private int type;
	private String contentHash = "";
	private long size;
	private int sharing;
	private String revision = "";
	private String clientModified = "";
	private String serverModified = "";
	private boolean deleted;
	private String exportAs = "";
	private String sharedFolderId = "";
	private String parentSharedFolderId = "";

	/**
	 * Every field is assigned directly, so afterwards both objects refer to the same String
	 * instances, which Java strings make unchangeable.
	 */
	public void copyFrom(FileMetadata other) {
		id = other.id;
		name = other.name;
		pathLower = other.pathLower;
		type = other.type;
		contentHash = other.contentHash;
		size = other.size;
		sharing = other.sharing;
		revision = other.revision;
		clientModified = other.clientModified;
		serverModified = other.serverModified;
		deleted = other.deleted;
		exportAs = other.exportAs;
		sharedFolderId = other.sharedFolderId;
		parentSharedFolderId = other.parentSharedFolderId;
	}

	public String getId() { return id; }
	public void setId(String value) { id = value; }
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	/**
	 * Only the lower-case path is stored, so getPath cannot give back the path in its original
	 * case.
	 */
	public String getPath() { return pathLower; }
	public void setPathLower(String value) { pathLower = value; }
	/** 0 file, 1 folder. */
	public int getType() { return type; }
	public void setType(int value) { type = value; }
	public String getContentHash() { return contentHash; }
	public void setContentHash(String value) { contentHash = value; }
	public long getSize() { return size; }
	public void setSize(long value) { size = value; }
	/** 0 none, 1 read-only, 2 traverse-only, 3 no access. */
	public int getSharing() { return sharing; }
	public void setSharing(int value) { sharing = value; }
	public String getRevision() { return revision; }
	public void setRevision(String value) { revision = value; }
	public String getClientModified() { return clientModified; }
	public void setClientModified(String value) { clientModified = value; }
	/**
	 * Returns the server's modified time; the client's time is kept apart and read with
	 * getClientModified.
	 */
	public String getModifiedTime() { return serverModified; }
	public void setServerModified(String value) { serverModified = value; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean value) { deleted = value; }
	public String getExportAs() { return exportAs; }
	public void setExportAs(String value) { exportAs = value; }
	public String getSharedFolderId() { return sharedFolderId; }
	public void setSharedFolderId(String value) { sharedFolderId = value; }
	public String getParentSharedFolderId() { return parentSharedFolderId; }
	public void setParentSharedFolderId(String value) { parentSharedFolderId = value; }
}
