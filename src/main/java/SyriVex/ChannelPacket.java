package SyriVex;

/**
 * Bytes read from a channel, as SshConnection.processPackets hands them to ChannelHandler.onData.
 */
public class ChannelPacket {

    private final byte[] data;

    public ChannelPacket(byte[] data) {
        // Kept as given, not copied; changing the array later changes the packet.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
