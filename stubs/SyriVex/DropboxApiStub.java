/*
 * Serves the Dropbox API v2 calls over plain HTTP on one local port, from an in-memory tree of
 * entries that every call reads and updates under one lock. A shared counter orders changes so
 * that cursors and long polls can tell what is new since their own listing.
 */
package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the Dropbox API v2 (the api, content and notify hosts), which can't be reached
 * here. A small HTTP server on 127.0.0.1 serving /2/... from an in-memory tree of folders and
 * files (with their revisions), upload sessions and shared links. Every answer is computed from
 * that state; lists are paged at the page size given at start. Each call but the long poll must
 * carry "Authorization: Bearer <token>" (else 401 invalid_access_token); other failures answer
 * 409 with {"error_summary": "...", "error": {".tag": "..."}}. Thumbnails and previews answer
 * unsupported_extension and export non_exportable, as for files the API can't convert.
 */
public class DropboxApiStub {
  /**
   * The reported allocation is always this fixed 2 GiB, where the real API reports the account's
   * own allocation.
   */
  private static final long QUOTA = 2L << 30;

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final String token;
  private final String displayName;
  private final String email;
  private final int pageSize;
  /** Entries by lower-case path; the root ("") is implied. */
  private final TreeMap<String, Node> tree = new TreeMap<String, Node>();
  /** The versions of each file path, oldest first. */
  private final Map<String, List<Node>> history = new HashMap<String, List<Node>>();
  private final Map<String, ByteArrayOutputStream> sessions = new HashMap<String, ByteArrayOutputStream>();
  private final Map<String, Listing> cursors = new HashMap<String, Listing>();
  private final Map<String, ObjectNode> links = new LinkedHashMap<String, ObjectNode>();
  private long counter;

  private static class Node {
    String id;
    String path;
    boolean folder;
    byte[] data;
    String rev;
    String clientModified;
    String serverModified;
    long seq;
  }

  /** One paged answer: what was found, how much is handed out, and the change count it saw. */
  private static class Listing {
    String path;
    boolean recursive;
    boolean search;
    List<JsonNode> items;
    int position;
    int limit;
    long seq;
  }

  private static class Failure extends Exception {
    final int status;
    final ObjectNode body;

    Failure(int status, ObjectNode body) {
      super(body.path("error_summary").asText());
      this.status = status;
      this.body = body;
    }
  }

