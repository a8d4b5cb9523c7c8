package SyriVex;

/**
 * Takes one connection's incoming packets, in the order they arrived.
 */
interface PacketHandler
{
    void handle(byte[] data, int offset, int length) throws Exception;

    void flush();
}
