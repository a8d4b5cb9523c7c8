package SyriVex;

/**
 * Receives the progress of a transfer (percent done of the upload and of the download; setting
 * cancel[0] stops the transfer) and the entries and shared links an API client reads.
 */
public interface ProgressListener {
	/**
	 * cancel is an array so the listener can set cancel[0] = true and the caller sees it.
	 */
	void onProgress(int uploadPercent, int downloadPercent, boolean[] cancel);

	/** type 0 file, 1 folder; sharing 0 none, 1 read-only, 2 traverse-only, 3 no access. */
	void onFileEntry(String id, String name, String path, int type, String contentHash, long size, int sharing,
			String revision, String modifiedTime, boolean deleted);

	/** linkType 0 file, 1 folder; visibility 0 public, 1 team only, 2 password, 3 team and password, 4 other. */
	void onSharedLink(String url, String name, String id, String path, int linkType, int visibility, String expires);
}