  public DropboxApiStub(int port, String token, String displayName, String email, int pageSize) throws IOException {
    this.token = token;
    this.displayName = displayName;
    this.email = email;
    this.pageSize = pageSize;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/2/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The URL to give the client as its ServerUrl. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String endpoint = ex.getRequestURI().getPath().substring(3);
    byte[] in = ex.getRequestBody().readAllBytes();
    int status = 200;
    byte[] out;
    try {
      if (!endpoint.equals("files/list_folder/longpoll")
          && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        ObjectNode e = mapper.createObjectNode();
        e.put("error_summary", "invalid_access_token/...");
        e.putObject("error").put(".tag", "invalid_access_token");
        throw new Failure(401, e);
      }
      String argText = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
      String query = ex.getRequestURI().getRawQuery();
      for (String pair : (query == null) ? new String[0] : query.split("&")) {
        if (pair.startsWith("arg=")) {
          argText = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
      }
      if (endpoint.startsWith("files/upload") || endpoint.matches("files/(download.*|export|get_thumbnail|get_preview)")) {
        out = content(ex, endpoint, json(argText == null ? "" : argText), in);
        if (out == null) {
          return;
        }
      } else {
        JsonNode r = route(endpoint, json(new String(in, StandardCharsets.UTF_8)));
        out = mapper.writeValueAsBytes(r);
      }
    } catch (Failure f) {
      status = f.status;
      out = mapper.writeValueAsBytes(f.body);
    }
    ex.getResponseHeaders().set("Content-Type", "application/json");
    send(ex, status, out);
  }

  private void send(HttpExchange ex, int status, byte[] out) throws IOException {
    ex.sendResponseHeaders(status, (out.length == 0) ? -1 : out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private JsonNode json(String text) throws Failure {
    try {
      return text.trim().isEmpty() ? NullNode.getInstance() : mapper.readTree(text);
    } catch (IOException e) {
      throw fail(400, "bad_input", null);
    }
  }

  /** An error answer: tag, and when given the inner tag (e.g. path, not_found). */
  private Failure fail(int status, String tag, String inner) {
    ObjectNode e = mapper.createObjectNode();
    e.put("error_summary", tag + "/" + (inner == null ? "" : inner + "/") + ".");
    ObjectNode err = e.putObject("error");
    err.put(".tag", tag);
    if (inner != null) {
      err.putObject(tag).put(".tag", inner);
    }
    return new Failure(status, e);
  }

  private JsonNode route(String endpoint, JsonNode arg) throws Failure {
    switch (endpoint) {
      case "users/get_current_account":
        return account();
      case "users/get_space_usage": {
        ObjectNode r = mapper.createObjectNode();
        long used = 0;
        for (Node n : tree.values()) {
          used += n.folder ? 0 : n.data.length;
        }
        r.put("used", used);
        r.putObject("allocation").put(".tag", "individual").put("allocated", QUOTA);
        return r;
      }
      case "files/list_folder":
      case "files/list_folder/get_latest_cursor": {
        Listing l = new Listing();
        l.path = key(arg.path("path").asText(""));
        if (l.path.length() > 0 && !isFolder(l.path)) {
          throw fail(409, "path", tree.containsKey(l.path) ? "not_folder" : "not_found");
        }
        l.recursive = arg.path("recursive").asBoolean(false);
        l.limit = arg.path("limit").asInt(pageSize);
        l.items = endpoint.endsWith("cursor") ? new ArrayList<JsonNode>() : collect(l, -1, null);
        l.seq = counter;
        return page(l, "entries");
      }
      case "files/list_folder/continue":
      case "files/search/continue_v2": {
        Listing l = cursors.get(arg.path("cursor").asText());
        if (l == null) {
          throw fail(409, "reset", null);
        }
        if (l.position >= l.items.size() && !l.search) {
          l.items = collect(l, l.seq, null);
          l.position = 0;
          l.seq = counter;
        }
        return page(l, l.search ? "matches" : "entries");
      }
      case "files/list_folder/longpoll": {
        Listing l = cursors.get(arg.path("cursor").asText());
        if (l == null) {
          throw fail(409, "reset", null);
        }
        // This answers at once with whether anything changed, whereas the real long poll holds the
        // request open until a change arrives or its timeout passes.
        return mapper.createObjectNode().put("changes", !collect(l, l.seq, null).isEmpty());
      }
      case "files/get_metadata":
        return meta(find(arg.path("path").asText(), "path"));
      case "files/search_v2": {
        Listing l = new Listing();
        JsonNode o = arg.path("options");
        l.path = key(o.path("path").asText(""));
        l.recursive = true;
        l.search = true;
        l.limit = o.path("max_results").asInt(pageSize);
        l.items = collect(l, -1, arg.path("query").asText().toLowerCase());
        return page(l, "matches");
      }
      case "files/list_revisions": {
        Node n = tree.get(key(arg.path("path").asText()));
        List<Node> versions = history.get(key(arg.path("path").asText()));
        if (versions == null) {
          throw fail(409, "path", "not_found");
        }
        ObjectNode r = mapper.createObjectNode().put("is_deleted", n == null);
        ArrayNode a = r.putArray("entries");
        // Restore and list_revisions keep working after any delete here, because the history map
        // is never cleared.
        for (int i = versions.size() - 1; i >= 0 && a.size() < arg.path("limit").asInt(10); i--) {
          a.add(meta(versions.get(i)));
        }
        return r;
      }
      case "files/restore": {
        String k = key(arg.path("path").asText());
        for (Node v : history.getOrDefault(k, new ArrayList<Node>())) {
          if (v.rev.equals(arg.path("rev").asText())) {
            return meta(write(arg.path("path").asText(), v.data, null, tree.get(k)));
          }
        }
        throw fail(409, "invalid_revision", null);
      }
      case "files/create_folder_v2": {
        String path = free(arg.path("path").asText(), arg.path("autorename").asBoolean(), "path");
        return mapper.createObjectNode().set("metadata", meta(mkdirs(path)));
      }
      case "files/copy_v2":
      case "files/move_v2":
        return mapper.createObjectNode().set("metadata", copy(arg, endpoint.startsWith("files/move")));
      case "files/delete_v2":
      // permanently_delete behaves exactly like delete_v2 here and keeps the revision history,
      // while the real call removes the entry beyond restore.
      case "files/permanently_delete": {
        Node n = find(arg.path("path").asText(), "path_lookup");
        if (arg.has("parent_rev") && !arg.path("parent_rev").asText().equals(n.rev)) {
          throw fail(409, "path_write", "conflict");
        }
        tree.subMap(key(n.path) + "/", key(n.path) + "/\uffff").clear();
        tree.remove(key(n.path));
        counter++;
        return mapper.createObjectNode().set("metadata", meta(n));
      }
      case "sharing/create_shared_link_with_settings":
        return createLink(arg);
      case "sharing/list_shared_links": {
        Listing l = cursors.get(arg.path("cursor").asText());
        if (l == null) {
          l = new Listing();
          l.limit = pageSize;
          l.items = new ArrayList<JsonNode>();
          String path = arg.has("path") ? key(find(arg.path("path").asText(), "path").path) : null;
          for (ObjectNode link : links.values()) {
            if (path == null || path.equals(link.path("path_lower").asText())) {
              l.items.add(link);
            }
          }
        }
        return page(l, "links");
      }
      case "sharing/revoke_shared_link":
        if (links.remove(arg.path("url").asText()) == null) {
          throw fail(409, "shared_link_not_found", null);
        }
        return NullNode.getInstance();
      default:
        throw fail(400, "unknown_endpoint", null);
    }
  }

  /** The content host: uploads (arg and raw body) and downloads (raw body); null when already sent. */
  private byte[] content(HttpExchange ex, String endpoint, JsonNode arg, byte[] in) throws Failure, IOException {
    JsonNode cursor = arg.path("cursor");
    switch (endpoint) {
      case "files/upload":
        return mapper.writeValueAsBytes(commit(arg, in));
      case "files/upload_session/start": {
        String id = "session" + (++counter);
        sessions.put(id, new ByteArrayOutputStream());
        sessions.get(id).write(in);
        return mapper.writeValueAsBytes(mapper.createObjectNode().put("session_id", id));
      }
      case "files/upload_session/append_v2":
      case "files/upload_session/finish": {
        ByteArrayOutputStream data = sessions.get(cursor.path("session_id").asText());
        if (data == null) {
          throw fail(409, "lookup_failed", "not_found");
        }
        if (data.size() != cursor.path("offset").asLong(-1)) {
          Failure f = fail(409, "lookup_failed", "incorrect_offset");
          ((ObjectNode) f.body.get("error").get("lookup_failed")).put("correct_offset", data.size());
          throw f;
        }
        data.write(in);
        if (endpoint.endsWith("append_v2")) {
          return "null".getBytes(StandardCharsets.UTF_8);
        }
        sessions.remove(cursor.path("session_id").asText());
        return mapper.writeValueAsBytes(commit(arg.path("commit"), data.toByteArray()));
      }
      case "files/download":
      case "files/download_zip": {
        Node n = find(arg.path("path").asText(), "path");
        byte[] data = endpoint.endsWith("zip") ? zip(n) : n.data;
        if (data == null) {
          throw fail(409, "path", "not_file");
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", mapper.writeValueAsString(meta(n)));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start offset of a Range header is read, so "bytes=0-9" sends everything from
        // byte 0 to the end, unlike the real download, which honours the end of the range.
        int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > data.length) {
          throw fail(416, "range", null);
        }
        send(ex, (range == null) ? 200 : 206, java.util.Arrays.copyOfRange(data, from, data.length));
        return null;
      }
      case "files/export":
        find(arg.path("path").asText(), "path");
        throw fail(409, "non_exportable", null);
      case "files/get_thumbnail":
      case "files/get_preview":
        find(arg.path("path").asText(), "path");
        throw fail(409, "unsupported_extension", null);
      default:
        throw fail(400, "unknown_endpoint", null);
    }
  }

  private ObjectNode account() {
    ObjectNode r = mapper.createObjectNode();
    // The account id comes from the email's hash code, and country, account type and verified
    // email are fixed values, not the account's own details as the real API returns them.
    r.put("account_id", "dbid:" + Integer.toHexString(email.hashCode()));
    ObjectNode name = r.putObject("name");
    int sp = displayName.indexOf(' ');
    name.put("given_name", (sp < 0) ? displayName : displayName.substring(0, sp));
    name.put("surname", (sp < 0) ? "" : displayName.substring(sp + 1));
    name.put("display_name", displayName);
    r.put("email", email);
    r.put("email_verified", true);
    r.put("country", "US");
    r.putObject("account_type").put(".tag", "basic");
    String ns = Integer.toString(Math.abs(email.hashCode()));
    r.putObject("root_info").put(".tag", "user").put("root_namespace_id", ns).put("home_namespace_id", ns);
    return r;
  }

  /** The next page of a listing, with its cursor and has_more. */
  private ObjectNode page(Listing l, String field) {
    ObjectNode r = mapper.createObjectNode();
    ArrayNode a = r.putArray(field);
    int end = Math.min(l.items.size(), l.position + Math.max(1, l.limit));
    a.addAll(l.items.subList(l.position, end));
    Listing next = new Listing();
    next.path = l.path;
    next.recursive = l.recursive;
    next.search = l.search;
    next.items = l.items;
    next.position = end;
    next.limit = l.limit;
    next.seq = l.seq;
    String id = "cursor" + (++counter);
    cursors.put(id, next);
    r.put("cursor", id);
    r.put("has_more", end < l.items.size());
    return r;
  }

  /** Entries under the listing's folder changed after seq (all for -1), search matches when query is set. */
  private List<JsonNode> collect(Listing l, long seq, String query) {
    List<JsonNode> r = new ArrayList<JsonNode>();
    String prefix = l.path + "/";
    for (Node n : tree.subMap(prefix, prefix + "\uffff").values()) {
      String rest = key(n.path).substring(prefix.length());
      if (n.seq > seq && (l.recursive || rest.indexOf('/') < 0)) {
        if (query == null) {
          r.add(meta(n));
        } else if (rest.substring(rest.lastIndexOf('/') + 1).contains(query)) {
          ObjectNode m = mapper.createObjectNode();
          m.putObject("match_type").put(".tag", "filename");
          m.putObject("metadata").put(".tag", "metadata").set("metadata", meta(n));
          r.add(m);
        }
      }
    }
    return r;
  }

  private ObjectNode meta(Node n) {
    ObjectNode m = mapper.createObjectNode();
    m.put(".tag", n.folder ? "folder" : "file");
    m.put("name", n.path.substring(n.path.lastIndexOf('/') + 1));
    m.put("path_lower", key(n.path));
    m.put("path_display", n.path);
    m.put("id", n.id);
    if (!n.folder) {
      m.put("client_modified", n.clientModified);
      m.put("server_modified", n.serverModified);
      m.put("rev", n.rev);
      m.put("size", n.data.length);
      m.put("content_hash", contentHash(n.data));
    }
    return m;
  }

  private static String key(String path) {
    return path.toLowerCase();
  }

  private boolean isFolder(String key) {
    return key.isEmpty() || (tree.containsKey(key) && tree.get(key).folder);
  }

  /** The entry at a path or "id:..." value, else the error tag/not_found. */
  private Node find(String path, String tag) throws Failure {
    for (Node n : tree.values()) {
      if (n.id.equals(path)) {
        return n;
      }
    }
    Node n = tree.get(key(path));
    if (n == null) {
      throw fail(409, tag, "not_found");
    }
    return n;
  }

  /** A path that is free: the one given, or with autorename "name (2).ext" and so on. */
  private String free(String path, boolean autorename, String tag) throws Failure {
    String p = path;
    int dot = path.lastIndexOf('.') > path.lastIndexOf('/') + 1 ? path.lastIndexOf('.') : path.length();
    for (int i = 2; tree.containsKey(key(p)); i++) {
      if (!autorename) {
        throw fail(409, tag, "conflict");
      }
      p = path.substring(0, dot) + " (" + i + ")" + path.substring(dot);
    }
    return p;
  }

  private Node mkdirs(String path) throws Failure {
    Node n = tree.get(key(path));
    if (n != null && !n.folder) {
      throw fail(409, "path", "conflict");
    }
    if (n == null) {
      if (path.lastIndexOf('/') > 0) {
        mkdirs(path.substring(0, path.lastIndexOf('/')));
      }
      n = new Node();
      n.id = "id:folder" + (++counter);
      n.path = path;
      n.folder = true;
      n.seq = counter;
      tree.put(key(path), n);
    }
    return n;
  }

  /** Stores a new version of the file at path (keeping the id of the one it replaces). */
  private Node write(String path, byte[] data, String clientModified, Node replaced) throws Failure {
    if (path.lastIndexOf('/') > 0) {
      mkdirs(path.substring(0, path.lastIndexOf('/')));
    }
    Node n = new Node();
    n.id = (replaced != null) ? replaced.id : "id:file" + (counter + 1);
    n.path = path;
    n.data = data;
    n.rev = String.format("%09x", ++counter);
    n.serverModified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    n.clientModified = (clientModified != null) ? clientModified : n.serverModified;
    n.seq = counter;
    tree.put(key(path), n);
    history.computeIfAbsent(key(path), k -> new ArrayList<Node>()).add(n);
    return n;
  }

  /** Commits an upload: mode add, overwrite or update (with the rev it replaces). */
  private ObjectNode commit(JsonNode arg, byte[] data) throws Failure {
    String path = arg.path("path").asText();
    JsonNode mode = arg.path("mode");
    String tag = mode.isObject() ? mode.path(".tag").asText() : mode.asText("add");
    Node old = tree.get(key(path));
    if (old != null && old.folder) {
      throw fail(409, "path", "conflict");
    }
    boolean replace = old != null && (tag.equals("overwrite") || (tag.equals("update") && old.rev.equals(mode.path("update").asText())));
    if (old != null && !replace) {
      path = free(path, arg.path("autorename").asBoolean(), "path");
    }
    return meta(write(path, data, arg.has("client_modified") ? arg.path("client_modified").asText() : null, replace ? old : null));
  }

  private ObjectNode copy(JsonNode arg, boolean move) throws Failure {
    Node from = find(arg.path("from_path").asText(), "from_lookup");
    String to = free(arg.path("to_path").asText(), arg.path("autorename").asBoolean(), "to");
    if (key(to).startsWith(key(from.path) + "/")) {
      throw fail(409, "to", "cant_nest_shared_folder");
    }
    String fromKey = key(from.path);
    List<Node> moved = new ArrayList<Node>(tree.subMap(fromKey + "/", fromKey + "/\uffff").values());
    moved.add(0, from);
    Node top = null;
    for (Node n : moved) {
      String path = to + n.path.substring(from.path.length());
      Node c = n.folder ? mkdirs(path) : write(path, n.data, n.clientModified, move ? n : null);
      if (move) {
        tree.remove(key(n.path));
        c.id = n.id;
        tree.put(key(path), c);
      }
      top = (top == null) ? c : top;
    }
    return meta(top);
  }

  private JsonNode createLink(JsonNode arg) throws Failure {
    Node n = find(arg.path("path").asText(), "path");
    for (ObjectNode link : links.values()) {
      if (link.path("path_lower").asText().equals(key(n.path))) {
        throw fail(409, "shared_link_already_exists", null);
      }
    }
    String name = n.path.substring(n.path.lastIndexOf('/') + 1);
    ObjectNode link = mapper.createObjectNode();
    link.put(".tag", n.folder ? "folder" : "file");
    link.put("url", getUrl() + "/s/" + (++counter) + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
    link.put("name", name);
    link.put("id", n.id);
    link.put("path_lower", key(n.path));
    JsonNode settings = arg.path("settings");
    if (settings.has("expires")) {
      link.put("expires", settings.path("expires").asText());
    }
    ObjectNode perms = link.putObject("link_permissions");
    perms.put("can_revoke", true);
    perms.putObject("resolved_visibility").put(".tag", settings.path("requested_visibility").asText("public"));
    links.put(link.path("url").asText(), link);
    return link;
  }

  private byte[] zip(Node folder) throws IOException {
    if (!folder.folder) {
      return null;
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    String k = key(folder.path);
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      for (Node n : tree.subMap(k + "/", k + "/\uffff").values()) {
        z.putNextEntry(new ZipEntry(n.path.substring(folder.path.lastIndexOf('/') + 1) + (n.folder ? "/" : "")));
        z.write(n.folder ? new byte[0] : n.data);
      }
    }
    return b.toByteArray();
  }

  /** SHA-256 over the SHA-256 of each 4 MiB block, in hex. */
  private static String contentHash(byte[] data) {
    try {
      MessageDigest all = MessageDigest.getInstance("SHA-256");
      for (int i = 0; i < data.length; i += 4 << 20) {
        MessageDigest block = MessageDigest.getInstance("SHA-256");
        block.update(data, i, Math.min(4 << 20, data.length - i));
        all.update(block.digest());
      }
      return StringUtils.toHex(all.digest());
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Arguments: port, token, display name, email, page size. */
  public static void main(String[] args) throws Exception {
    DropboxApiStub stub = new DropboxApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
        args.length > 1 ? args[1] : "testtoken", args.length > 2 ? args[2] : "Stand-in User",
        args.length > 3 ? args[3] : "user@example.com", args.length > 4 ? Integer.parseInt(args[4]) : 100);
    stub.start();
    System.out.println(stub.getUrl());
  }
}
