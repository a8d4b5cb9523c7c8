package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

/**
 * Base of the JSON-over-HTTP API clients: request settings (Authorization, Content-Type, other
 * headers, timeout), JSON building and reading by path, the data buffer, downloads to the data
 * buffer, a local file or a stream (resumed from transferredBytes), uploads from the data, a
 * stream or a staged temporary file, in chunks when resumableUpload is set, and by-name
 * properties through config(). ServerUrl, when set, replaces the scheme and host of every
 * request URL (for a local stand-in of the service).
 */
public abstract class BaseApiClient {
	/** Thrown when the progress listener cancels a transfer. */
	public static final int CANCELLED = 610;

	protected JsonWriter jsonWriter = new JsonWriter();
	protected JsonReader jsonParser = new JsonReader();
	protected boolean keepResponse;
	protected boolean resumableUpload;
	protected boolean appendResults;
	protected boolean overwrite;
	protected long transferredBytes;
	protected OutputStream outputStream;
	protected InputStream uploadStream;
	protected Vector queryParams = new Vector();
	protected TextBuffer localFile = new TextBuffer();

	/**
	 * Pinned to HTTP/1.1, the version in which a body of unknown length is sent chunked
	 * (TransferMode 1).
	 */
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private String url = "";
	private String serverUrl = "";
	private String contentType = "";
	private String authorization = "";
	private String otherHeaders = "";
	private int timeout = 60;
	private int transferMode;
	/**
	 * 4 MiB, 4194304 bytes; the default piece size for chunked uploads.
	 */
	private int chunkSize = 4 * 1024 * 1024;
	/**
	 * -1 means no length is set; only a positive length lets a staged temp file be sent as the
	 * body.
	 */
	private long contentLength = -1;
	private byte[] requestBody = new byte[0];
	private int bodyOffset;
	private int bodyLength;
	private int status;
	private byte[] responseBody = new byte[0];
	private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
	private OutputStream transferTarget;
	private OutputStream fileTarget;
	/**
	 * True by default: an HTTP error is raised rather than kept.
	 */
	private boolean failOnError = true;
	private boolean toMemory;
	private boolean transferDone;
	private String tempFile;

	protected BaseApiClient(Object owner, Object compatLayer) {
	}

	public abstract void onProgress(int uploadPercent, int downloadPercent, boolean[] cancel);

	protected abstract void executeRawRequest(String url, int httpMethod, byte[] bufferOut, int bufferSize,
			boolean processResponse);

	protected abstract void uploadChunk(ByteChunk chunk, long offset);

	protected abstract void throwServerError(TextBuffer errorBody);

	/** Reads ("Name") or sets ("Name=value") a property by name. */
	public String config(String setting) throws ApiException {
		return handleProperty(new ArgumentReader(setting));
	}

	protected String handleProperty(ArgumentReader reader) throws ApiException {
		// Without an override, every name is rejected with code 202.
		throw new ApiException(202, "Unknown property.");
	}

	/** Returns every setting to its default and drops the data buffer and the parsed response. */
	public void reset() {
		contentType = "";
		authorization = "";
		otherHeaders = "";
		serverUrl = "";
		timeout = 60;
		transferMode = 0;
		chunkSize = 4 * 1024 * 1024;
		// The url, request body, status, last response text and any armed transfer are not reset
		// here.
		keepResponse = resumableUpload = appendResults = overwrite = false;
		transferredBytes = 0;
		outputStream = null;
		uploadStream = null;
		localFile.clear();
		dataBuffer.reset();
		// A new reader, so any selected path is lost as well.
		resetParser();
		resetRequest();
	}

