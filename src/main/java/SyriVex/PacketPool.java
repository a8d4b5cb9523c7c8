package SyriVex;

import java.util.ArrayDeque;

/**
 * Reuses packet arrays of three sizes. A packet larger than the largest size gets an array of its
 * own, which is not kept.
 */
class PacketPool
{
    private static final int KEEP = 64;
    private final int[] sizes;
    private final ArrayDeque<byte[]>[] free;

    @SuppressWarnings("unchecked")
    PacketPool(int small, int medium, int large)
    {
        this.sizes = new int[]{small, medium, large};
        this.free = new ArrayDeque[]{new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>()};
    }

    synchronized PacketBuffer allocate(int length)
    {
        for (int i = 0; i < sizes.length; i++)
        {
            if (length <= sizes[i])
            {
                byte[] bytes = free[i].poll();
                return new PacketBuffer((bytes == null) ? new byte[sizes[i]] : bytes, this);
            }
        }
        return new PacketBuffer(new byte[length], null);
    }

    synchronized void recycle(byte[] bytes)
    {
        for (int i = 0; i < sizes.length; i++)
        {
            if ((bytes.length == sizes[i]) && (free[i].size() < KEEP))
            {
                free[i].push(bytes);
                return;
            }
        }
    }
}
