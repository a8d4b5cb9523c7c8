package SyriVex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.Channel;

/**
 * The work done in one channel of an SshConnection: openChannel attaches the channel, send and
 * sendData write to it, and the connection's processPackets hands what it reads to onData.
 */
public abstract class ChannelHandler implements Runnable {

    protected static final byte[] LINE_TERMINATOR = {
        (byte) '\n'
    };

    protected SshConnection session;

    protected String operationId;

    protected int step;

    /** 0 when idle, 1 while downloading, 2 while uploading. */
    protected int transferMode;

    protected boolean asyncMode;

    protected ApiException lastError;

    protected final Object lock = new Object();

    Channel channel;

    InputStream channelInput;

    OutputStream channelOutput;

    /**
     * Starts true: no channel is open until openChannel attaches one.
     */
    boolean channelClosed = true;

    /** The id reports carry; in async mode each transfer takes a new one from the session. */
    public ChannelHandler(String operationId) {
        this.operationId = operationId;
    }

    public abstract void reset();

    public abstract void copyFrom(ChannelHandler handler);

    public abstract void onData(ChannelPacket packet);

    public void startExecution(SshConnection connection) {
        session = connection;
        // Each run starts again from step 0.
        step = 0;
    }

    public void send(byte[] data) {
        sendData(data, 0, data.length);
    }

    /** Writes to the channel; the library waits for the peer's window. */
    public void sendData(byte[] data, int offset, int length) {
        try {
            channelOutput.write(data, offset, length);
            // Flushed after every write so the data is sent right away.
            channelOutput.flush();
        } catch (IOException e) {
            throw new ApiException(1001, "Cannot send: " + ApiException.describe(e));
        }
    }

    /** True once everything the peer sent before closing its side has reached onData. */
    public boolean isChannelClosed() {
        return channelClosed;
    }

    /** Sends end of data: the remote command ends, and processPackets then sees the channel close. */
    public void closeChannel() {
        try {
            // Closing the output sends end of data; with no output stream yet, nothing is sent.
            if (channelOutput != null)
                channelOutput.close();
        } catch (IOException e) {
        }
    }

    /** Frees a closed channel. */
    public void cleanup() {
        if (channel != null)
            channel.disconnect();
        // Cleared even when there was no channel, so cleanup can run again harmlessly.
        channel = null;
        // Also removes this handler from the connection's handlers.
        if (session != null)
            session.handlers.remove(this);
    }
}
