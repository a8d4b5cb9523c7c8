package SyriVex;

import java.util.Vector;

public class DropboxClient extends BaseApiClient implements ProgressListener {

    // Private Members
    private Statistics accountInfo = new Statistics();
    private Vector requestArgs = new Vector();
    private Vector entries = new Vector();
    private Vector sharedLinks = new Vector();
    private boolean allowCopySharedFolders;
    private boolean allowFolderDownloads;
    private boolean allowOwnershipTransfers;
    private TextBuffer folderCursor = new TextBuffer();
    private TextBuffer createLinkExpiration = new TextBuffer();
    private TextBuffer createLinkPassword = new TextBuffer();
    private int createLinkVisibility;
    private int downloadType;
    private TextBuffer revisionId = new TextBuffer();
    private boolean includeDeleted;
    private boolean includeMounted;
    private int listRevisionsMode;
    private int maxResults;
    private int maxRevisionResults;
    private int maxSearchResults;
    private boolean muteFileUploads;
    private TextBuffer changeMarker = new TextBuffer();
    private boolean permanentlyDelete;
    private boolean recurseSubfolders;
    private boolean renameIfExists;
    private ByteChunk uploadData = new ByteChunk();
    private TextBuffer listFolderCursor = new TextBuffer();
    private TextBuffer fileCategories = new TextBuffer();
    private TextBuffer fileExtensions = new TextBuffer();
    private int searchMode;
    private TextBuffer searchCursor = new TextBuffer();
    private boolean filenameOnly;
    private TextBuffer linksCursor = new TextBuffer();
    private int thumbnailFormat;
    private int thumbnailMode;
    private int thumbnailSize;
    private TextBuffer clientModifiedTime = new TextBuffer();
    private TextBuffer uploadSessionId = new TextBuffer();
    private ProgressListener listener = null;
    private boolean longPollRequest;
    private boolean emptyBody;
    private boolean skipQueryParams;
    private int lastMode;

    // Dropbox Constants
    private static final String API_URL = "https://api.dropboxapi.com/2";
    private static final String CONTENT_URL = "https://content.dropboxapi.com/2";

    public DropboxClient(Object owner, Object compatLayer) {
        super(owner, compatLayer);

        // The owner doubles as the listener only when it implements ProgressListener; otherwise
        // callbacks are dropped.
        if (owner instanceof ProgressListener) {
            listener = (ProgressListener) owner;
        }
        resetState();
    }

    /**
     * Resets every feature-specific property to its default/empty state
     * and clears all request and parsed response collections.
     *
     * The listener reference is preserved. The method does not issue HTTP
     * requests or throw exceptions; it only mutates in-memory state.
     */
    private void resetState() {
        allowCopySharedFolders = false;
        allowFolderDownloads = false;
        allowOwnershipTransfers = false;
        createLinkVisibility = 0;
        downloadType = 0;
        longPollRequest = false;
        emptyBody = false;
        skipQueryParams = false;
        includeDeleted = false;
        // This is the only listing flag that defaults to true.
        includeMounted = true;
        // -1 matches no listKind, so the first listing after a reset never appends.
        lastMode = -1;
        listRevisionsMode = 0;
        // -1 means the limit is left out of the request.
        maxResults = -1;
        maxRevisionResults = -1;
        maxSearchResults = -1;
        muteFileUploads = false;
        permanentlyDelete = false;
        recurseSubfolders = false;
        renameIfExists = false;
        searchMode = 0;
        filenameOnly = false;
        thumbnailFormat = 0;
        thumbnailMode = 0;
        // Preset 1 is the default; formatThumbnailSize maps it, through its default branch, to
        // "w64h64".
        thumbnailSize = 1;
        // JSON is the default content type. Uploads and bodiless requests change it temporarily
        // and restore it afterward.
        setContentType("application/json");
        accountInfo.reset();
        folderCursor.clear();
        createLinkExpiration.clear();
        createLinkPassword.clear();
        revisionId.clear();
        changeMarker.clear();
        requestArgs.clear();
        entries.clear();
        uploadData.clear();
        listFolderCursor.clear();
        fileCategories.clear();
        fileExtensions.clear();
        searchCursor.clear();
        sharedLinks.clear();
        linksCursor.clear();
        clientModifiedTime.clear();
        uploadSessionId.clear();
    }

    /**
     * Exposes the account information collected by the most recent
     * account query.
     *
     * This accessor does not make a network call and does not throw exceptions.
     */
    public Statistics getAccountInfo() {
        return accountInfo;
    }

    /**
     * Returns the cursor value describing the next page to request when
     * enumerating files in a folder.
     *
     * This accessor does not contact the Dropbox API and does not throw
     * exceptions.
     */
    public String getFolderCursor() {
        return folderCursor.get();
    }

    /**
     * Stores the cursor value to use with the next folder-listing request.
     *
     * A non-empty cursor clears a stored change marker; the method does not
     * call Dropbox and does not throw exceptions.
     */
    public void setFolderCursor(String value) {
        // The folder cursor and change marker are mutually exclusive, because listFolder reads
        // whichever is set. Clearing with "" cannot recurse, since an empty value fails the length
        // test in setChangeMarker.
        if (strLength(value) > 0 && strLength(getChangeMarker()) > 0) {
            setChangeMarker("");
        }

        folderCursor.set(value);
    }

    /**
     * Returns the visibility mode that will be applied when creating a shared link.
     *
     * This getter does not trigger network activity and never throws an exception.
     */
    public int getCreateLinkVisibility() {
        return createLinkVisibility;
    }

    /**
     * Stores the shared-link visibility option to use for the next link-creation
     * request.
     *
     * The method does not perform network activity. It throws
     * {@link ApiException} with code 202 when the value is not 0, 1 or 2.
     */
    public void setCreateLinkVisibility(int value) {
        if (value < 0 || value > 2) {
            throw new ApiException(
                    202,
                    "CreateLinkVisibility must be set to 0, 1, or 2.");
        }

        createLinkVisibility = value;
    }

    /**
     * Returns the download mode that determines whether a file download should
     * retrieve the raw contents, a thumbnail, or a preview.
     *
     * This getter does not perform network activity and does not throw an
     * exception.
     */
    public int getDownloadType() {
        return downloadType;
    }

    /**
     * Stores the download mode to use for the next file download operation.
     *
     * The method does not perform network activity and throws
     * {@link ApiException} with code 202 when the value is not 0, 1 or 2.
     */
    public void setDownloadType(int value) {
        if (value < 0 || value > 2) {
            throw new ApiException(
                    202,
                    "DownloadType must be set to 0, 1, or 2.");
        }

        downloadType = value;
    }

    /**
     * Returns the revision identifier used by uploads and deletes.
     *
     * This getter does not make a request and does not throw.
     */
    public String getRevisionId() {
        return revisionId.get();
    }

    /**
     * Stores a revision identifier for subsequent requests, requiring values to use
     * the "rev:" revision format.
     *
     * The method validates non-empty values locally, throws
     * {@link ApiException} with code 202 for malformed revision IDs, and does not
     * perform network I/O.
     */
    public void setRevisionId(String value) {
        // An empty value is allowed and clears the revision; anything else must pass isRevisionId.
        if (strLength(value) > 0
                && !isRevisionId(value)) {
            throw (new ApiException(
                    202,
                    "Invalid revision Id, must start with \"rev:\"."));
        }

        revisionId.set(value);
    }

    /**
     * Returns the currently selected strategy for listing a file's revisions:
     * default behavior, path-based or id-based lookup.
     *
     * This getter does not make a request and does not throw.
     */
    public int getListRevisionsMode() {
        return listRevisionsMode;
    }

    /**
     * Stores the revision-listing mode to use for the next revision request.
     *
     * The method does not communicate with Dropbox and throws
     * {@link ApiException} with code 202 for values outside 0-2.
     */
    public void setListRevisionsMode(int value) {
        if (value < 0 || value > 2) {
            throw new ApiException(
                    202,
                    "ListRevisionsMode must be set to 0, 1, or 2.");
        }

        listRevisionsMode = value;
    }

    /**
     * Returns the maximum number of folder entries requested per page, or
     * {@code -1} when no limit is sent.
     *
     * This getter does not query the API and does not throw exceptions.
     */
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Sets the page size used for folder-listing requests.
     * Allowed values are {@code -1} or {@code 1} through {@code 2000}.
     *
     * <p>This method performs validation only and does not perform any I/O.</p>
     *
     * @param value desired page size, or {@code -1} to omit the limit parameter
     * @throws ApiException if {@code value} is outside the allowed range
     */
    public void setMaxResults(int value) {
        // Only -1 or values from 1 to 2000 are allowed. 0 and other negative values are rejected.
        if ((value != -1 && value < 1)
                || value > 2000) {
            throw new ApiException(
                    202,
                    "Valid values for MaxResults are -1 or 1-2000 (inclusive).");
        }

        maxResults = value;
    }

    /**
     * Returns the maximum number of revision entries requested per page, or {@code -1}
     * when no limit is sent.
     *
     * @return configured revision page size, or {@code -1}
     */
    public int getMaxRevisionResults() {
        return maxRevisionResults;
    }

    /**
     * Sets the page size used for revision-listing requests.
     * Allowed values are {@code -1} or {@code 1} through {@code 100}.
     *
     * <p>This method performs validation only and does not perform any I/O.</p>
     *
     * @param value desired page size, or {@code -1} to omit the limit parameter
     * @throws ApiException if {@code value} is outside the allowed range
     */
    public void setMaxRevisionResults(int value) {
        if ((value != -1 && value < 1) || value > 100) {
            throw new ApiException(
                    202,
                    "Valid values for MaxRevisionResults are -1 or 1-100 (inclusive).");
        }

        maxRevisionResults = value;
    }

    /**
     * Returns the maximum number of search matches requested per page, or {@code -1}
     * when no limit is sent.
     *
     * @return configured search page size, or {@code -1}
     */
    public int getMaxSearchResults() {
        return maxSearchResults;
    }

    /**
     * Sets the page size used for search requests.
     * Allowed values are {@code -1} or {@code 1} through {@code 1000}.
     *
     * <p>This method performs validation only and does not perform any I/O.</p>
     *
     * @param value desired page size, or {@code -1} to omit the limit parameter
     * @throws ApiException if {@code value} is outside the allowed range
     */
    public void setMaxSearchResults(int value) {
        if ((value != -1 && value < 1)
                || value > 1000) {
            throw new ApiException(
                    202,
                    "Valid values for MaxSearchResults are -1 or 1-1000 (inclusive).");
        }

        maxSearchResults = value;
    }

    /**
     * Returns the change marker used by folder listing and long-poll change
     * detection.
     *
     * This getter does not issue an API request and does not throw.
     */
    public String getChangeMarker() {
        return changeMarker.get();
    }

    /**
     * Sets or clears the change marker used for incremental folder listing
     * and long-poll change detection.
     *
     * This method is local-only. It clears the folder cursor when a marker is
     * provided and stores the supplied marker for later API calls.
     *
     * @param value change marker returned by list-folder operations
     */
    public void setChangeMarker(String value) {
        // This mirrors setFolderCursor: a non-empty marker clears the folder cursor, so the next
        // listFolder continues from the marker. The "" passed here stops the mutual call after one
        // step.
        if (strLength(value) > 0
                && strLength(getFolderCursor()) > 0) {
            setFolderCursor("");
        }

        changeMarker.set(value);
    }