	public String getContentType() { return contentType; }
	public void setContentType(String value) { contentType = (value == null) ? "" : value; }
	/** The Authorization header, e.g. "Bearer token". */
	public String getAuthorization() { return authorization; }
	public void setAuthorization(String value) { authorization = (value == null) ? "" : value; }
	/** Extra request headers, one "Name: value" a line (CRLF-separated). */
	public String getOtherHeaders() { return otherHeaders; }
	public void setOtherHeaders(String value) { otherHeaders = (value == null) ? "" : value; }
	/** Seconds; 0 waits without limit. */
	public int getTimeout() { return timeout; }
	public void setTimeout(int seconds) { timeout = seconds; }
	/** 0 sends a request body with its length, 1 with chunked transfer encoding. */
	public int getTransferMode() { return transferMode; }
	public void setTransferMode(int value) { transferMode = value; }
	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String value) { serverUrl = (value == null) ? "" : value; }
	public int getChunkSize() { return chunkSize; }
	public void setChunkSize(int value) { chunkSize = value; }
	public boolean isResumableUpload() { return resumableUpload; }
	public void setResumableUpload(boolean value) { resumableUpload = value; }
	public boolean isAppendResults() { return appendResults; }
	public void setAppendResults(boolean value) { appendResults = value; }
	public boolean isOverwrite() { return overwrite; }
	public void setOverwrite(boolean value) { overwrite = value; }
	/** Bytes of the current transfer done so far; a download or chunked upload resumes there. */
	public long getTransferredBytes() { return transferredBytes; }
	public void setTransferredBytes(long value) { transferredBytes = value; }
	public String getLocalFile() { return localFile.get(); }
	public void setLocalFile(String path) { localFile.set(path); }
	public void setOutputStream(OutputStream stream) { outputStream = stream; }
	public void setUploadStream(InputStream stream) { uploadStream = stream; }

	protected void setContentLength(long length) {
		contentLength = length;
	}

	// ---- requests

	protected void setUrl(String value) {
		url = value;
		if (serverUrl.length() > 0) {
			int host = value.indexOf("://");
			int path = (host < 0) ? -1 : value.indexOf('/', host + 3);
			url = serverUrl + ((path < 0) ? "" : value.substring(path));
		}
	}

	protected void setRequestBody(byte[] body, int offset, int length) {
		// With a null body, offset and length must be 0, because they are kept as given.
		requestBody = (body == null) ? new byte[0] : body;
		bodyOffset = offset;
		bodyLength = length;
	}

	protected void executeRequest(String url, int httpMethod, String body) {
		sendRequest(url, httpMethod, body, true);
	}

	protected void sendRequest(String url, int httpMethod, String body, boolean processResponse) {
		executeRawRequest(url, httpMethod, StringUtils.toBytes(body == null ? "" : body), -1, processResponse);
	}

	/** 1 GET, 2 POST; an empty name gives defaultMethod, any other name 0. */
	protected int lookupHttpMethod(String name, int defaultMethod) {
		// A name of only spaces also gives defaultMethod.
		if (PlatformUtil.isBlank(name)) {
			return defaultMethod;
		}
		// Matches ignoring case and surrounding spaces; "PUT" gives 0, which performRequest sends
		// as POST.
		return name.trim().equalsIgnoreCase("GET") ? 1 : name.trim().equalsIgnoreCase("POST") ? 2 : 0;
	}

	/**
	 * Sends the request set up by setUrl and setRequestBody. A body of an armed transfer goes to
	 * its target; any other body is kept, and parsed as JSON when processResponse is set. An HTTP
	 * error goes to throwServerError, except for a transfer prepared to keep errors.
	 */
	protected void performRequest(int httpMethod, boolean processResponse) {
		// Taken and cleared first, so an armed transfer applies to exactly this request, even if
		// it fails.
		OutputStream target = transferTarget;
		transferTarget = null;
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		// 0 or a negative value sets no timeout.
		if (timeout > 0) {
			request.timeout(Duration.ofSeconds(timeout));
		}
		if (authorization.length() > 0) {
			request.header("Authorization", authorization);
		}
		if (contentType.length() > 0) {
			request.header("Content-Type", contentType);
		}
		// Lines may end in LF or CRLF; a line with no colon, or one that starts with a colon, is
		// skipped.
		for (String line : otherHeaders.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		try {
			// The staged temp file is sent only when no body bytes are set and a positive length
			// is known; otherwise the byte range is sent, possibly empty.
			HttpRequest.BodyPublisher body = (bodyLength == 0 && tempFile != null && contentLength > 0)
					? HttpRequest.BodyPublishers.ofFile(Paths.get(tempFile))
					: HttpRequest.BodyPublishers.ofByteArray(requestBody, bodyOffset, bodyLength);
			if (transferMode == 1) {
				// Wrapping hides the length, so the client sends the body with chunked transfer
				// encoding.
				body = HttpRequest.BodyPublishers.fromPublisher(body);
			}
			// Every method other than 1 is sent as POST; a GET sends no body.
			request.method((httpMethod == 1) ? "GET" : "POST", (httpMethod == 1) ? HttpRequest.BodyPublishers.noBody() : body);
			HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			status = response.statusCode();
			try (InputStream in = response.body()) {
				// With failOnError false, an error body goes to the target and the return below
				// skips throwServerError; responseBody keeps its previous value.
				if (target != null && (status < 400 || !failOnError)) {
					// A resumed download receives only the rest, so its Content-Length is added to
					// what is done: 1000 done plus 500 sent gives 1500. Without the header a fresh
					// download reports 0%.
					long total = transferredBytes + response.headers().firstValueAsLong("Content-Length").orElse(-1);
					copyTransfer(in, target, total);
					return;
				}
				responseBody = in.readAllBytes();
			}
		} catch (IOException e) {
			throw new ApiException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that send cleared before throwing.
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
		if (status >= 400) {
			throwServerError(new TextBuffer(new String(responseBody, StandardCharsets.UTF_8)));
		}
		if (processResponse) {
			jsonParser.setText(new String(responseBody, StandardCharsets.UTF_8));
			jsonParser.parse();
		}
	}

	private void copyTransfer(InputStream in, OutputStream target, long total) throws IOException {
		byte[] buf = new byte[65536];
		boolean[] cancel = new boolean[1];
		int n;
		while ((n = in.read(buf)) > 0) {
			target.write(buf, 0, n);
			// Counted before the cancel check, so a cancelled download resumes after the bytes
			// already written.
			transferredBytes += n;
			onProgress(0, percent(transferredBytes, total), cancel);
			if (cancel[0]) {
				throw new ApiException(CANCELLED, "Transfer cancelled after " + transferredBytes + " bytes.");
			}
		}
		target.flush();
		// Set only after the whole body is copied; a cancel or an error leaves it false, so
		// transferredBytes is kept for a resume.
		transferDone = true;
	}

	private static int percent(long done, long total) {
		// 250 of 1000 gives 25; capped at 100; an unknown total gives 0.
		return (total <= 0) ? 0 : (int) Math.min(100, done * 100 / total);
	}

	/** Ends a request: its body is dropped. */
	protected void endRequest() {
		setRequestBody(null, 0, 0);
	}

	/** Clears what belongs to one request: the query parameters and the content length set. */
	protected void resetRequest() {
		queryParams.clear();
		contentLength = -1;
	}

	/** Drops the raw text of the last response; its parsed JSON, status and the data buffer stay. */
	protected void clearResponse() {
		responseBody = new byte[0];
	}

	protected boolean isHttpError() {
		return status >= 400;
	}

	/** The text of the transferred response body. */
	protected void getResponseBody(TextBuffer out) {
		// Always decoded as UTF-8.
		out.set(new String(dataBuffer.toByteArray(), StandardCharsets.UTF_8));
	}

	protected void processErrorBody(TextBuffer body) {
		throwServerError(body);
	}

	/**
	 * Arms the next request as a transfer: its body goes to the local file or output stream
	 * (toTarget, opened by beginDownload) or to the data buffer. failOnError false keeps an error
	 * body in the data buffer for the caller. The buffer restarts unless a transfer is resumed.
	 */
	protected void prepareTransfer(boolean toTarget, int length, boolean failOnError) {
		this.failOnError = failOnError;
		transferDone = false;
		// Kept when resuming, so the new bytes follow those already in the buffer.
		if (transferredBytes == 0) {
			dataBuffer.reset();
		}
		// With toTarget, no target is armed until beginDownload picks one; a request sent before
		// that is not a transfer.
		transferTarget = toTarget ? null : dataBuffer;
		toMemory = !toTarget;
	}

	/** Puts the transferred body into data when it went to the data buffer; a finished transfer is done with. */
	protected void storeResponse(ByteChunk data, boolean immediate) {
		if (toMemory) {
			data.setBytes(dataBuffer.toByteArray());
		}
		// Only a finished transfer resets the count; a cancelled one keeps it for a resume.
		if (transferDone) {
			transferredBytes = 0;
		}
	}

	protected void prepareDownload(boolean immediate) {
		prepareTransfer(true, -1, true);
	}

	/** Opens the download target: the output stream, the local file (appended to when resuming), or the data buffer. */
	protected void beginDownload(boolean immediate) {
		try {
			if (outputStream != null) {
				transferTarget = outputStream;
			} else if (localFile.length() > 0) {
				// Appends only when resuming; otherwise an existing file is truncated.
				fileTarget = new FileOutputStream(localFile.get(), transferredBytes > 0);
				transferTarget = fileTarget;
			} else {
				transferTarget = dataBuffer;
			}
			toMemory = (transferTarget == dataBuffer);
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	/** Closes a local file target; a finished download starts the next one from byte 0. */
	protected void endDownload() {
		transferTarget = null;
		try {
			if (fileTarget != null) {
				fileTarget.close();
				fileTarget = null;
			}
		} catch (IOException e) {
			throw new ApiException(e);
		}
		// A cancelled or failed download keeps transferredBytes, so the next one resumes where it
		// stopped.
		if (transferDone) {
			transferredBytes = 0;
		}
	}

	// ---- uploads

	protected void prepareUpload() {
		tempFile = null;
		contentLength = -1;
	}

	/** A stream source is staged in a temporary file, so its length is known before sending. */
	protected boolean needsTempFile() {
		// Data from the data buffer is sent as it is; only a stream needs staging.
		return uploadStream != null;
	}

	protected void createTempFile(TextBuffer path) {
		try {
			tempFile = File.createTempFile("upload", ".tmp").getPath();
		} catch (IOException e) {
			throw new ApiException(e);
		}
		path.set(tempFile);
	}

	/** Writes data, then the rest of stream when given, to the file at path. */
	protected void writeTempFile(String path, boolean append, ByteChunk data, InputStream stream) {
		// With append false, an existing file is truncated first.
		try (OutputStream out = new FileOutputStream(path, append)) {
			out.write(data.getBytes(), 0, data.length());
			if (stream != null) {
				// The stream is read to its end but not closed here.
				stream.transferTo(out);
			}
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	protected long fileSize(String path) {
		// A missing file gives 0.
		return new File(path).length();
	}

	protected long dataLength(ByteChunk data) {
		return data.length();
	}

	protected void deleteFile(String path) {
		// The result is not checked; a missing file raises no error.
		new File(path).delete();
	}

	/**
	 * Sends total bytes, from transferredBytes on, through uploadChunk in pieces of ChunkSize,
	 * read from data or from the file at tempPath. A cancelled upload keeps transferredBytes, so
	 * the next call resumes there; a finished one starts the next from byte 0.
	 */
	protected void uploadChunks(long total, ByteChunk data, String tempPath) {
		boolean[] cancel = new boolean[1];
		// A blank path leaves file null, which try-with-resources skips on close, and the chunks
		// come from data.
		try (RandomAccessFile file = PlatformUtil.isBlank(tempPath) ? null : new RandomAccessFile(tempPath, "r")) {
			while (transferredBytes < total) {
				// Total 10 MiB with 4 MiB chunks gives pieces of 4, 4 and 2 MiB.
				int n = (int) Math.min(chunkSize, total - transferredBytes);
				ByteChunk chunk = new ByteChunk();
				if (file == null) {
					chunk.setBytes(Arrays.copyOfRange(data.getBytes(), (int) transferredBytes, (int) transferredBytes + n));
				} else {
					byte[] b = new byte[n];
					file.seek(transferredBytes);
					file.readFully(b);
					chunk.setBytes(b);
				}
				// This method never advances transferredBytes: uploadChunk must, or the loop sends
				// the same offset forever.
				uploadChunk(chunk, transferredBytes);
				onProgress(percent(transferredBytes, total), 0, cancel);
				// A cancel that comes with the last chunk is ignored, since the upload is
				// complete.
				if (cancel[0] && transferredBytes < total) {
					throw new ApiException(CANCELLED, "Transfer cancelled after " + transferredBytes + " bytes.");
				}
			}
		} catch (IOException e) {
			throw new ApiException(e);
		}
		// Reached only after every chunk has been sent.
		transferredBytes = 0;
	}

	protected void endUpload() {
		tempFile = null;
		contentLength = -1;
		transferredBytes = 0;
	}

	// ---- query parameters

	protected void addQueryParam(String name, String value) {
		addPair(queryParams, name, value, false);
	}

	/** Adds a name and value to list; with replace, an existing pair of that name takes the value. */
	protected void addPair(Vector list, String name, String value, boolean replace) {
		// Without replace, a name is always appended, so a query parameter may repeat; names are
		// compared case-sensitively.
		for (int i = 0; replace && i < list.size(); i++) {
			if (((NameValuePair) list.get(i)).getName().equals(name)) {
				((NameValuePair) list.get(i)).setValue(value);
				return;
			}
		}
		list.add(new NameValuePair(name, value));
	}

	// ---- JSON writing

	protected void resetJsonWriter() {
		jsonWriter.reset();
	}

	protected void putString(String name, String value) {
		jsonWriter.writeName(name);
		// A null value is written as an empty string.
		jsonWriter.writeValue(value == null ? "" : value);
	}

	protected void putBoolean(String name, boolean value) {
		jsonWriter.writeName(name);
		jsonWriter.writeValue(value);
	}

	protected void putInt(String name, int value) {
		putLong(name, value);
	}

	protected void putLong(String name, long value) {
		jsonWriter.writeName(name);
		jsonWriter.writeValue(value);
	}

	/** Writes a text value (kind 2) unless it is empty. */
	protected void putOptional(String name, String value, int kind) {
		// Both null and "" leave the field out entirely.
		if (strLength(value) > 0) {
			putString(name, value);
		}
	}

	/** Writes the list as an array of text values (kind 2) unless it is empty. */
	protected void putOptionalList(String name, StringList values, int kind) {
		if (values.isEmpty()) {
			return;
		}
		jsonWriter.writeName(name);
		jsonWriter.startArray();
		for (String v : values) {
			jsonWriter.writeValue(v);
		}
		jsonWriter.endArray();
	}

	// ---- JSON reading

	protected void resetParser() {
		jsonParser = new JsonReader();
	}

	/** Selects the node at path in the last response; throws when it is missing. */
	protected void selectPath(String path) {
		jsonParser.setXPath(path);
	}

	protected boolean trySelectPath(String path) {
		try {
			jsonParser.setXPath(path);
			return true;
		} catch (ApiException e) {
			return false;
		}
	}

	protected boolean hasPath(String base, String relative) {
		// relative is appended as it is, so any separator must be in base or relative.
		return trySelectPath(base + relative);
	}

	/** The selected node as text: "" for null, JSON text for an object or array. */
	protected String valueString() {
		JsonNode n = jsonParser.getNode();
		// A string node gives its text without quotes; numbers and booleans give their text.
		return n.isNull() ? "" : n.isContainerNode() ? n.toString() : n.asText();
	}

	protected boolean valueBoolean() {
		// Jackson conversion: the text "true" counts as true, and anything that cannot convert
		// counts as false.
		return jsonParser.getNode().asBoolean();
	}

	protected long valueLong() {
		// Anything that cannot convert gives 0.
		return jsonParser.getNode().asLong();
	}

	protected int childCount() {
		// A scalar node has size 0.
		return jsonParser.getNode().size();
	}

	// ---- strings

	protected static int strLength(String s) {
		return (s == null) ? 0 : s.length();
	}

	protected static int compareStrings(String a, String b) {
		// A null sorts as an empty string.
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}

	/** Compares the first n characters of s with prefix (0 when they are equal). */
	protected static int compareStart(String prefix, String s, int n) {
		// Gives -1 when s has fewer than n characters; prefix must have at least n.
		// compareStart("abc", "abx", 2) gives 0.
		return (strLength(s) < n) ? -1 : s.substring(0, n).compareTo(prefix.substring(0, n));
	}

	protected static void requireNonEmpty(String value, String message) {
		if (strLength(value) == 0) {
			// Uses the same code, 202, as an unknown property.
			throw new ApiException(202, message);
		}
	}

	/** Replaces the contents of out with the non-empty parts of text between separators. */
	protected static void split(String text, String separator, StringList out) {
		out.clear();
		// A null text gives an empty list.
		out.addAll(Arrays.asList(StringUtils.split(text == null ? "" : text, separator, false)));
	}
}
