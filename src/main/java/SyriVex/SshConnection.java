package SyriVex;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * An SSH connection, on the JSch library; a ChannelHandler such as ScpTransfer runs in an exec
 * channel of it, and the caller's thread pumps it with processPackets. The fire* methods are the
 * events of the transfers: they do nothing here, and a caller overrides those it wants.
 */
public class SshConnection {

    private final String host;

    private final int port;

    private final String user;

    private String password;

    private String keyFile;

    private String knownHosts;

    private boolean closeStreams;

    private int operationCount;

    private Session sshSession;

    final Vector<ChannelHandler> handlers = new Vector<>();

    public SshConnection(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A private key file (OpenSSH or PEM format) to log in with. */
    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    /** A known_hosts file that must hold the server's key; without one the key is not checked. */
    public void setKnownHosts(String knownHosts) {
        this.knownHosts = knownHosts;
    }

    /** When set, a transfer closes the caller's input or output stream when it is done. */
    public void setCloseStreams(boolean flag) {
        closeStreams = flag;
    }

    /**
     * Password, key file and known hosts must be set before this; later changes do not reach the
     * open session.
     */
    public void connect() {
        try {
            JSch jsch = new JSch();
            if (keyFile != null)
                jsch.addIdentity(keyFile);
            if (knownHosts != null)
                jsch.setKnownHosts(knownHosts);
            sshSession = jsch.getSession(user, host, port);
            if (password != null)
                sshSession.setPassword(password);
            // Without a known_hosts file any server key is accepted; with one, a key not listed
            // fails the connect.
            sshSession.setConfig("StrictHostKeyChecking", knownHosts != null ? "yes" : "no");
            // 30-second timeout; any library failure becomes ApiException code 1001.
            sshSession.connect(30000);
        } catch (JSchException e) {
            throw new ApiException(1001, "Cannot connect: " + ApiException.describe(e));
        }
    }

    public void disconnect() {
        // Does nothing when connect was never called.
        if (sshSession != null)
            sshSession.disconnect();
    }

    public boolean isConnected() {
        return sshSession != null && sshSession.isConnected();
    }

    /** Opens a channel of the type ("exec") that runs command, and attaches handler to it. */
    public void openChannel(ChannelHandler handler, String type, String command) {
        try {
            // The ChannelExec cast means only the "exec" type works; any other type throws
            // ClassCastException.
            Channel channel = sshSession.openChannel(type);
            ((ChannelExec) channel).setCommand(command);
            // The streams are taken before the channel connects, so data sent as soon as it opens
            // reaches the handler's input.
            handler.channelInput = channel.getInputStream();
            handler.channelOutput = channel.getOutputStream();
            channel.connect(30000);
            // The handler joins handlers only after connect succeeds, so a failed channel is never
            // pumped.
            handler.channel = channel;
            handler.channelClosed = false;
            handlers.add(handler);
        } catch (JSchException | IOException e) {
            throw new ApiException(1001, "Cannot open the channel: " + ApiException.describe(e));
        }
    }

    /**
     * Hands what the open channels have received to their handlers, and marks a channel closed
     * once the peer's end of data is read; waits up to 100 ms when nothing is there.
     */
    public void processPackets() {
        long deadline = System.currentTimeMillis() + 100;
        boolean idle = true;
        while (idle) {
            // A copy is iterated, so onData may open channels without disturbing this pass; new
            // ones are pumped on the next call.
            for (ChannelHandler handler : handlers.toArray(new ChannelHandler[0])) {
                if (handler.channelClosed)
                    continue;
                try {
                    // The end is checked first: the library queues all data before it marks the end.
                    boolean ended = handler.channel.isEOF() || handler.channel.isClosed();
                    int count = handler.channelInput.available();
                    if (count > 0) {
                        // At most 64 KB per handler per pass; the rest waits for later passes.
                        byte[] data = new byte[Math.min(count, 65536)];
                        count = handler.channelInput.read(data);
                        // The library's pipe writer waits for room until its reader notifies it.
                        synchronized (handler.channelInput) {
                            handler.channelInput.notifyAll();
                        }
                        handler.onData(new ChannelPacket(Arrays.copyOf(data, count)));
                        idle = false;
                    } else if (ended) {
                        // Reached only once the input is drained, so data that arrived before the
                        // end is still delivered.
                        handler.channelClosed = true;
                        idle = false;
                    }
                } catch (IOException e) {
                    // A read failure stops pumping this channel; onData is not called for it.
                    handler.channelClosed = true;
                    idle = false;
                }
            }
            // Returns after the first pass that delivered data or saw an end, or after 100 ms of
            // nothing, polling every 2 ms; an interrupt also ends the wait.
            if (!idle || System.currentTimeMillis() >= deadline)
                break;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Writes wait for the peer's window inside the library, so a channel never stays blocked. */
    public boolean isBlocked() {
        return false;
    }

    /** The library keeps the connection alive itself; there is no idle timer to reset. */
    public void setIdleTime(int seconds) {
    }

    public boolean shouldCloseStreams() {
        return closeStreams;
    }

    /**
     * Ids count up from "1" for each connection.
     */
    public String newOperationId() {
        return String.valueOf(++operationCount);
    }

    public void log(String message) {
    }

    public void fireError(String operationId, int code, String message) {
    }

    /** modes[0] is the mode sent for an upload; a listener may change it. */
    public void fireStartTransfer(String operationId, int direction, String localFile, String remoteName, String remotePath, String[] modes) {
    }

    public void fireEndTransfer(String operationId, int direction, String localFile, String remoteName, String remotePath) {
    }

    public void fireTransfer(String operationId, int direction, String localFile, String remoteName, String remotePath, long bytesTransferred, int percentDone, byte[] data) {
    }

    public void fireDownloadResult(String operationId, int code, String message, String localPath, String remoteFile, String remotePath) {
    }

    public void fireUploadResult(String operationId, int code, String message, String localPath, String remoteFile, String remotePath) {
    }
}