    /**
     * Returns the mutable list of additional query arguments that will be sent on
     * the next request.
     *
     * This getter does not issue a request, returns the internal collection
     * instead of a copy, and does not throw.
     */
    public Vector getRequestArgs() {
        return requestArgs;
    }

    /**
     * Indicates whether conflicting destinations should be renamed automatically.
     *
     * This getter does not issue a network request and does not throw.
     */
    public boolean isRenameIfExists() {
        return renameIfExists;
    }

    /**
     * Controls whether upload, copy, move and create-folder operations should
     * automatically rename conflicting destinations.
     *
     * Changing this flag only mutates local request state.
     *
     * @param value {@code true} to request automatic renaming on destination conflicts
     */
    public void setRenameIfExists(boolean value) {
        renameIfExists = value;
    }

    /**
     * Returns the in-memory data buffer used for uploads and received downloads.
     *
     * This getter does not contact the API and never throws.
     */
    public byte[] getUploadData() {
        return uploadData.getBytes();
    }

    /**
     * Supplies the data to upload, replacing any data that was staged previously.
     *
     * This setter is purely local and does not contact the API.
     *
     * @param data raw bytes to include in the next upload
     */
    public void setUploadData(byte[] data) {
        uploadData.setBytes(data);
    }

    /**
     * Returns the cursor Dropbox supplied with the most recent folder-listing
     * continuation.
     *
     * This getter does not perform a network request and does not throw.
     */
    public String getListFolderCursor() {
        return listFolderCursor.get();
    }

    /**
     * Stores a cursor value for use with the continuation form of folder listing.
     *
     * This setter is local-only and does not validate the cursor.
     *
     * @param value cursor value returned by a prior folder-list operation
     */
    public void setListFolderCursor(String value) {
        listFolderCursor.set(value);
    }

    /**
     * Returns the collection of metadata entries captured from the most recent
     * directory listing, search operation, revision query or metadata request.
     *
     * This accessor exposes the internal collection without performing network I/O
     * and does not throw exceptions.
     */
    public Vector getEntries() {
        return entries;
    }

    /**
     * Returns the comma-separated list of file categories used to filter searches.
     */
    public String getFileCategories() {
        return fileCategories.get();
    }

    /**
     * Provides a comma-separated list of file categories used to filter search
     * requests. When the value is empty, no category filter is sent.
     *
     * <p>This method is local-only. The value is split on commas and sent as the
     * {@code options.file_categories} parameter during search.</p>
     *
     * @param value comma-separated category names, or an empty string to
     *              remove any previously configured filter.
     */
    public void setFileCategories(String value) {
        fileCategories.set(value);
    }

    /**
     * Returns the comma-separated list of file extensions used to filter searches.
     */
    public String getFileExtensions() {
        return fileExtensions.get();
    }

    /**
     * Provides a comma-separated list of file extensions used to filter search
     * requests. When the value is empty, no extension filter is sent.
     *
     * <p>This method is local-only. The value is split on commas and sent as the
     * {@code options.file_extensions} parameter during search.</p>
     *
     * @param value comma-separated list of extensions, or an empty
     *              string to remove any previously configured filter.
     */
    public void setFileExtensions(String value) {
        fileExtensions.set(value);
    }

    /**
     * Returns whether searches target active (0) or deleted (1) entries.
     */
    public int getSearchMode() {
        return searchMode;
    }

    /**
     * Restricts search results to active (0) or deleted (1) entries.
     *
     * This setter is local-only and validates the supplied mode.
     *
     * @param value 0 or 1
     * @throws ApiException if {@code value} is outside the supported range
     */
    public void setSearchMode(int value) {
        if (value < 0 || value > 1) {
            throw (new ApiException(
                    202,
                    "SearchMode must be set to 0 or 1."));
        }

        searchMode = value;
    }

    /**
     * Returns the cursor value provided by Dropbox for the most recent search,
     * which is used to continue a paginated search.
     *
     * This accessor does not make a network call and does not throw exceptions.
     */
    public String getSearchCursor() {
        return searchCursor.get();
    }

    /**
     * Stores the search cursor so that a subsequent search continues the same
     * result stream.
     *
     * The method records the cursor value locally only and does not issue an
     * API request.
     *
     * @param value search cursor returned by a previous response
     */
    public void setSearchCursor(String value) {
        searchCursor.set(value);
    }

    /**
     * Returns whether searches match against file names only.
     *
     * This getter does not trigger network activity and does not throw.
     */
    public boolean isFilenameOnly() {
        return filenameOnly;
    }

    /**
     * Controls whether a search should match against the file name only.
     *
     * Updating this flag is local-only and takes effect when the next search request
     * is executed.
     *
     * @param value {@code true} to restrict matching to file names
     */
    public void setFilenameOnly(boolean value) {
        filenameOnly = value;
    }

    /**
     * Returns the pagination cursor returned for the most recent shared-link
     * query.
     *
     * This accessor does not call Dropbox and does not throw.
     */
    public String getLinksCursor() {
        return linksCursor.get();
    }

    /**
     * Stores the cursor used when enumerating shared links so that a
     * subsequent {@code listSharedLinks} call continues from the same position.
     *
     * This setter is local-only and does not validate the cursor.
     *
     * @param value cursor returned by a previous shared-link listing
     */
    public void setLinksCursor(String value) {
        linksCursor.set(value);
    }

    /**
     * Provides access to the shared-link objects gathered from the most recent
     * shared-link listing.
     *
     * This getter does not perform network calls and does not throw.
     */
    public Vector getSharedLinks() {
        return sharedLinks;
    }

    /**
     * Returns the thumbnail encoding (0 = jpeg, 1 = png) requested when
     * downloading thumbnails.
     *
     * This property is local-only and does not trigger network I/O.
     */
    public int getThumbnailFormat() {
        return thumbnailFormat;
    }

    /**
     * Chooses whether thumbnails are returned in JPEG (0) or PNG (1) encoding.
     *
     * The setter throws {@link ApiException} when the value falls outside the
     * supported range, but it does not perform any network I/O.
     *
     * @param value 0 or 1
     */
    public void setThumbnailFormat(int value) {
        if (value < 0 || value > 1) {
            throw new ApiException(
                    202,
                    "ThumbnailFormat must be set to 0 or 1");
        }

        thumbnailFormat = value;
    }

    /**
     * Returns the thumbnail resize strategy used for thumbnail downloads.
     *
     * This getter is side-effect free and never triggers I/O.
     */
    public int getThumbnailMode() {
        return thumbnailMode;
    }

    /**
     * Selects the resize strategy for downloaded thumbnails
     * (0 = strict, 1 = bestfit, 2 = fitone_bestfit).
     *
     * The value is validated immediately; no network activity occurs inside this setter.
     *
     * @param value 0, 1 or 2
     */
    public void setThumbnailMode(int value) {
        if (value < 0 || value > 2) {
            throw new ApiException(
                    202,
                    "ThumbnailMode must be set to 0, 1, or 2.");
        }

        thumbnailMode = value;
    }

    /**
     * Returns the preset thumbnail resolution used for thumbnail downloads.
     *
     * This accessor never performs I/O.
     */
    public int getThumbnailSize() {
        return thumbnailSize;
    }

    /**
     * Selects a thumbnail resolution preset (0-8, from w32h32 to w2048h1536).
     *
     * The supplied size is validated immediately; the method does not contact
     * Dropbox itself.
     *
     * @param value preset index in the range 0-8
     */
    public void setThumbnailSize(int value) {
        if (value < 0 || value > 8) {
            throw new ApiException(
                    202,
                    "ThumbnailSize must be set to a value in the range 0-8 (inclusive).");
        }

        thumbnailSize = value;
    }

    /**
     * Returns the session identifier issued when a chunked upload was started.
     *
     * This accessor does not trigger network activity and does not throw.
     */
    public String getUploadSessionId() {
        return uploadSessionId.get();
    }

    /**
     * Stores an upload session identifier so subsequent chunk submissions and the commit
     * step use the same upload session.
     *
     * This setter is purely local and does not validate the value.
     *
     * @param value session identifier emitted by the start-upload operation
     */
    public void setUploadSessionId(String value) {
        uploadSessionId.set(value);
    }

    /**
     * Resets the base client state and then every feature-specific property and
     * buffer of this client.
     */
    @Override
    public void reset() {
        super.reset();
        resetState();
    }

    /**
     * Gets or sets configuration properties by name.
     *
     * <p>Maps each recognized property name to the corresponding field, getter or
     * setter. Boolean values are returned as {@code "True"}/{@code "False"}.
     * Unrecognized names are passed to the superclass.</p>
     *
     * @param reader arguments describing the property name, operation type, and value
     * @return the property value for getters, an empty string for setters, or the
     * result of the superclass when no handler is found
     */
    @Override
    protected String handleProperty(ArgumentReader reader) throws ApiException {
        // These three account fields are read-only; a set request with these names goes to the
        // superclass.
        if (reader.isNamed("AccountHomeNamespace")
                && reader.isGet()) {
            return (accountInfo.getHomeNamespace());
        } else if (reader.isNamed("AccountHomePath")
                && reader.isGet()) {
            return (accountInfo.getHomePath());
        } else if (reader.isNamed("AccountRootNamespace")
                && reader.isGet()) {
            return (accountInfo.getRootNamespace());
        } else if (reader.isNamed("AllowCopySharedFolders")) {
            if (reader.isGet()) {
                return (allowCopySharedFolders ? "True" : "False");
            } else {
                allowCopySharedFolders = reader.getBoolean();
            }
        } else if (reader.isNamed("AllowFolderDownloads")) {
            if (reader.isGet()) {
                return (allowFolderDownloads ? "True" : "False");
            } else {
                allowFolderDownloads = reader.getBoolean();
            }
        } else if (reader.isNamed("AllowOwnershipTransfers")) {
            if (reader.isGet()) {
                return (allowOwnershipTransfers ? "True" : "False");
            } else {
                allowOwnershipTransfers = reader.getBoolean();
            }
        } else if (reader.isNamed("ClientModifiedTime")) {
            if (reader.isGet()) {
                return (clientModifiedTime.get());
            } else {
                clientModifiedTime.set(reader.getString());
            }
        } else if (reader.isNamed("CreateLinkExpiration")) {
            if (reader.isGet()) {
                return (createLinkExpiration.get());
            } else {
                createLinkExpiration.set(reader.getString());
            }
        } else if (reader.isNamed("CreateLinkPassword")) {
            if (reader.isGet()) {
                return (createLinkPassword.get());
            } else {
                createLinkPassword.set(reader.getString());
            }
        } else if (reader.isNamed("CreateLinkVisibility")) {
            if (reader.isGet()) {
                return (getCreateLinkVisibility() + "");
            } else {
                setCreateLinkVisibility(reader.getInt());
            }
        } else if (reader.isNamed("IfRevision")) {
            if (reader.isGet()) {
                return (getRevisionId());
            } else {
                setRevisionId(reader.getString());
            }
        } else if (reader.isNamed("IncludeDeleted")) {
            if (reader.isGet()) {
                return (includeDeleted ? "True" : "False");
            } else {
                includeDeleted = reader.getBoolean();
            }
        } else if (reader.isNamed("IncludeMounted")) {
            if (reader.isGet()) {
                return (includeMounted ? "True" : "False");
            } else {
                includeMounted = reader.getBoolean();
            }
        } else if (reader.isNamed("ListRevisionsMode")) {
            if (reader.isGet()) {
                return (getListRevisionsMode() + "");
            } else {
                setListRevisionsMode(reader.getInt());
            }
        } else if (reader.isNamed("MaxResults")) {
            if (reader.isGet()) {
                return (getMaxResults() + "");
            } else {
                setMaxResults(reader.getInt());
            }
        } else if (reader.isNamed("MaxRevisionResults")) {
            if (reader.isGet()) {
                return (getMaxRevisionResults() + "");
            } else {
                setMaxRevisionResults(reader.getInt());
            }
        } else if (reader.isNamed("MaxSearchResults")) {
            if (reader.isGet()) {
                return (getMaxSearchResults() + "");
            } else {
                setMaxSearchResults(reader.getInt());
            }
        } else if (reader.isNamed("MuteFileUploads")) {
            if (reader.isGet()) {
                return (muteFileUploads ? "True" : "False");
            } else {
                muteFileUploads = reader.getBoolean();
            }
        } else if (reader.isNamed("PermanentlyDelete")) {
            if (reader.isGet()) {
                return (permanentlyDelete ? "True" : "False");
            } else {
                permanentlyDelete = reader.getBoolean();
            }
        } else if (reader.isNamed("RecurseSubfolders")) {
            if (reader.isGet()) {
                return (recurseSubfolders ? "True" : "False");
            } else {
                recurseSubfolders = reader.getBoolean();
            }
        } else if (reader.isNamed("RenameIfExists")) {
            if (reader.isGet()) {
                return (isRenameIfExists() ? "True" : "False");
            } else {
                setRenameIfExists(reader.getBoolean());
            }
        } else if (reader.isNamed("ThumbnailFormat")) {
            if (reader.isGet()) {
                return (getThumbnailFormat() + "");
            } else {
                setThumbnailFormat(reader.getInt());
            }
        } else if (reader.isNamed("ThumbnailMode")) {
            if (reader.isGet()) {
                return (getThumbnailMode() + "");
            } else {
                setThumbnailMode(reader.getInt());
            }
        } else if (reader.isNamed("ThumbnailSize")) {
            if (reader.isGet()) {
                return (getThumbnailSize() + "");
            } else {
                setThumbnailSize(reader.getInt());
            }
        } else {
            return (super.handleProperty(reader));
        }

        // Setters return an empty string.
        return ("");
    }

