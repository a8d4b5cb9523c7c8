/*
 * Drives ScpTransfer both against a real sshd, started once on a free loopback port with generated
 * host and client keys, and against ScriptedPeer, which feeds fixed server lines to the download
 * code. The run helper connects, applies one setup, builds the command, starts the channel and
 * then downloads or uploads, in that order, and always disconnects. The sshd tests cover single
 * files, streams, folder trees, wildcards, kept timestamps, overwrite and server errors. The
 * scripted tests check which server records are refused and with which error code. Every test runs
 * under a 60-second limit.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs ScpTransfer against the machine's sshd, started here on 127.0.0.1 at a free port. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScpTransferTest {
    /**
     * Shared by every test: both key pairs, authorized_keys, known_hosts, the sshd log and its pid
     * file. tmp is fresh for each test.
     */
    @TempDir static Path sshdDir;
    @TempDir Path tmp;
    static Process sshd;
    static int port;

    @BeforeAll
    static void startSshd() throws Exception {
        // OpenSSH's sshd checks at start that this privilege-separation directory exists.
        new File("/run/sshd").mkdirs();
        for (String key : new String[] {"host_key", "client_key"})
            new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", sshdDir + "/" + key).inheritIO().start().waitFor();
        // The client's public key is the only authorized key, so the connection must log in with
        // client_key.
        Files.copy(sshdDir.resolve("client_key.pub"), sshdDir.resolve("authorized_keys"));
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Uses the bracketed host:port form that known_hosts needs for a non-default port, so the
        // host key check succeeds.
        Files.writeString(sshdDir.resolve("known_hosts"), "[127.0.0.1]:" + port + " " + Files.readString(sshdDir.resolve("host_key.pub")));
        // -f /dev/null avoids the system config, -D keeps sshd in the foreground and -e sends its
        // log to stderr, captured in sshd.log; StrictModes=no accepts the temp folder's
        // permissions.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-p", "" + port, "-o", "ListenAddress=127.0.0.1",
                "-h", sshdDir + "/host_key", "-o", "AuthorizedKeysFile=" + sshdDir + "/authorized_keys",
                "-o", "PidFile=" + sshdDir + "/sshd.pid", "-o", "StrictModes=no").redirectErrorStream(true)
                .redirectOutput(sshdDir.resolve("sshd.log").toFile()).start();
        // Tries to connect every 100 ms, up to 101 attempts, and fails at once with sshd's log if
        // the process has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 100 || !sshd.isAlive())
                    fail("sshd did not start: " + Files.readString(sshdDir.resolve("sshd.log")));
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopSshd() throws Exception {
        sshd.destroy();
        sshd.waitFor();
    }

    /** Connects, runs one download or upload set up by setup, disconnects. */
    private ScpTransfer run(boolean download, Consumer<ScpTransfer> setup) {
        // Logs in as the JVM's user; sshd reads the keys from the AuthorizedKeysFile set above for
        // any user.
        SshConnection connection = new SshConnection("127.0.0.1", port, System.getProperty("user.name"));
        connection.setKeyFile(sshdDir + "/client_key");
        connection.setKnownHosts(sshdDir + "/known_hosts");
        connection.connect();
        try {
            ScpTransfer transfer = new ScpTransfer("1");
            setup.accept(transfer);
            // The command is built for the chosen direction before the channel is started, and the
            // transfer runs only after that.
            transfer.buildCommand(download);
            transfer.startExecution(connection);
            if (download)
                transfer.download();
            else
                transfer.upload();
            return transfer;
        } finally {
            connection.disconnect();
        }
    }

    private static Path write(Path file, byte[] data) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /**
     * Walks only the expected tree: each folder must exist in actual and each file must match byte
     * for byte, which also covers empty folders such as sub/none.
     */
    private static void assertSameTree(Path expected, Path actual) throws Exception {
        try (var files = Files.walk(expected)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path q = actual.resolve(expected.relativize(p).toString());
                if (Files.isDirectory(p))
                    assertTrue(Files.isDirectory(q), q.toString());
                else
                    assertArrayEquals(Files.readAllBytes(p), Files.readAllBytes(q), q.toString());
            }
        }
    }

    @Test
    void downloadsOneFileAboutAsFastAsItUploads() throws Exception {
        // A seeded 1.5 MB payload, so the content is the same on every run.
        byte[] data = new byte[1500000];
        new Random(1).nextBytes(data);
        Path up = write(tmp.resolve("up.bin"), data);
        Files.createDirectories(tmp.resolve("remote"));
        long start = System.nanoTime();
        run(false, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("a.bin"); t.setLocalPath(up.toString()); });
        long upload = System.nanoTime() - start;
        Path local = tmp.resolve("a.bin");
        start = System.nanoTime();
        run(true, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("a.bin"); t.setLocalPath(local.toString()); });
        long download = System.nanoTime() - start;
        assertArrayEquals(data, Files.readAllBytes(local));
        // The download may take at most three times as long as the upload of the same file.
        assertTrue(download < 3 * upload, "download " + download / 1000000 + " ms, upload " + upload / 1000000 + " ms");
    }

    @Test
    void uploadsAFileAndAStream() throws Exception {
        byte[] data = new byte[200000];
        new Random(2).nextBytes(data);
        Path local = write(tmp.resolve("up.bin"), data);
        Files.createDirectories(tmp.resolve("remote"));
        run(false, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("up.bin"); t.setLocalPath(local.toString()); });
        assertArrayEquals(data, Files.readAllBytes(tmp.resolve("remote/up.bin")));
        // The second upload takes its bytes from a stream instead of a local file.
        run(false, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("s.txt"); t.setInputStream(new ByteArrayInputStream("from a stream".getBytes())); });
        assertEquals("from a stream", Files.readString(tmp.resolve("remote/s.txt")));
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void localFilesThatCannotBeReadEndTheirStep() throws Exception {
        Path src = write(tmp.resolve("src/a.txt"), "a".getBytes()).getParent();
        // The open socket file sits in the source folder and cannot be read as a file. The upload
        // must skip it and still copy a.txt.
        try (ServerSocketChannel socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            socket.bind(UnixDomainSocketAddress.of(src.resolve("sock")));
            Files.createDirectories(tmp.resolve("remote"));
            run(false, t -> { t.setRemotePath(tmp + "/remote"); t.setLocalPath(src.toString()); });
        }
        assertEquals(List.of("a.txt"), List.of(tmp.resolve("remote").toFile().list()));
        // Reports 5 bytes available, but every read throws; the ApiException must carry the
        // IOException's message.
        InputStream failing = new InputStream() {
            @Override public int available() { return 5; }
            @Override public int read() throws IOException { throw new IOException("read failed"); }
        };
        ApiException e = assertThrows(ApiException.class,
                () -> run(false, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("s.txt"); t.setInputStream(failing); }));
        assertEquals("read failed", e.getMessage());
    }

    @Test
    void copiesAFolderTreeBothWays() throws Exception {
        Path src = tmp.resolve("src");
        write(src.resolve("a.txt"), "top".getBytes());
        write(src.resolve("empty.txt"), new byte[0]);
        write(src.resolve("sub/b.txt"), "in sub".getBytes());
        write(src.resolve("sub/deep/c.bin"), new byte[70000]);
        write(src.resolve("a b.txt"), "space".getBytes());
        write(src.resolve("sub dir/c d.txt"), "in spaced sub".getBytes());
        Files.createDirectories(src.resolve("sub/none"));
        Files.createDirectories(tmp.resolve("remote/tree"));
        run(false, t -> { t.setRecursive(true); t.setRemotePath(tmp + "/remote/tree"); t.setLocalPath(src.toString()); });
        assertSameTree(src, tmp.resolve("remote/tree"));
        Files.createDirectories(tmp.resolve("down"));
        // Downloading "tree" into down creates down/tree, which must match the source.
        run(true, t -> { t.setRecursive(true); t.setRemotePath(tmp + "/remote"); t.setRemoteFile("tree"); t.setLocalPath(tmp + "/down"); });
        assertSameTree(src, tmp.resolve("down/tree"));
    }

    @Test
    void downloadsTheFilesAWildcardMatches() throws Exception {
        for (String name : new String[] {"x.txt", "y.txt", "z.bin"})
            write(tmp.resolve("remote/" + name), name.getBytes());
        // x.txt already exists locally. The wildcard download keeps it without failing, still
        // fetches y.txt and skips z.bin.
        write(tmp.resolve("down/x.txt"), "KEEP ME".getBytes());
        run(true, t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("*.txt"); t.setLocalPath(tmp + "/down"); });
        assertEquals(List.of("x.txt", "y.txt"), List.of(tmp.resolve("down").toFile().list()).stream().sorted().toList());
        assertEquals("KEEP ME", Files.readString(tmp.resolve("down/x.txt")));
        assertEquals("y.txt", Files.readString(tmp.resolve("down/y.txt")));
    }

    @Test
    void preserveTimesKeepsModificationTimesBothWays() throws Exception {
        Path remote = write(tmp.resolve("remote/old.txt"), "old".getBytes());
        // Both the remote modification and access times are set, so the download can be checked
        // against each.
        Files.setLastModifiedTime(remote, FileTime.fromMillis(1600000000000L));
        Files.setAttribute(remote, "lastAccessTime", FileTime.fromMillis(1600000100000L));
        ScpTransfer t = run(true, x -> { x.setPreserveTimes(true); x.setRemotePath(tmp + "/remote"); x.setRemoteFile("old.txt"); x.setLocalPath(tmp + "/old.txt"); });
        assertEquals(1600000000000L, tmp.resolve("old.txt").toFile().lastModified());
        // The access time sent by the server is reported through getAccessTime in the format given
        // here.
        assertEquals(new DateValue(1600000100000L).format("MM/dd/yyyy HH:mm:ss"), t.getAccessTime());
        Path local = write(tmp.resolve("older.txt"), "older".getBytes());
        Files.setLastModifiedTime(local, FileTime.fromMillis(1500000000000L));
        run(false, x -> { x.setPreserveTimes(true); x.setRemotePath(tmp + "/remote"); x.setRemoteFile("older.txt"); x.setLocalPath(local.toString()); });
        assertEquals(1500000000000L, tmp.resolve("remote/older.txt").toFile().lastModified());
    }

    @Test
    void existingLocalFileIsKeptUnlessOverwriteIsSet() throws Exception {
        write(tmp.resolve("remote/f.txt"), "new".getBytes());
        Path local = write(tmp.resolve("f.txt"), "local file".getBytes());
        Consumer<ScpTransfer> setup = t -> { t.setRemotePath(tmp + "/remote"); t.setRemoteFile("f.txt"); t.setLocalPath(local.toString()); };
        // A single-file download onto an existing local file fails with 1102 and leaves the file
        // as it was, unless overwrite is set.
        ApiException e = assertThrows(ApiException.class, () -> run(true, setup));
        assertEquals(1102, e.getCode());
        assertEquals("local file", Files.readString(local));
        run(true, setup.andThen(t -> t.setOverwrite(true)));
        assertEquals("new", Files.readString(local));
    }

    @Test
    void missingRemotePathGivesTheServersMessage() {
        ApiException e = assertThrows(ApiException.class,
                () -> run(true, t -> { t.setRemotePath(tmp + "/none"); t.setRemoteFile("f.txt"); t.setLocalPath(tmp + "/f.txt"); }));
        // A missing remote folder gives 1104 with the server's own error text.
        assertEquals(1104, e.getCode());
        assertTrue(e.getMessage().contains("No such file or directory"), e.getMessage());
    }

    /** A peer that hands on one scripted packet each processPackets, then closes the channel. */
    static class ScriptedPeer extends SshConnection {
        /**
         * Lines still to hand out; errors collects the codes passed to fireError; handler is set
         * when the channel opens.
         */
        final ArrayDeque<String> packets = new ArrayDeque<>();
        final List<Integer> errors = new ArrayList<>();
        ChannelHandler handler;

        ScriptedPeer(String... packets) {
            super("127.0.0.1", 0, "user");
            this.packets.addAll(List.of(packets));
        }

        /**
         * Reports a live connection so the transfer never needs a real socket.
         */
        @Override public boolean isConnected() { return true; }
        @Override public void fireError(String operationId, int code, String message) { errors.add(code); }

        @Override
        public void openChannel(ChannelHandler handler, String type, String command) {
            // Gives the handler a fresh output buffer and marks its channel open.
            this.handler = handler;
            handler.channelOutput = new ByteArrayOutputStream();
            handler.channelClosed = false;
        }

        @Override
        public void processPackets() {
            // Each call delivers the next scripted line. Once the queue is empty, it closes the
            // channel, which ends the download.
            if (packets.isEmpty())
                handler.channelClosed = true;
            else
                handler.onData(new ChannelPacket(packets.poll().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Downloads remoteFile into tmp against the scripted lines and returns the code of the
     * ApiException that must follow.
     */
    private int scriptedDownloadError(String remoteFile, String... packets) {
        ScpTransfer t = new ScpTransfer("1");
        t.setRemoteFile(remoteFile);
        t.setLocalPath(tmp.toString());
        t.startExecution(new ScriptedPeer(packets));
        return assertThrows(ApiException.class, t::download).getCode();
    }

    @Test
    void serverLinesThatAreRefused() {
        assertEquals(1103, scriptedDownloadError("a", "C0644 1 ../x\n"));
        assertEquals(1103, scriptedDownloadError("a", "Xwhat 0 name\n"));
        // A byte-2 fatal message is refused with 1103 even in a wildcard download, while a byte-1
        // warning on a single file gives 1104.
        assertEquals(1103, scriptedDownloadError("*", "\2fatal\n"));
        assertEquals(1104, scriptedDownloadError("a", "\1warning\n"));
        assertFalse(new File(tmp.getParent().toFile(), "x").exists());
    }

    @Test
    void multiFileDownloadGoesOnAfterAWarning() throws Exception {
        ScpTransfer t = new ScpTransfer("1");
        // A warning, then a C record for a 2-byte a.txt, its two data bytes and a zero status
        // byte. In a wildcard download the warning is only reported as 1104, and a.txt is still
        // written.
        ScriptedPeer peer = new ScriptedPeer("\1scp: b.txt: Permission denied\n", "C0644 2 a.txt\n", "hi", "\0");
        t.setRemoteFile("*.txt");
        t.setLocalPath(tmp.toString());
        t.startExecution(peer);
        t.download();
        assertEquals(List.of(1104), peer.errors);
        assertEquals("hi", Files.readString(tmp.resolve("a.txt")));
    }

    @Test
    void wildcardRules() {
        // * matches any run within the name, ? exactly one character, and the third argument
        // ignores case.
        assertTrue(WildcardMatcher.matches("a.txt", "*.txt", false));
        assertFalse(WildcardMatcher.matches("a.txt.bak", "*.txt", false));
        assertTrue(WildcardMatcher.matches("ab.TXT", "a?.txt", true));
        assertFalse(WildcardMatcher.matches("ab.TXT", "a?.txt", false));
        assertFalse(WildcardMatcher.matches("abc.txt", "a?.txt", false));
        // < matches "a.b" before .txt and the whole of readme, but alone does not match a.txt,
        // which "<.*" does.
        assertTrue(WildcardMatcher.matches("a.b.txt", "<.txt", false));
        assertTrue(WildcardMatcher.matches("readme", "<", false));
        assertFalse(WildcardMatcher.matches("a.txt", "<", false));
        assertTrue(WildcardMatcher.matches("a.txt", "<.*", false));
    }
}
