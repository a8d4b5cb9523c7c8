/*
 * Exercises DropboxClient against a DropboxApiStub server that is started once for the class and
 * shared by every test, so each test uses its own paths. The client helper builds clients whose
 * progress listener sets the cancel flag once upload or download progress reaches a given percent.
 * The upload data also serves as the download buffer: upload writes the data, then download clears
 * the buffer and reads the file back into it. Tests cover account info, chunked and resumed
 * uploads, resumed downloads, paging, search, copy and move, revisions, shared links, raw calls
 * and error codes.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DropboxClientTest {
  static DropboxApiStub api;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 picks a free port, and the only token the clients send is tok.
    api = new DropboxApiStub(0, "tok", "Ada Lovelace", "ada@example.com", 3);
    api.start();
  }

  @AfterAll
  static void stop() {
    api.stop();
  }

  /** A client on the stand-in; it cancels a transfer once it passes cancelAt percent (0 never). */
  static DropboxClient client(int cancelAt) {
    ProgressListener l = new ProgressListener() {
      public void onProgress(int up, int down, boolean[] cancel) {
        // cancel[0] is rewritten on each call; with cancelAt 50, progress 49 leaves it false and
        // 50 sets it true.
        cancel[0] = cancelAt > 0 && Math.max(up, down) >= cancelAt;
      }
      public void onFileEntry(String id, String name, String path, int type, String hash, long size, int sharing, String rev, String time, boolean deleted) {
      }
      public void onSharedLink(String url, String name, String id, String path, int type, int visibility, String expires) {
      }
    };
    DropboxClient c = new DropboxClient(l, null);
    c.setServerUrl(api.getUrl());
    c.setAuthorization("Bearer tok");
    return c;
  }

  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    // Seeding with n makes the bytes for a given size the same on every run and for every client.
    new Random(n).nextBytes(b);
    return b;
  }

  static byte[] upload(DropboxClient c, String path, byte[] data) {
    c.setUploadData(data);
    c.uploadFile(path);
    return download(c, path);
  }

  static byte[] download(DropboxClient c, String path) {
    // Clearing the buffer first ensures that the bytes checked come from the download, not from
    // the last upload.
    c.setUploadData(null);
    c.downloadResource(path);
    return c.getUploadData();
  }

  static FileMetadata entry(DropboxClient c, int i) {
    return (FileMetadata) c.getEntries().get(i);
  }

  @Test
  void accountInfo() {
    DropboxClient c = client(0);
    c.fetchAccountInfo();
    long used = c.getAccountInfo().getUsed();
    upload(c, "/account/ten.bin", bytes(10));
    c.fetchAccountInfo();
    Statistics a = c.getAccountInfo();
    assertEquals("Ada Lovelace", a.getDisplayName());
    assertEquals("ada@example.com", a.getEmail());
    assertEquals(used + 10, a.getUsed());
    assertTrue(a.getAllocated() > a.getUsed());
    // The account's home namespace must equal the AccountHomeNamespace config value.
    assertEquals(a.getHomeNamespace(), c.config("AccountHomeNamespace"));
    assertFalse(c.config("AccountRootNamespace").isEmpty());
  }

  @Test
  void uploadSmallFileAndDownloadIt() {
    DropboxClient c = client(0);
    assertTrue(c.createFolder("/small").startsWith("id:"));
    c.setOtherHeaders("X-Trace: 1");
    byte[] data = "hello dropbox".getBytes();
    assertArrayEquals(data, upload(c, "/small/hello.txt", data));
    // The extra header setting is still in place after the upload and download.
    assertEquals("X-Trace: 1", c.getOtherHeaders());
  }

  @Test
  void uploadInChunksResumesAtTheOffsetReached() {
    // Cancels at 50 percent: one 1000-byte chunk of 3500 bytes is 28 percent, two are 57 percent,
    // so the upload stops after 2000 bytes.
    DropboxClient c = client(50);
    c.setResumableUpload(true);
    c.setChunkSize(1000);
    byte[] data = bytes(3500);
    c.setUploadData(data);
    ApiException e = assertThrows(ApiException.class, () -> c.uploadFile("/chunks/big.bin"));
    assertEquals(BaseApiClient.CANCELLED, e.getCode());
    assertEquals(2000, c.getTransferredBytes());
    // A second client continues the same upload session from the offset reached.
    DropboxClient d = client(0);
    d.setResumableUpload(true);
    d.setChunkSize(1000);
    d.setUploadSessionId(c.getUploadSessionId());
    d.setTransferredBytes(c.getTransferredBytes());
    assertArrayEquals(data, upload(d, "/chunks/big.bin", data));
    // A finished upload resets the transferred count to 0, so the next upload on d starts from the
    // beginning.
    assertEquals(0, d.getTransferredBytes());
    assertArrayEquals(data, upload(d, "/chunks/again.bin", data));
  }

  @Test
  void interruptedDownloadResumesWithRange() throws Exception {
    DropboxClient c = client(0);
    byte[] data = bytes(400000);
    upload(c, "/resume/big.bin", data);
    File f = File.createTempFile("download", ".bin");
    f.deleteOnExit();
    // Cancels at 30 percent, leaving a partly written local file whose length equals the bytes
    // counted.
    DropboxClient d = client(30);
    d.setLocalFile(f.getPath());
    assertEquals(BaseApiClient.CANCELLED, assertThrows(ApiException.class, () -> d.downloadResource("/resume/big.bin")).getCode());
    long partial = d.getTransferredBytes();
    assertTrue(partial > 0 && partial < data.length && f.length() == partial);
    DropboxClient e = client(0);
    e.setLocalFile(f.getPath());
    // Setting the transferred count to the partial length makes the next download continue from
    // there into the same file.
    e.setTransferredBytes(partial);
    e.downloadResource("/resume/big.bin");
    assertArrayEquals(data, Files.readAllBytes(f.toPath()));
  }

  @Test
  void listFolderPagesThroughEveryEntry() {
    DropboxClient c = client(0);
    for (int i = 0; i < 7; i++) {
      c.setUploadData(new byte[] {(byte) i});
      c.uploadFile("/list/f" + i);
    }
    // With appendResults on, each page is added to the entries; an empty cursor ends the loop.
    c.setAppendResults(true);
    int pages = 0;
    do {
      c.listFolder("/list");
      pages++;
    } while (!c.getFolderCursor().isEmpty());
    assertEquals(3, pages);
    assertEquals(7, c.getEntries().size());
    assertEquals("/list/f6", entry(c, 6).getPath());
    assertFalse(c.getChangeMarker().isEmpty());
    upload(c, "/list/f7", bytes(1));
    // This listing returns only f7, the entry added since the previous listing, not all eight
    // files.
    c.listFolder("/list");
    assertEquals(1, c.getEntries().size());
    assertEquals("/list/f7", entry(c, 0).getPath());
  }

  @Test
  void searchFindsByName() {
    DropboxClient c = client(0);
    upload(c, "/search/Needle report.txt", bytes(5));
    upload(c, "/search/sub/needle.txt", bytes(6));
    upload(c, "/search/hay.txt", bytes(7));
    // The search ignores case and covers subfolders; paths come back in lowercase, as the first
    // entry shows.
    c.search("/search", "needle");
    assertEquals(2, c.getEntries().size());
    assertEquals("/search/needle report.txt", entry(c, 0).getPath());
  }

  @Test
  void copyMoveDelete() {
    DropboxClient c = client(0);
    byte[] data = bytes(20);
    upload(c, "/cmd/a.bin", data);
    String id = c.copyFile("/cmd/a.bin", "/cmd/b.bin");
    c.moveFile("/cmd/b.bin", "/cmd/sub/c.bin");
    assertArrayEquals(data, download(c, "/cmd/sub/c.bin"));
    c.getMetadata("/cmd/sub/c.bin");
    // The moved copy keeps the id that copyFile returned.
    assertEquals(id, entry(c, 0).getId());
    c.deleteResource("/cmd/a.bin");
    ApiException e = assertThrows(ApiException.class, () -> c.getMetadata("/cmd/a.bin"));
    // A missing path maps to code 600, with the server's error summary as the message.
    assertEquals(600, e.getCode());
    assertEquals("Server Error [path]: path/not_found/", e.getMessage());
  }

  @Test
  void revisionsListRestoreAndUpdate() {
    DropboxClient c = client(0);
    upload(c, "/rev/doc.txt", "one".getBytes());
    // Overwrite lets the second upload replace the file, giving two revisions.
    c.setOverwrite(true);
    upload(c, "/rev/doc.txt", "two".getBytes());
    c.listRevisions("/rev/doc.txt");
    assertEquals(2, c.getEntries().size());
    // Entry 1 holds the older revision, the one restoring brings back "one".
    String first = entry(c, 1).getRevision();
    assertTrue(c.restoreRevision(first, "/rev/doc.txt").startsWith("id:"));
    assertArrayEquals("one".getBytes(), download(c, "/rev/doc.txt"));
    c.getMetadata("/rev/doc.txt");
    c.setOverwrite(false);
    // With overwrite off, passing the current revision lets the upload update the file.
    c.setRevisionId(entry(c, 0).getRevision());
    assertArrayEquals("three".getBytes(), upload(c, "/rev/doc.txt", "three".getBytes()));
    c.getMetadata("/rev/doc.txt");
    c.setRevisionId(entry(c, 0).getRevision());
    c.deleteResource("/rev/doc.txt");
    c.listRevisions("/rev/doc.txt");
    // After a delete tied to the current revision, the newest revision entry is marked deleted.
    assertTrue(entry(c, 0).isDeleted());
  }

  @Test
  void sharedLinksCreateListRevoke() {
    DropboxClient c = client(0);
    upload(c, "/links/x.txt", bytes(3));
    String url = c.createSharedLink("/links/x.txt");
    c.listSharedLinks("/links/x.txt");
    assertEquals(1, c.getSharedLinks().size());
    assertEquals(url, ((SharedLinkInfo) c.getSharedLinks().get(0)).getUrl());
    c.revokeSharedLink(url);
    c.listSharedLinks("/links/x.txt");
    assertEquals(0, c.getSharedLinks().size());
  }

  @Test
  void rawApiCall() {
    DropboxClient c = client(0);
    c.callApi("POST", "users/get_space_usage", "");
    // callApi leaves the response body in the upload-data buffer.
    assertTrue(new String(c.getUploadData()).contains("\"allocation\""));
    // The endpoint is accepted with a leading slash and reaches the server, which reports the
    // missing path.
    ApiException e = assertThrows(ApiException.class, () -> c.callApi("POST", "/files/get_metadata", "{\"path\":\"/none\"}"));
    assertEquals("Server Error [path]: path/not_found/", e.getMessage());
  }

  @Test
  void errorsAreMapped() {
    DropboxClient c = client(0);
    c.setAuthorization("Bearer wrong");
    // A wrong bearer token gives 603.
    assertEquals(603, assertThrows(ApiException.class, c::fetchAccountInfo).getCode());
    DropboxClient d = client(0);
    assertEquals(604, assertThrows(ApiException.class, () -> d.createFolder("")).getCode());
    // An empty folder path gives 604, and a malformed revision id fails already in the setter with
    // 202.
    assertEquals(202, assertThrows(ApiException.class, () -> d.setRevisionId("abc")).getCode());
    ApiException e = assertThrows(ApiException.class, () -> d.downloadResource("/nowhere.txt"));
    assertEquals("Server Error [path]: path/not_found/", e.getMessage());
    d.createFolder("/dup");
    // Creating an existing folder fails with a path/conflict message.
    assertTrue(assertThrows(ApiException.class, () -> d.createFolder("/dup")).getMessage().contains("path/conflict"));
  }
}