    /**
     * Appends a name/value pair to the additional query arguments that are sent
     * with the next outbound request.
     *
     * <p>The method is local-only and does not issue any API calls.</p>
     *
     * @param name  argument key
     * @param value argument value
     */
    public void addRequestArg(String name, String value) {
        addPair(requestArgs, name, value, false);
    }

    /**
     * Copies a file or folder within Dropbox using {@code /files/copy_v2}.
     *
     * <p>The request carries the source and destination paths, the
     * {@code renameIfExists} flag and the allow-shared-folder setting. The method
     * performs network I/O.</p>
     *
     * @param resource     source item to copy
     * @param newPath      destination path for the new copy
     * @return the identifier of the newly copied item
     */
    public String copyFile(String resource, String newPath) {
        TextBuffer fromPath = new TextBuffer();
        TextBuffer toPath = new TextBuffer();

        // Validate Parameters
        validatePath("FromResource", resource, true, false, true, false, false, fromPath);
        // The renameIfExists flag is passed as the id-path flag, so an "id:" destination is
        // accepted only when renaming is on.
        validatePath("ToResourcePath", newPath, true, true, renameIfExists, false, false, toPath);

        // Move Or Copy File/Folder
        moveOrCopy(fromPath.get(), toPath.get(), true);
        selectPath("/json/metadata/id");

        return (valueString());
    }

    /**
     * Creates a new folder at the specified path using {@code /files/create_folder_v2}.
     *
     * <p>Namespace-based ({@code id:...}/...) paths are resolved first, and the
     * {@code autorename} flag follows {@code renameIfExists}. It performs network I/O
     * and returns the identifier of the new folder.</p>
     *
     * @param folderPath target folder path
     * @return identifier of the new folder
     */
    public String createFolder(String folderPath) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("NewFolderPath", folderPath, true, true, false, false, false, path);

        // Resolve Id Path, If Required
        resolveIdPath(path);

        // Build Folder Creation Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", path.get());
        putBoolean("autorename", renameIfExists);
        jsonWriter.endObject();

        // Execute Folder Creation Request
        executeRequest("https://api.dropboxapi.com/2/files/create_folder_v2", 2, jsonWriter.toText());
        selectPath("/json/metadata/id");

