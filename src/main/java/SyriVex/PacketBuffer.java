package SyriVex;

/**
 * The bytes of one packet in an array lent by a PacketPool; release gives the array back.
 */
class PacketBuffer
{
    private byte[] bytes;
    private int length;
    private PacketPool pool;

    PacketBuffer(byte[] bytes, PacketPool pool)
    {
        this.bytes = bytes;
        this.pool = pool;
    }

    /**
     * Appends count bytes; more than the array holds throws IndexOutOfBoundsException.
     */
    public void write(byte[] data, int offset, int count)
    {
        System.arraycopy(data, offset, bytes, length, count);
        length += count;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int getLength()
    {
        return length;
    }

    public void release()
    {
        if (pool != null)
        {
            pool.recycle(bytes);
            pool = null;
        }
    }
}