        return (valueString());
    }

    /**
     * Creates a shared link for a file or folder with the configured visibility,
     * password and expiration.
     *
     * <p>A password is required when the visibility is 2. The request is sent to
     * {@code /sharing/create_shared_link_with_settings}.</p>
     *
     * @param resource     file or folder path to share
     * @return shared link URL returned by Dropbox
     */
    public String createSharedLink(String resource) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("Resource", resource, true, true, true, false, false, path);

        // Visibility 2 is the password mode, and the request is refused locally when no password
        // is set.
        if (createLinkVisibility == 2
                && createLinkPassword.length() == 0) {
            throw (new ApiException(
                    202,
                    "Must set CreateLinkPassword before calling this method when CreateLinkVisibility is set to 2."
            ));
        }

        // Build Create Shared Link With Settings Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", path.get());
        jsonWriter.writeName("settings");
        jsonWriter.startObject();

        // The path buffer is reused as scratch: it holds first the visibility tag, then the
        // password.
        formatLinkVisibility(createLinkVisibility, path);
        putString("requested_visibility", path.get());
        // A password is sent only for visibility 2. Any other visibility sends an empty value,
        // which putOptional leaves out.
        path.set((createLinkVisibility == 2 ? createLinkPassword.get() : ""));

        putOptional("link_password", path.get(), 2);
        putOptional("expires", createLinkExpiration.get(), 2);

        jsonWriter.endObject();
        jsonWriter.endObject();

        // Execute Create Shared Link With Settings Request
        executeRequest(
                "https://api.dropboxapi.com/2/sharing/create_shared_link_with_settings",
                2,
                jsonWriter.toText()
        );
        selectPath("/json/url");

        return (valueString());
    }

    /**
     * Deletes or permanently removes a file or folder, depending on the
     * {@code permanentlyDelete} setting.
     *
     * <p>The revision ID is sent as {@code parent_rev} when set, and either
     * {@code files/delete_v2} or {@code files/permanently_delete} is called.</p>
     *
     * @param resource file or folder path to delete
     */
    public void deleteResource(String resource) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("Resource", resource, true, true, true, false, false, path);

        // Build Delete Resource Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", path.get());
        // An empty revision leaves parent_rev out, so the delete does not depend on the current
        // revision.
        putOptional("parent_rev", (revisionId.length() > 0 ? revisionId.substringFrom(4) : ""), 2);
        jsonWriter.endObject();

        // Perform Request
        executeRequest(
                (permanentlyDelete
                        ? "https://api.dropboxapi.com/2/files/permanently_delete"
                        : "https://api.dropboxapi.com/2/files/delete_v2"),
                2,
                jsonWriter.toText()
        );
    }

    /**
     * Downloads a file or folder, honoring thumbnails, previews, folder ZIP archives
     * and file exports based on the current download settings.
     *
     * <p>The method validates the path, loads cached or fresh metadata, checks
     * that folder downloads are allowed, and calls the matching endpoint
     * (download, export, thumbnail, preview, or download_zip). For exported files
     * written to a local file, the export extension is appended to the file name
     * when missing.</p>
     *
     * @param resource file or folder path to download
     */
    public void downloadResource(String resource) {
        // Initialize Data
        TextBuffer path = new TextBuffer();
        FileMetadata meta = new FileMetadata();
        boolean isFolder;
        boolean canExport;

        // Validate Parameters
        validatePath("Resource", resource, true, true, true, true, false, path);
        // A matching cached entry skips the metadata request; otherwise get_metadata is called.
        loadMetadata(path.get(), meta);
        isFolder = (meta.getType() == 1);

        // The folder check runs after metadata is known, so a folder blocked here costs one
        // metadata request, or none when it was cached.
        if (isFolder
                && !allowFolderDownloads) {
            throw (new ApiException(
                    607,
                    "The AllowFolderDownloads configuration setting must be enabled before attempting to download a folder resource."
            ));
        }

        // Only files with an export format take the export endpoint. Folders always download as
        // ZIP, whatever the export setting.
        canExport = !isFolder && strLength(meta.getExportAs()) > 0;

        // Build Download Resource Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", path.get());

        // Thumbnail options are added to the argument only for files in thumbnail mode; other
        // download types send just the path.
        if (!isFolder && downloadType == 1) {
            formatThumbnailFormat(thumbnailFormat, path);
            putString("format", path.get());

            formatThumbnailMode(thumbnailMode, path);
            putString("mode", path.get());

            formatThumbnailSize(thumbnailSize, path);
            putString("size", path.get());
        }

        jsonWriter.endObject();
        addQueryParam("arg", jsonWriter.toText());

        // Perform Download Resource Request
        if (isFolder) {
            resumeDownload(CONTENT_URL + "/files/download_zip", false);
        } else {
            // The export extension is added only when saving to a named local file with no output
            // stream. The comparison ignores case, so "Report.PDF" already satisfies ".pdf".
            if (canExport
                    && (localFile.length() > 0)
                    && (outputStream == null)) {
                TextBuffer ext = new TextBuffer();
                TextBuffer lowerName = new TextBuffer();

                ext.set(".");
                ext.append(meta.getExportAs());
                ext.toLower();

                lowerName.set(localFile.get());
                lowerName.toLower();

                if (!lowerName.endsWith(ext.get())) {
                    localFile.append(".");
                    localFile.append(meta.getExportAs());

                    setLocalFile(localFile.get());
                }
            }

            switch (downloadType) {
                case 0:
                    // The second argument is true only for plain downloads, not exports.
                    resumeDownload(
                            (canExport ? CONTENT_URL + "/files/export" : CONTENT_URL + "/files/download"),
                            !canExport);
                    break;

                case 1:
                    resumeDownload(CONTENT_URL + "/files/get_thumbnail", false);
                    break;

                case 2:
                    resumeDownload(CONTENT_URL + "/files/get_preview", false);
                    break;
            }
        }
    }

    /**
     * Retrieves account metadata and quota usage by calling
     * {@code users/get_current_account} and {@code users/get_space_usage}.
     *
     * <p>The method resets the local {@link Statistics} object and fills it from
     * both responses. Network I/O occurs during the calls.</p>
     */
    public void fetchAccountInfo() {
        // Initialize Data
        keepResponse = true;

        try {

            // Clear Response
            clearResponse();
            // Both responses are merged into one object, so it is cleared once before the first
            // request.
            accountInfo.reset();

            // Get Account
            emptyBody = true;

            // emptyBody must be set again before each request, because resetRequest clears it
            // after every send.
            executeRequest(
                    "https://api.dropboxapi.com/2/users/get_current_account",
                    2,
                    ""
            );

            parseAccountInfo(accountInfo);

            // Get Space Usage
            emptyBody = true;

            executeRequest(
                    "https://api.dropboxapi.com/2/users/get_space_usage",
                    2,
                    ""
            );

            parseSpaceUsage(accountInfo);

        } finally {
            // The flag is cleared even on failure, so later requests clean up their responses
            // again.
            keepResponse = false;
        }
    }

    /**
     * Fetches the most recent change cursor for a folder without enumerating
     * its contents.
     *
     * <p>The method calls {@code list_folder/get_latest_cursor} using the
     * configured recursion, include and limit options, and stores the cursor
     * with {@link #setChangeMarker(String)} (an empty string when none is
     * returned).</p>
     *
     * @param folderPath folder path whose latest cursor should be fetched
     */
    public void getLatestCursor(String folderPath) {
        // Initialize Data
        TextBuffer path = new TextBuffer();
        TextBuffer url = new TextBuffer();

        // Validate Parameters
        validatePath("FolderResource", folderPath, true, true, true, false, true, path);

        // Determine Destination Folder
        url.set(API_URL + "/files/list_folder");
        url.append("/get_latest_cursor");

        // Build Get Latest Cursor Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", path.get());

        putBoolean("recursive", recurseSubfolders);
        putBoolean("include_deleted", includeDeleted);
        putBoolean("include_mounted_folders", includeMounted);

        if (maxResults > 0) {
            putInt("limit", maxResults);
        }

        // Perform Get Latest Cursor Request
        jsonWriter.endObject();
        executeRequest(url.get(), 2, jsonWriter.toText());
        // A response without a cursor clears the change marker rather than keeping an old one.
        setChangeMarker((trySelectPath("/json/cursor") ? valueString() : ""));
    }

    /**
     * Retrieves the metadata for a specific file or folder, stores it as the only
     * entry and reports it to the listener.
     *
     * @param resource path or identifier whose metadata should be fetched
     */
    public void getMetadata(String resource) {
        // Initialize Data
        FileMetadata file = new FileMetadata();

        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("Resource", resource, true, true, true, true, false, path);

        // Build Get Metadata Request
        fetchMetadata(path.get(), file);

        // The collection is replaced, so afterward it holds exactly this one entry.
        entries.clear();
        entries.add(file);

        onFileEntry(
                file.getId(),
                file.getName(),
                file.getPath(),
                file.getType(),
                file.getContentHash(),
                file.getSize(),
                file.getSharing(),
                file.getRevision(),
                file.getModifiedTime(),
                file.isDeleted()
        );
    }

    /**
     * Lists the contents of a folder, continuing from the folder cursor or
     * change marker when one is set.
     *
     * @param folderPath folder path to enumerate
     */
    public void listFolder(String folderPath) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters & List Folder
        validatePath("FolderResource", folderPath, true, true, true, false, true, path);
        listEntries(0, path.get(), "");
    }

    /**
     * Lists the contents of a folder, continuing from the list-folder cursor
     * when one is set.
     *
     * @param folderPath folder whose listing should continue from the last cursor
     */
    public void listFolderContinuation(String folderPath) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters & List Folder
        validatePath("FolderResource", folderPath, true, true, true, false, true, path);
        listEntries(1, path.get(), "");
    }

    /**
     * Retrieves the revision history for a file; the revisions are available
     * afterward via {@link #getEntries()}.
     *
     * @param resource file path whose revisions should be listed
     */
    public void listRevisions(String resource) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters & List Revisions
        validatePath("FileResource", resource, true, true, true, false, false, path);
        listEntries(2, path.get(), "");
    }

    /**
     * Enumerates shared links and stores them locally.
     *
     * <p>The request uses the links cursor when set, otherwise the given path,
     * otherwise no body. The response is parsed into {@link #getSharedLinks()} and
     * the links cursor is updated.</p>
     *
     * @param resource path to scan for shared links
     */
    public void listSharedLinks(String resource) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("Resource", resource, true, true, true, false, true, path);

        // Build List Shared Links Request
        resetJsonWriter();

        // The cursor takes priority over the path. With neither set, the request is sent with no
        // body and no JSON content type.
        if (linksCursor.length() > 0) {
            jsonWriter.startObject();
            putString("cursor", linksCursor.get());
            jsonWriter.endObject();
        } else if (path.length() > 0) {
            jsonWriter.startObject();
            putString("path", path.get());
            jsonWriter.endObject();
        } else {
            emptyBody = true;
        }

        // Perform List Shared Links Request
        executeRequest("https://api.dropboxapi.com/2/sharing/list_shared_links", 2, jsonWriter.toText());

        // Existing links are kept only when appending and continuing from a cursor.
        if (!appendResults || linksCursor.length() == 0) {
            sharedLinks.clear();
        }

        parseSharedLinks();

        // The cursor is kept only while has_more is true, so a finished listing leaves it empty
        // and the next call starts over.
        setLinksCursor(
                (trySelectPath("/json/has_more")
                        && valueBoolean()
                        && trySelectPath("/json/cursor")
                        ? valueString()
                        : ""));
    }

    /**
     * Moves a file or folder to a new destination path using {@code /files/move_v2}.
     *
     * @param resource source path to move
     * @param newPath destination path
     */
    public void moveFile(String resource, String newPath) {
        // Initialize Data
        TextBuffer fromPath = new TextBuffer();
        TextBuffer toPath = new TextBuffer();

        // Validate Parameters
        validatePath("FromResource", resource, true, false, true, false, false, fromPath);
        validatePath("ToResourcePath", newPath, true, true, renameIfExists, false, false, toPath);

        // Move Or Copy File/Folder
        moveOrCopy(fromPath.get(), toPath.get(), false);
    }

    /**
     * Restores a specific revision of a file into a destination path using
     * {@code /files/restore}.
     *
     * @param revision revision identifier ("rev:..."); the prefix is stripped before sending
     * @param newPath destination path for the restored file
     * @return ID of the restored file
     */
    public String restoreRevision(String revision, String newPath) {
        // Initialize Data
        TextBuffer id = new TextBuffer();
        TextBuffer path = new TextBuffer();

        // Validate Parameters
        validatePath("Revision", revision, false, false, false, true, false, id);
        validatePath("ToResourcePath", newPath, true, false, false, false, false, path);

        // Build Restore Revisions Request
        id.deleteStart(4);
        resetJsonWriter();
        jsonWriter.startObject();
        putString("rev", id.get());
        putString("path", path.get());
        jsonWriter.endObject();

        // Perform Restore Revisions Request
        executeRequest("https://api.dropboxapi.com/2/files/restore", 2, jsonWriter.toText());
        selectPath("/json/id");

        return (valueString());
    }

    /**
     * Revokes a shared link via {@code /sharing/revoke_shared_link}.
     *
     * @param sharedLink shared link to revoke
     */
    public void revokeSharedLink(String sharedLink) {
        // Validate Parameters
        requireNonEmpty(sharedLink, "Invalid value provided for SharedLink.");

        // Build Revoke Shared Link Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("url", sharedLink);
        jsonWriter.endObject();

        // Perform Revoke Shared Link Request
        sendRequest("https://api.dropboxapi.com/2/sharing/revoke_shared_link", 2, jsonWriter.toText(), false);
    }

    /**
     * Searches within the provided folder path, continuing from the search
     * cursor when one is set.
     *
     * @param resource folder path to search
     * @param query search expression
     */
    public void search(String resource, String query) {
        // Initialize Data
        TextBuffer path = new TextBuffer();

        // Validate Parameters & Search
        validatePath("FolderResource", resource, true, true, true, false, true, path);
        listEntries(3, path.get(), query);
    }

    /**
     * Issues a custom API request relative to the API base URL.
     *
     * <p>The method validates the HTTP method (GET or POST) and path, sends the
     * body, stores the response data and processes an error response.</p>
     *
     * @param httpMethod HTTP method name
     * @param path request path relative to the base URL
     * @param body optional request body payload
     */
    public void callApi(String httpMethod, String path, String body) {
        // Initialize Data
        int method = lookupHttpMethod(httpMethod, 2);
        TextBuffer url = new TextBuffer();

        // Check Input Data
        if (method != 1
                && method != 2) {
            throw (new ApiException(
                    202,
                    "HttpMethod must be GET or POST."));
        }

        // This check also guarantees that charAt(0) below is safe.
        if (strLength(path) == 0) {
            throw (new ApiException(
                    202,
                    "RequestPath must not be empty."
            ));
        }

        // Build Request URL
        url.set(API_URL);

        // A missing leading slash is added, so "users/x" and "/users/x" give the same URL.
        if (path.charAt(0) != '/') {
            url.append('/');
        }

        url.append(path);

        // Perform Request
        if (strLength(body) == 0) {
            emptyBody = true;
        }

        prepareTransfer(false, -1, false);
        sendRequest(url.get(), method, body, false);
        storeResponse(uploadData, false);

        // Error bodies go through the same error handling as other calls, so a failing call throws
        // rather than returning silently.
        if (isHttpError()) {
            TextBuffer errorBody = new TextBuffer();

            getResponseBody(errorBody);
            processErrorBody(errorBody);
        }
    }

    /**
     * Uploads the current data to the given path, using the "update", "overwrite"
     * or "add" write mode depending on configuration.
     *
     * @param resource destination path for the upload
     * @return ID assigned to the uploaded file
     */
    public String uploadFile(String resource) {
        TextBuffer writeMode = new TextBuffer();
        TextBuffer path = new TextBuffer();

        // A set revision always forces "update". Otherwise "overwrite" is used only when overwrite
        // is on and renameIfExists is off, because autorename and overwrite would conflict.
        if (revisionId.length() > 0) {
            writeMode.set("update");
        } else if (!renameIfExists && overwrite) {
            writeMode.set("overwrite");
        } else {
            writeMode.set("add");
        }

        // The idPath flag is true for "update" and "overwrite", so an existing file can be
        // addressed by "id:"; "add" needs a real path.
        validatePath("NewFileResource", resource, true, true, !writeMode.equalsText("add"), false, false, path);
        uploadFileContents(path.get(), writeMode.get());
        selectPath("/json/id");

        return (valueString());
    }

    /**
     * Issues a long-poll request and returns whether changes were reported
     * before the timeout elapsed.
     *
     * <p>The timeout must be 30-480 seconds and a change marker must be set.
     * The request timeout is raised by 90 seconds for the call and restored
     * afterward.</p>
     *
     * @param timeout number of seconds the server should wait before responding
     * @return {@code true} when changes were detected, {@code false} otherwise
     */
    public boolean waitForChanges(int timeout) {
        // Check Timeout Parameter
        if (timeout < 30 || timeout > 480) {
            throw (new ApiException(
                    202,
                    "Timeout must be a value in the range 30-480 (inclusive)."
            ));
        }

        if (changeMarker.length() == 0) {
            throw (new ApiException(
                    202,
                    "ChangeMarker must be populated before calling this method."
            ));
        }


        // Build Wait For Changes Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("cursor", changeMarker.get());
        putInt("timeout", timeout);
        jsonWriter.endObject();

        // Perform Wait For Changes Request
        int savedTimeout = getTimeout();

        try {
            // The request timeout must outlast the server's wait. For example, timeout 480 gives
            // 570 seconds, so a reply arriving at the limit is not cut off locally.
            setTimeout(timeout + 90);
            // executeRawRequest reads this flag and sends the long poll without the authorization
            // header. resetRequest clears the flag afterward.
            longPollRequest = true;
            executeRequest("https://notify.dropboxapi.com/2/files/list_folder/longpoll", 2, jsonWriter.toText());

            return (trySelectPath("/json/changes")
                    && valueBoolean());
        } finally {
            // The caller's timeout is restored even when the long poll fails.
            setTimeout(savedTimeout);
        }
    }

    /**
     * Builds the JSON argument for an upload, wrapped in a session cursor and
     * commit object when a resumable upload is being finished.
     *
     * <p>The argument includes the destination path, write mode (with the
     * revision for "update"), autorename flag, client-modified time and mute
     * setting.</p>
     *
     * @param resource destination path for the uploaded file
     * @param writeMode write mode ("add", "update" or "overwrite")
     * @param sessionOffset number of bytes uploaded in the session
     * @param body buffer that receives the JSON argument
     */
    private void commitUploadSession(String resource, String writeMode, long sessionOffset, TextBuffer body) {
        // Build Commit Upload Session Request
        resetJsonWriter();
        jsonWriter.startObject();

        // The cursor/commit wrapper is used only when a session actually carried bytes. A
        // zero-length or non-resumable upload sends the plain commit fields at the top level.
        if (sessionOffset > 0
                && resumableUpload) {
            if (uploadSessionId.length() == 0) {
                throw (new ApiException(
                        508,
                        "UploadSessionId must be set before attempting to commit a resumable upload."));
            }

            jsonWriter.writeName("cursor");
            jsonWriter.startObject();
            putString("session_id", uploadSessionId.get());
            putLong("offset", sessionOffset);
            jsonWriter.endObject();

            jsonWriter.writeName("commit");
            jsonWriter.startObject();
        }

        putString("path", resource);

        // The "update" mode must be an object carrying the revision to replace. "add" and
        // "overwrite" are sent as bare strings.
        if (PlatformUtil.sameText(writeMode, "update")) {
            jsonWriter.writeName("mode");
            jsonWriter.startObject();
            putString(".tag", writeMode);
            putString("update", revisionId.substringFrom(4));
            jsonWriter.endObject();
        } else {
            putString("mode", writeMode);
        }

        putBoolean("autorename", renameIfExists);
        putOptional("client_modified", clientModifiedTime.get(), 2);
        putBoolean("mute", muteFileUploads);

        jsonWriter.endObject();

        // This closes the commit object opened above, so the outer endObject call on the following
        // lines closes the request root.
        if (sessionOffset > 0
                && resumableUpload) {
            jsonWriter.endObject();
        }

        body.set(jsonWriter.toText());
    }

    /**
     * Normalizes a path argument and validates it against the allowed formats.
     *
     * <p>The method trims a trailing slash, accepts empty values, {@code id:}
     * paths and {@code rev:} identifiers when the matching flags are set, and
     * otherwise requires a slash-rooted path. It stores the result in
     * {@code value} and throws {@link ApiException} with code {@code 604} when
     * the input is not valid.</p>
     *
     * @param paramName name used in error messages
     * @param path raw path supplied by the caller
     * @param folderPath whether slash-rooted paths are acceptable
     * @param namespacePath whether {@code id:.../...} paths are acceptable
     * @param idPath whether plain {@code id:} IDs are acceptable
     * @param revisionId whether {@code rev:} IDs are acceptable
     * @param allowEmpty whether an empty value is acceptable
     * @param value buffer updated with the normalized path
     */
    private void validatePath(String paramName,
                              String path,
                              boolean folderPath,
                              boolean namespacePath,
                              boolean idPath,
                              boolean revisionId,
                              boolean allowEmpty,
                              TextBuffer value) {
        // Initialize Data
        TextBuffer normalized = new TextBuffer();

        // Normalize Path
        normalized.set(path);

        // Only one trailing slash is removed. For example, "/a/b/" becomes "/a/b", while "/a//"
        // becomes "/a/".
        if (normalized.length() > 0
                && normalized.charAt(normalized.length() - 1) == '/') {
            normalized.truncate(0, normalized.length() - 1);
        }

        // Check Path Format
        if ((allowEmpty && normalized.length() == 0)
                || (namespacePath && isNamespacePath(normalized.get()))
                || (idPath && isIdPath(normalized.get()))
                || (revisionId && isRevisionId(normalized.get()))) {
            value.set(normalized.get());
            return;
        }

        // A relative value gets a leading slash, so "docs" is stored as "/docs". value is appended
        // to rather than replaced, so callers must pass an empty buffer.
        if (folderPath && normalized.length() > 0) {
            if (normalized.charAt(0) != '/') {
                value.set("/");
            }

            value.append(normalized.get());

            if (isFolderPath(value.get())) {
                return;
            }

            // The prefixed path failed isFolderPath, for example "/" alone or a path containing
            // "id:". The partial result is discarded before the 604 is thrown.
            value.clear();
        }

        normalized.format("Invalid value \"%s\" provided for the '%s' parameter.", path, paramName);

        throw (new ApiException(604, normalized.get()));
    }

    /**
     * Performs a move or copy depending on the {@code copy} flag, using the
     * {@code move_v2} or {@code copy_v2} endpoints.
     *
     * <p>The request carries the source and destination paths, the
     * {@code renameIfExists} flag, and either the allow-shared-folder (copy) or
     * allow-ownership-transfer (move) setting.</p>
     *
     * @param resource source path
     * @param newPath destination path
     * @param copy {@code true} to copy instead of move
     */
    private void moveOrCopy(String resource, String newPath, boolean copy) {
        // Build Move/Copy File/Folder Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("from_path", resource);
        putString("to_path", newPath);
        putBoolean("autorename", renameIfExists);
        putBoolean(
                (copy ? "allow_shared_folder" : "allow_ownership_transfer"),
                (copy ? allowCopySharedFolders : allowOwnershipTransfers)
        );
        jsonWriter.endObject();

        // Perform Move/Copy File/Folder Request
        executeRequest(
                (copy
                        ? "https://api.dropboxapi.com/2/files/copy_v2"
                        : "https://api.dropboxapi.com/2/files/move_v2"),
                2,
                jsonWriter.toText()
        );
    }

    /**
     * Downloads from the given content endpoint, adding a Range header to
     * resume after bytes already received.
     *
     * <p>The previous extra headers are restored afterward, and the received
     * data is stored in the data buffer.</p>
     *
     * @param url download endpoint
     * @param immediate flag passed to the download preparation and response storage
     */
    private void resumeDownload(String url, boolean immediate) {
        // Initialize Data
        TextBuffer headers = new TextBuffer();
        TextBuffer savedHeaders = new TextBuffer();
        savedHeaders.set(getOtherHeaders());

        try {
            // Prepare For Resume Download Endpoint
            prepareDownload(immediate);

            // Check For Bytes Received
            if (transferredBytes > 0) {
                headers.set(getOtherHeaders());

                // Extra headers are CRLF-separated lines, so a line break is added before the
                // Range line when the existing text lacks one.
                if (headers.length() > 0
                        && !headers.endsWith("\r\n")) {
                    headers.append("\r\n");
                }

                headers.append("Range: bytes=");
                headers.appendNumber(transferredBytes);
                headers.append("-\r\n");

                setOtherHeaders(headers.get());
            }

            // Download endpoints take their argument in the query string and send no body, so the
            // JSON content type is dropped for this request.
            emptyBody = true;

            beginDownload(immediate);

            sendRequest(url, 2, "", false);

        } finally {
            setOtherHeaders(savedHeaders.get());
            endDownload();
        }

        // The response is stored only after endDownload has run in the finally block.
        storeResponse(uploadData, immediate);
    }

    /**
     * Searches the entries collection for a metadata record matching the
     * supplied path or identifier.
     *
     * @param resource path or identifier being searched for
     * @return matching metadata instance or {@code null}
     */
    private FileMetadata findCachedEntry(String resource) {
        if (strLength(resource) == 0) {
            return (null);
        }

        for (int i = 0; i < entries.size(); i++) {
            FileMetadata file = (FileMetadata) entries.get(i);

            // Ids and revisions match without regard to case. Paths must match exactly, and
            // entries hold lowercase paths, so mixed-case input misses the cache.
            if (PlatformUtil.sameText(resource, file.getId())
                    || compareStrings(resource, file.getPath()) == 0
                    || PlatformUtil.sameText(resource, file.getRevision())) {
                return (file);
            }
        }

        return (null);
    }

    /**
     * Populates the provided {@link FileMetadata} instance either from the
     * entries collection or, if no entry matches, by issuing a metadata request.
     *
     * @param resource path or identifier to inspect
     * @param file metadata holder that will receive the data
     */
    private void loadMetadata(String resource, FileMetadata file) {
        FileMetadata cachedEntry = findCachedEntry(resource);

        if (cachedEntry != null) {
            file.copyFrom(cachedEntry);
        } else {
            fetchMetadata(resource, file);
        }
    }

    /**
     * Converts an account type tag into 0 (basic), 1 (pro) or 2 (any other).
     *
     * @param code account type tag
     * @return numeric account type
     */
    private int parseAccountType(String code) {
        if (PlatformUtil.sameText(code, "basic")) {
            return (0);
        } else if (PlatformUtil.sameText(code, "pro")) {
            return (1);
        } else {
            return (2);
        }
    }

    /**
     * Converts a shared-link visibility tag into its numeric value; unknown
     * tags map to 4.
     *
     * @param mode visibility tag
     * @return numeric visibility
     */
    private int parseLinkVisibility(String mode) {
        if (PlatformUtil.sameText(mode, "public")) {
            return (0);
        } else if (PlatformUtil.sameText(mode, "team_only")) {
            return (1);
        } else if (PlatformUtil.sameText(mode, "password")) {
            return (2);
        } else if (PlatformUtil.sameText(mode, "team_and_password")) {
            return (3);
        } else {
            return (4);
        }
    }

    /**
     * Writes the visibility tag for a numeric shared-link visibility into
     * {@code value}, defaulting to {@code "public"}.
     *
     * @param mode numeric visibility
     * @param value buffer that receives the tag
     */
    private void formatLinkVisibility(int mode, TextBuffer value) {
        switch (mode) {
            case 1:
                value.set("team_only");
                break;

            case 2:
                value.set("password");
                break;

            case 3:
                value.set("team_and_password");
                break;

            case 4:
                value.set("shared_folder_only");
                break;

            // Any value other than 1 to 4 falls back to "public".
            default:
                value.set("public");
        }
    }

    /**
     * Writes the revision list mode ({@code "path"} for 1, {@code "id"} for 2)
     * into {@code value}; other modes throw {@link ApiException}.
     *
     * @param mode revision listing mode
     * @param value buffer that receives the mode
     */
    private void formatRevisionsMode(int mode, TextBuffer value) {
        if (mode == 1) {
            value.set("path");
        } else if (mode == 2) {
            value.set("id");
        } else {
            // Mode 0 must be resolved before this call; listEntries does that.
            throw (new ApiException(
                    508,
                    "Invalid list revisions mode."
            ));
        }
    }

    /**
     * Writes the search file status ({@code "deleted"} for 1, otherwise
     * {@code "active"}) into {@code value}.
     *
     * @param mode search mode
     * @param value buffer that receives the file status
     */
    private void formatDeletedMode(int mode, TextBuffer value) {
        if (mode == 1) {
            value.set("deleted");
        } else {
            value.set("active");
        }
    }

    /**
     * Retrieves metadata for a path by issuing {@code files/get_metadata}
     * and populating the provided {@link FileMetadata} instance.
     *
     * @param resource path or identifier to query
     * @param file metadata holder that will receive the parsed fields
     */
    protected void fetchMetadata(String resource, FileMetadata file) {
        // Build Get Metadata Request
        resetJsonWriter();
        jsonWriter.startObject();
        putString("path", resource);
        putBoolean("include_deleted", includeDeleted);
        jsonWriter.endObject();

        // Perform Get Metadata Request
        executeRequest("https://api.dropboxapi.com/2/files/get_metadata", 2, jsonWriter.toText());
        parseEntry("/json", file);
    }

    /**
     * Writes the thumbnail format ({@code "png"} for 1, otherwise {@code "jpeg"})
     * into {@code value}.
     *
     * @param mode thumbnail format
     * @param value buffer that receives the format
     */
    private void formatThumbnailFormat(int mode, TextBuffer value) {
        if (mode == 1) {
            value.set("png");
        } else {
            value.set("jpeg");
        }
    }

    /**
     * Writes the thumbnail resize mode ({@code "bestfit"}, {@code "fitone_bestfit"}
     * or {@code "strict"}) into {@code value}.
     *
     * @param mode thumbnail mode
     * @param value buffer that receives the mode
     */
    private void formatThumbnailMode(int mode, TextBuffer value) {
        switch (mode) {
            case 1:
                value.set("bestfit");
                break;

            case 2:
                value.set("fitone_bestfit");
                break;

            default:
                value.set("strict");
        }
    }

    /**
     * Writes the thumbnail size token (for example {@code w128h128}) for the
     * given preset into {@code value}, defaulting to {@code w64h64}.
     *
     * @param size thumbnail size preset
     * @param value buffer that receives the size token
     */
    private void formatThumbnailSize(int size, TextBuffer value) {
        switch (size) {
            case 0:
                value.set("w32h32");
                break;

            case 2:
                value.set("w128h128");
                break;

            case 3:
                value.set("w256h256");
                break;

            case 4:
                value.set("w480h320");
                break;

            case 5:
                value.set("w640h480");
                break;

            case 6:
                value.set("w960h640");
                break;

            case 7:
                value.set("w1024h768");
                break;

            case 8:
                value.set("w2048h1536");
                break;

            // Preset 1, and any value not listed, falls back to "w64h64".
            default:
                value.set("w64h64");
        }
    }

    /**
     * Returns {@code true} when {@code resource} is empty, or is longer than one
     * character, begins with a slash and does not contain {@code id:}.
     *
     * @param resource normalized path
     * @return {@code true} when the path is a valid slash-rooted path
     */
    private boolean isFolderPath(String resource) {
        int len = strLength(resource);

        // An empty string passes here. validatePath reaches this check only with a non-empty
        // value, so an empty path is accepted only through allowEmpty. A lone "/" fails because
        // len must exceed 1.
        return (len == 0
                || (len > 1
                && compareStart("/", resource, 1) == 0
                && resource.contains("id:") == false));
    }

    /**
     * Detects paths that begin with {@code id:} followed by an identifier and
     * at least one path segment, such as {@code id:1234/foo}.
     *
     * @param resource normalized path to inspect
     * @return {@code true} when the path matches the format
     */
    private boolean isNamespacePath(String resource) {
        // The length must exceed 6 and a slash must occur at index 4 or later. "id:a/b" (6
        // characters) is rejected, while "id:ab/c" passes. "id:/x" also fails, because its first
        // slash is at index 3.
        return (strLength(resource) > 6
                && compareStart("id:", resource, 3) == 0
                && resource.indexOf('/', 4) >= 4);
    }

    /**
     * Detects identifiers that start with {@code id:} and contain no slash.
     *
     * @param resource normalized path to inspect
     * @return {@code true} when the string is a plain id
     */
    private boolean isIdPath(String resource) {
        // "id:" alone is rejected by the length test. Any slash disqualifies the value, so it
        // falls under isNamespacePath instead.
        return (strLength(resource) > 3
                && compareStart("id:", resource, 3) == 0
                && resource.indexOf('/') == -1);
    }

    /**
     * Returns {@code true} when the string is more than four characters long
     * and begins with {@code rev:}.
     *
     * @param resource normalized path or identifier
     * @return {@code true} when the value is a revision ID
     */
    private boolean isRevisionId(String resource) {
        // The value must be longer than 4 characters, so a bare "rev:" is not a revision id.
        // restoreRevision relies on this before it strips the four-character prefix.
        return (strLength(resource) > 4
                && compareStart("rev:", resource, 4) == 0);
    }

    /**
     * Issues one of the listing requests depending on {@code listKind}:
     * 0 = folder listing, 1 = folder listing continuation, 2 = revisions,
     * 3 = search.
     *
     * <p>The method builds the request, posts it, clears the entries unless
     * results are being appended to a continued listing of the same kind,
     * parses the entries, and stores the next cursor or change marker.</p>
     *
     * @param listKind listing kind
     * @param resource path, identifier, or folder to query
     * @param query search expression (used only for searches)
     */
    private void listEntries(int listKind, String resource, String query) {
        // Initialize Data
        TextBuffer path = new TextBuffer();
        TextBuffer option = new TextBuffer();
        boolean continuation = false;

        // Build List Response
        resetJsonWriter();
        jsonWriter.startObject();

        switch (listKind) {
            case 0:
            case 1:
                TextBuffer cursor = new TextBuffer();

                // Mode 1 reads only listFolderCursor. Mode 0 prefers folderCursor and falls back
                // to changeMarker. A non-empty folderCursor is the only thing that counts as a
                // continuation for appending, so listing from a change marker clears the entries.
                if (listKind == 1) {
                    continuation = listFolderCursor.length() > 0;
                    cursor.append(listFolderCursor);
                } else {
                    continuation = folderCursor.length() > 0;
                    cursor.append(continuation ? folderCursor : changeMarker);
                }

                path.set(API_URL + "/files/list_folder");

                // Any cursor switches to the /continue endpoint. That endpoint takes only the
                // cursor, so the recursion, include and limit options apply only to the first
                // page.
                if (cursor.length() > 0) {
                    path.append("/continue");

                    putString("cursor", cursor.get());
                } else {
                    putString("path", resource);

                    putBoolean("recursive", recurseSubfolders);
                    putBoolean("include_deleted", includeDeleted);
                    putBoolean("include_mounted_folders", includeMounted);

                    if (maxResults > 0) {
                        putInt("limit", maxResults);
                    }
                }
                break;

            case 2:
                // A listRevisionsMode of 0 means pick automatically. A plain "id:..." value lists
                // by id (2); anything else lists by path (1). formatRevisionsMode accepts only 1
                // or 2, so this expression must never produce 0.
                int revisionsMode = (listRevisionsMode != 0
                        ? listRevisionsMode
                        : (isIdPath(resource)
                        ? 2
                        : 1));

                path.set(API_URL + "/files/list_revisions");
                formatRevisionsMode(revisionsMode, option);

                putString("path", resource);
                putString("mode", option.get());

                if (maxRevisionResults > 0) {
                    putInt("limit", maxRevisionResults);
                }
                break;

            case 3:
                if (searchCursor.length() > 0) {
                    continuation = true;

                    path.set(API_URL + "/files/search/continue_v2");

                    putString("cursor", searchCursor.get());
                } else {
                    StringList filters = new StringList();

                    path.set(API_URL + "/files/search_v2");

                    putString("query", query);

                    jsonWriter.writeName("options");
                    jsonWriter.startObject();

                    putOptional("path", resource, 2);

                    formatDeletedMode(searchMode, option);
                    putString("file_status", option.get());
                    putBoolean("filename_only", filenameOnly);

                    // The same StringList is reused for categories and extensions. This relies on
                    // split replacing the list's contents; an empty source string lets
                    // putOptionalList omit the key.
                    split(fileCategories.get(), ",", filters);
                    putOptionalList("file_categories", filters, 2);

                    split(fileExtensions.get(), ",", filters);
                    putOptionalList("file_extensions", filters, 2);

                    // -1, the default, and any non-positive value leave max_results out, so the
                    // server's default page size applies.
                    if (maxSearchResults > 0) {
                        putInt("max_results", maxSearchResults);
                    }

                    jsonWriter.endObject();
                }
                break;
        }

        jsonWriter.endObject();

        // Perform List Response
        executeRequest(path.get(), 2, jsonWriter.toText());

        // Earlier entries are kept only when all three hold: appendResults is on, the previous
        // listing used the same listKind, and this request continued from a cursor. A fresh folder
        // listing, a switch from search to folder listing, or a revision query (which never sets
        // continuation) always starts from an empty collection.
        if (!appendResults
                || lastMode != listKind
                || !continuation) {
            entries.clear();
        }

        parseEntries();

        if (listKind != 2) {
            // has_more decides which cursor is kept. While more pages remain, the cursor continues
            // paging. On the last page of a folder listing, the cursor becomes the change marker
            // for later long polls.
            boolean moreEntries = (trySelectPath("/json/has_more")
                    && valueBoolean());

            switch (listKind) {
                case 0:
                    setFolderCursor(
                            (moreEntries
                                    && trySelectPath("/json/cursor")
                                    ? valueString()
                                    : "")
                    );

                    // The final page's cursor becomes the change marker
                    setChangeMarker(
                            (!moreEntries
                                    && trySelectPath("/json/cursor")
                                    ? valueString()
                                    : "")
                    );
                    break;

                case 1:
                    setListFolderCursor(
                            (moreEntries
                                    && trySelectPath("/json/cursor")
                                    ? valueString()
                                    : "")
                    );
                    break;

                case 3:
                    setSearchCursor(
                            (moreEntries
                                    && trySelectPath("/json/cursor")
                                    ? valueString()
                                    : "")
                    );
                    break;
            }
        }

        // Record the mode only after a successful parse. A failed request leaves lastMode
        // unchanged, so the next call compares against the last listing that actually completed.
        lastMode = listKind;
    }

    /**
     * Copies account attributes from the parsed JSON response into the
     * supplied {@link Statistics} instance.
     *
     * @param info destination object that will receive the parsed values
     */
    private void parseAccountInfo(Statistics info) {
        if (trySelectPath("/json/country")) {
            info.setCountry(valueString());
        }

        if (trySelectPath("/json/name/display_name")) {
            info.setDisplayName(valueString());
        }

        if (trySelectPath("/json/email")) {
            info.setEmail(valueString());
        }

        if (trySelectPath("/json/name/given_name")) {
            info.setGivenName(valueString());
        }

        if (trySelectPath("/json/root_info/home_path")) {
            info.setHomePath(valueString());
        }

        if (trySelectPath("/json/root_info/home_namespace_id")) {
            info.setHomeNamespace(valueString());
        }

        if (trySelectPath("/json/account_id")) {
            info.setAccountId(valueString());
        }

        if (trySelectPath("/json/name/surname")) {
            info.setSurname(valueString());
        }

        if (trySelectPath("/json/root_info/root_namespace_id")) {
            info.setRootNamespace(valueString());
        }

        if (trySelectPath("/json/team/id")) {
            info.setTeamId(valueString());
        }

        if (trySelectPath("/json/team_member_id")) {
            info.setTeamMemberId(valueString());
        }

        if (trySelectPath("/json/team/name")) {
            info.setTeamName(valueString());
        }

        if (trySelectPath("/json/account_type/.tag")) {
            info.setAccountType(parseAccountType(valueString()));
        }
    }

    /**
     * Copies storage usage and allocation values from the parsed response into
     * the provided {@link Statistics} instance.
     *
     * <p>For team allocations, the user's allocation falls back to the team
     * allocation when it is zero.</p>
     *
     * @param info destination for the parsed quota values
     */
    private void parseSpaceUsage(Statistics info) {
        if (trySelectPath("/json/used")) {
            info.setUsed(valueLong());
        }

        // selectPath, unlike trySelectPath, is used here, so the allocation tag is treated as
        // required. Only "individual" is handled separately; every other tag takes the team
        // branch.
        selectPath("/json/allocation/.tag");
        if (PlatformUtil.sameText("individual", valueString())) {
            if (trySelectPath("/json/allocation/allocated")) {
                info.setAllocated(valueLong());
            }
        } else {
            if (trySelectPath("/json/allocation/allocated")) {
                info.setTeamAllocated(valueLong());
            }

            if (trySelectPath("/json/allocation/used")) {
                info.setTeamUsed(valueLong());
            }

            if (trySelectPath("/json/allocation/user_within_team_space_allocated")) {
                info.setAllocated(valueLong());
            }

            // When user_within_team_space_allocated is absent or 0, the team's total is reported
            // instead. For example, a team allocation of 1000 with no per-user cap gives allocated
            // = 1000.
            if (info.getAllocated() == 0) {
                info.setAllocated(info.getTeamAllocated());
            }
        }
    }

    /**
     * Adds the entries of the most recent listing or search response to the
     * entries collection and reports each one to the listener.
     *
     * <p>Search responses are read from {@code matches}, others from
     * {@code entries}. When the response marks the item as deleted, every
     * entry is flagged as deleted.</p>
     */
    private void parseEntries() {
        TextBuffer path = new TextBuffer();

        // is_deleted appears at the top level of some responses. When it is true, every parsed
        // entry is flagged as deleted, whatever its own tag says.
        boolean deleted = trySelectPath("/json/is_deleted") && valueBoolean();
        boolean searchResults = trySelectPath("/json/matches");

        if (!searchResults) {
            selectPath("/json/entries");
        }

        int cnt = childCount();

        // JSON child indices are 1-based here, so the first entry is "/json/entries/[1]". Search
        // results nest the metadata two levels deeper.
        for (int i = 1; i <= cnt; i++) {
            FileMetadata file = new FileMetadata();

            path.format(
                    (searchResults ? "/json/matches/[%d]/metadata/metadata" : "/json/entries/[%d]"),
                    i
            );

            parseEntry(path.get(), file);

            if (deleted) {
                file.setDeleted(true);
            }

            entries.add(file);

            onFileEntry(
                    file.getId(),
                    file.getName(),
                    file.getPath(),
                    file.getType(),
                    file.getContentHash(),
                    file.getSize(),
                    file.getSharing(),
                    file.getRevision(),
                    file.getModifiedTime(),
                    file.isDeleted()
            );
        }
    }

    /**
     * Parses a single entry object at the specified JSON path into the supplied
     * {@link FileMetadata} instance.
     *
     * <p>The method reads the type tag, name and lowercase path; for entries that
     * are not deleted it also reads the id and sharing information, and for files
     * the timestamps, export format, content hash, revision and size.</p>
     *
     * @param path JSON path for the entry (e.g., {@code "/json/entries/[1]"})
     * @param file metadata instance that will receive the parsed values
     */
    private void parseEntry(String path, FileMetadata file) {
        TextBuffer s = new TextBuffer();
        boolean isFile = true;

        // With no tag, the entry is treated as a file that is not deleted.
        if (hasPath(path, "/.tag")) {
            s.set(valueString());

            file.setDeleted(s.equalsText("deleted"));
            isFile = (!s.equalsText("folder"));
        }

        file.setType((isFile ? 0 : 1));

        if (hasPath(path, "/name")) {
            file.setName(valueString());
        }

        if (hasPath(path, "/path_lower")) {
            file.setPathLower(valueString());
        }

        // Deleted entries carry only a tag, a name and a lowercase path. Returning here leaves the
        // id, sharing and file fields at whatever the holder already had.
        if (file.isDeleted()) {
            return;
        }

        if (hasPath(path, "/id")) {
            file.setId(valueString());
        }

        // Sharing defaults to 0. When several flags are true, traverse_only (2) and no_access (3)
        // win over read_only (1), and those two apply only to folders.
        file.setSharing(0);

        if (hasPath(path, "/sharing_info")) {
            if (!isFile
                    && hasPath(path, "/sharing_info/traverse_only")
                    && valueBoolean()) {
                file.setSharing(2);
            } else if (!isFile
                    && hasPath(path, "/sharing_info/no_access")
                    && valueBoolean()) {
                file.setSharing(3);
            } else if (hasPath(path, "/sharing_info/read_only")
                    && valueBoolean()) {
                file.setSharing(1);
            }

            if (!isFile && hasPath(path, "/sharing_info/shared_folder_id")) {
                file.setSharedFolderId(valueString());
            }

            if (hasPath(path, "/sharing_info/parent_shared_folder_id")) {
                file.setParentSharedFolderId(valueString());
            }
        }

        if (isFile) {
            if (hasPath(path, "/client_modified")) {
                file.setClientModified(valueString());
            }

            if (hasPath(path, "/export_info/export_as")) {
                file.setExportAs(valueString());
            }

            if (hasPath(path, "/content_hash")) {
                file.setContentHash(valueString());
            }

            if (hasPath(path, "/server_modified")) {
                file.setServerModified(valueString());
            }

            if (hasPath(path, "/rev")) {
                // The prefix is added so revisions compare equal to values given to setRevisionId.
                // An empty server value yields exactly "rev:" (4 characters) and is not stored.
                s.set("rev:");
                s.append(valueString());

                if (s.length() > 4) {
                    file.setRevision(s.get());
                }
            }

            if (hasPath(path, "/size")) {
                file.setSize(valueLong());
            }
        }
    }

    /**
     * Parses the shared links of the response into {@link SharedLinkInfo}
     * objects, adds them to the shared-link collection and reports each one to
     * the listener.
     */
    private void parseSharedLinks() {
        TextBuffer path = new TextBuffer();
        int cnt;

        selectPath("/json/links");
        cnt = childCount();

        for (int i = 1; i <= cnt; i++) {
            SharedLinkInfo link = new SharedLinkInfo();

            path.format("/json/links/[%d]", i);
            parseSharedLink(path.get(), link);
            sharedLinks.add(link);

            onSharedLink(
                    link.getUrl(),
                    link.getName(),
                    link.getId(),
                    link.getPath(),
                    link.getLinkType(),
                    link.getVisibility(),
                    link.getExpires()
            );
        }
    }

    /**
     * Populates a {@link SharedLinkInfo} instance from the shared-link entry at
     * {@code path}. Throws {@link ApiException} when the type tag is missing.
     *
     * @param path JSON path for the link (for example {@code "/json/links/[1]"})
     * @param link shared-link details to populate
     */
    private void parseSharedLink(String path, SharedLinkInfo link) {
        // The type tag is required, and the whole listing fails on a link without one.
        if (hasPath(path, "/.tag") == false) {
            throw (new ApiException(
                    600,
                    "Cannot parse shared link."
            ));
        }

        // Any tag other than "file" is treated as a folder link (1).
        link.setLinkType((PlatformUtil.sameText("file", valueString()) ? 0 : 1));

        if (hasPath(path, "/link_permissions/can_revoke")) {
            link.setCanRevoke(valueBoolean());
        }

        if (hasPath(path, "/expires")) {
            link.setExpires(valueString());
        }

        if (hasPath(path, "/id")) {
            link.setId(valueString());
        }

        if (hasPath(path, "/name")) {
            link.setName(valueString());
        }

        if (hasPath(path, "/path_lower")) {
            link.setPath(valueString());
        }

        if (hasPath(path, "/url")) {
            link.setUrl(valueString());
        }

        if (hasPath(path, "/link_permissions/resolved_visibility/.tag")) {
            link.setVisibility(parseLinkVisibility(valueString()));
        }
    }

    /**
     * Replaces the {@code id:...} prefix of a namespace path
     * ({@code id:.../...}) with the path of that item, looked up through its
     * metadata. Other paths are left untouched.
     *
     * @param path buffer containing the original path; updated in place
     */
    private void resolveIdPath(TextBuffer path) {
        // Check For Unsupported Path(s)
        if (!isNamespacePath(path.get())) {
            return;
        }

        // Initialize Data
        TextBuffer ns = new TextBuffer();
        FileMetadata file = new FileMetadata();

        ns.set(path.get());
        // The buffer keeps only the text before the first slash. "id:abc/x/y" becomes "id:abc",
        // which is then resolved to that item's path.
        ns.truncate(0, ns.indexOf('/'));

        // Resolve Path
        fetchMetadata(ns.get(), file);
        // This replaces the "id:" prefix with the resolved path, so "id:abc/new" becomes "<path of
        // abc>/new".
        path.replace(ns.get(), file.getPath());
    }

    /**
     * Performs the upload workflow: the data is staged in a temporary file when
     * required, then sent either through a resumable upload session followed by
     * {@code upload_session/finish}, or in a single request to {@code files/upload}.
     *
     * <p>The content type, extra headers and transfer mode are restored and a
     * temporary file is deleted in a {@code finally} block.</p>
     *
     * @param resource destination path
     * @param writeMode write mode ("add", "overwrite" or "update")
     */
    private void uploadFileContents(String resource,
                                    String writeMode) {
        // Check For Upload Session Id
        if (resumableUpload
                && transferredBytes > 0
                && uploadSessionId.length() == 0) {
            throw (new ApiException(
                    609,
                    "UploadSessionId must be set before attempting to resume an upload."));
        }

        // Prepare Upload File Endpoint
        prepareUpload();

        // Initialize Data
        TextBuffer tempPath = new TextBuffer();
        long filesize = dataLength(uploadData);
        boolean tempCreated = false;

        // When a temp file is used, filesize is re-read from the file. With a stream it can start
        // at 0, so the file length is what decides between the chunked and single-request paths.
        if ((filesize > 0 || uploadStream != null)
                && needsTempFile()) {
            createTempFile(tempPath);
            try {
                writeTempFile(tempPath.get(), true, uploadData, uploadStream);
            } catch (RuntimeException e) {
                deleteFile(tempPath.get());
                throw e;
            }

            tempCreated = true;
            filesize = fileSize(tempPath.get());
        }

        TextBuffer savedContentType = new TextBuffer();
        TextBuffer savedHeaders = new TextBuffer();
        int savedTransferMode = getTransferMode();

        try {

            // Prepare Request
            savedContentType.set(getContentType());
            savedHeaders.set(getOtherHeaders());

            clearResponse();
            setContentType("application/octet-stream");

            keepResponse = true;

            // Get Commit String
            TextBuffer commitArg = new TextBuffer();

            // Transfer mode 0 is set only for chunking. The saved previous mode is restored
            // in the finally block whichever path ran.
            if (filesize > 0 && resumableUpload) {
                setTransferMode(0);
                uploadChunks(filesize, uploadData, tempPath.get());
                commitUploadSession(resource, writeMode, filesize, commitArg);
                addQueryParam("arg", commitArg.get());

                executeRequest("https://content.dropboxapi.com/2/files/upload_session/finish", 2, "");
                // A finished session cannot be appended to again. Clearing the id makes the next
                // resumable upload start a new session.
                uploadSessionId.clear();
            } else {
                commitUploadSession(resource, writeMode, filesize, commitArg);
                addQueryParam("arg", commitArg.get());

                finishUpload(filesize, tempPath.get());
            }
        } finally {
            // The temp file is deleted only when this call created it, even when the upload
            // throws.
            if (tempCreated) {
                deleteFile(tempPath.get());
            }

            setContentType(savedContentType.get());
            setOtherHeaders(savedHeaders.get());
            setTransferMode(savedTransferMode);

            keepResponse = false;
            resetRequest();
        }
    }

    /**
     * Sends a non-chunked upload to {@code files/upload}: the in-memory data when
     * no file path is given, otherwise through the file-based request.
     *
     * @param filesize number of bytes to upload
     * @param tempPath path of the staged file, or empty for in-memory data
     */
    private void finishUpload(long filesize,
                              String tempPath) {
        try {
            // Perform Request
            setContentLength(filesize);

            if (PlatformUtil.isBlank(tempPath)) {
                executeRawRequest(
                        "https://content.dropboxapi.com/2/files/upload",
                        2,
                        uploadData.getBytes(),
                        uploadData.length(),
                        true
                );
            } else {
                executeRequest("https://content.dropboxapi.com/2/files/upload", 2, "");
            }
        } finally {
            endUpload();
        }
    }

    /**
     * Uploads a single chunk of a resumable upload, using
     * {@code files/upload_session/start} when no session exists yet and
     * {@code files/upload_session/append_v2} otherwise.
     *
     * <p>On the first chunk the returned session ID is stored; afterwards the
     * transferred byte count is advanced by the chunk length.</p>
     *
     * @param chunk chunk payload to send
     * @param offset offset of the chunk
     */
    @Override
    protected void uploadChunk(ByteChunk chunk, long offset) {
        // Check For First Chunk
        boolean firstChunk = (uploadSessionId.length() == 0);

        // Build Request
        if (firstChunk == false) {
            TextBuffer arg = new TextBuffer();

            // The offset is the count of bytes already sent, taken before this chunk is added.
            // Chunks of 100 bytes are sent at offsets 0, 100, 200 and so on.
            arg.format("{\"cursor\":{\"session_id\":\"%s\",\"offset\":%d}}", uploadSessionId.get(), transferredBytes);

            addQueryParam("arg", arg.get());
        }

        // Write To Dropbox
        executeRawRequest(
                (firstChunk
                        ? "https://content.dropboxapi.com/2/files/upload_session/start"
                        : "https://content.dropboxapi.com/2/files/upload_session/append_v2"),
                2,
                chunk.getBytes(),
                chunk.length(),
                firstChunk
        );

        // Save Upload Session ID
        if (firstChunk) {
            // Without a session id, no later chunk or the finish step could be addressed, so
            // failing here stops the upload early.
            if (trySelectPath("/json/session_id") == false) {
                throw (new ApiException(
                        600,
                        "Failed to create upload session."
                ));
            }

            uploadSessionId.set(valueString());
        }

        // This must run after the request succeeds, so a failed chunk is resent at the same
        // offset.
        transferredBytes += chunk.length();
    }

    /**
     * Composes the final request URL from the base URL and the pending query
     * parameters.
     *
     * <p>Unless query parameters are skipped, the request arguments and any query
     * string already present in the base URL are added to the query parameters,
     * which are then appended URL-encoded.</p>
     *
     * @param baseUrl starting endpoint
     * @param combinedUrl buffer that receives the assembled URL
     */
    private void buildUrl(String baseUrl, TextBuffer combinedUrl) {
        // Set Request URL
        combinedUrl.set(baseUrl);
        combinedUrl.trim();

        // When skipQueryParams is set, the base URL is used as given, and neither request
        // arguments nor pending query parameters are added.
        if (skipQueryParams) {
            return;
        }

        for (int i = 0; i < requestArgs.size(); i++) {
            NameValuePair arg = (NameValuePair) requestArgs.get(i);

            addQueryParam(arg.getName(), arg.getValue());
        }

        // A query string already in the URL is split off and re-added as separate parameters.
        // Every pair is then encoded once, the same way. For example, "u?a=1&b" becomes parameters
        // a=1 and b with an empty value.
        int pos = combinedUrl.indexOf('?');

        if (pos > -1) {
            StringList args = new StringList();

            split(combinedUrl.substringFrom(pos + 1), "&", args);
            combinedUrl.truncate(0, pos);

            TextBuffer name = new TextBuffer();
            TextBuffer value = new TextBuffer();

            for (int i = 0; i < args.size(); i++) {
                name.set(args.get(i));

                pos = name.indexOf('=');

                if (pos < 0
                        || pos >= name.length() - 1) {
                    value.clear();
                    name.truncate(0, (pos < 0 ? name.length() : pos));
                } else if (pos > 0) {
                    value.set(name.substringFrom(pos + 1));
                    name.truncate(0, pos);
                } else {
                    continue;
                }

                addQueryParam(name.get(), value.get());
            }
        }

        // Add Additional Parameters, If Any
        for (int i = 0; i < queryParams.size(); i++) {
            NameValuePair nvp = (NameValuePair) queryParams.get(i);

            // Only the first parameter is introduced with '?', because any original query string
            // was removed above.
            combinedUrl.append((i > 0 ? '&' : '?'));
            combinedUrl.appendEncoded(nvp.getName());
            combinedUrl.append('=');
            combinedUrl.appendEncoded(nvp.getValue());
        }
    }

    /**
     * Sends a request with a raw byte body to the given endpoint.
     *
     * <p>For long-poll requests the authorization is cleared, and for requests
     * without a body the content type is cleared; both are restored afterward,
     * together with the per-request state.</p>
     *
     * @param url endpoint URL
     * @param httpMethod HTTP method
     * @param bufferOut request body
     * @param bufferSize number of body bytes to send, or a negative value for the full array
     * @param processResponse whether the response should be processed
     */
    @Override
    protected void executeRawRequest(String url,
                                     int httpMethod,
                                     byte[] bufferOut,
                                     int bufferSize,
                                     boolean processResponse) {
        // A negative size means the whole array. For example, -1 with a 10-byte array sends all 10
        // bytes.
        if (bufferSize < 0) {
            bufferSize = bufferOut.length;
        }

        TextBuffer endpoint = new TextBuffer();
        TextBuffer savedContentType = new TextBuffer();
        TextBuffer savedAuthorization = new TextBuffer();

        try {
            // Prepare Request Body
            if (longPollRequest) {
                savedAuthorization.set(getAuthorization());
                setAuthorization("");
            }

            // The content type is blanked for bodiless requests and restored afterward. The check
            // on the saved value keeps an empty content type from being written back.
            if (emptyBody) {
                savedContentType.set(getContentType());
                setContentType("");
            }

            // Perform API Call
            buildUrl(url, endpoint);
            setUrl(endpoint.get());

            setRequestBody(bufferOut, 0, bufferSize);
            performRequest(httpMethod, processResponse);
        } finally {
            if (savedAuthorization.length() > 0) {
                setAuthorization(savedAuthorization.get());
            }

            if (savedContentType.length() > 0) {
                setContentType(savedContentType.get());
            }

            // Multi-step operations set keepResponse so one call's response survives the cleanup
            // and can be parsed, as with account info and upload sessions.
            if (!keepResponse) {
                clearResponse();
            }

            endRequest();
            resetRequest();
        }
    }

    /**
     * Clears the per-request flags (long poll, empty body, skipped query
     * parameters) before delegating to the base implementation.
     */
    @Override
    protected void resetRequest() {
        // These flags describe a single request. Clearing them after every send keeps a long poll
        // or an empty body from carrying over to the next call.
        longPollRequest = false;
        emptyBody = false;
        skipQueryParams = false;

        super.resetRequest();
    }

    /**
     * Turns an error response into an {@link ApiException}.
     *
     * <p>The message is built from the {@code error/.tag} value plus either
     * {@code user_message} or {@code error_summary}; when the body cannot be
     * parsed, the raw body is used. Invalid or expired access tokens raise code
     * 603, other errors code 600.</p>
     *
     * @param errorBody raw error payload
     */
    @Override
    protected void throwServerError(TextBuffer errorBody) {
        TextBuffer message = new TextBuffer();

        resetParser();

        // Initialize Data
        try {
            // Any parse failure falls back to the raw body, so the caller always receives a
            // message rather than a parser exception.
            jsonParser.setText(errorBody.get());
            jsonParser.parse();

            jsonParser.setXPath("/json/error/.tag");
            message.format("Server Error [%s]", valueString());

            if (trySelectPath("/json/user_message")) {
                message.appendFormat(": %s", valueString());
            } else if (trySelectPath("/json/error_summary")) {
                message.appendFormat(": %s", valueString());
                message.trimEnd('.');
            }
        } catch (Exception e) {
            message.set(errorBody.get());
        }

        // Check For Invalid/Expired Token
        if (message.contains("invalid_access_token")
                || message.contains("expired_access_token")) {
            throw (new ApiException(
                    603,
                    message.get()));
        }

        // Raise Server Exception
        throw (new ApiException(
                600,
                message.get()));
    }

    /**
     * Forwards progress notifications to the listener, when one is attached.
     */
    @Override
    public void onProgress(int uploadPercent, int downloadPercent, boolean[] cancel) {
        if (listener != null) {
            listener.onProgress(uploadPercent, downloadPercent, cancel);
        }
    }

    /**
     * Forwards a parsed file or folder entry to the listener, when one is attached.
     */
    @Override
    public void onFileEntry(String id,
                            String name,
                            String path,
                            int type,
                            String contentHash,
                            long size,
                            int sharing,
                            String revision,
                            String modifiedTime,
                            boolean deleted) {
        if (listener != null) {
            listener.onFileEntry(id, name, path, type, contentHash, size, sharing, revision, modifiedTime, deleted);
        }
    }

    /**
     * Forwards a parsed shared link to the listener, when one is attached.
     */
    @Override
    public void onSharedLink(String url,
                             String name,
                             String id,
                             String path,
                             int linkType,
                             int visibility,
                             String expires) {
        if (listener != null) {
            listener.onSharedLink(
                    url,
                    name,
                    id,
                    path,
                    linkType,
                    visibility,
                    expires
            );
        }
    }
}
