package SyriVex;

import java.util.Arrays;

/**
 * A queue of bytes: received bytes are appended and complete lines are taken from the front. Its
 * array grows as bytes come, or is lent by a PacketPool, and release gives it back.
 */
class PacketBuffer {

    private byte[] data;

    private int size;

    private PacketPool pool;

    PacketBuffer() {
        this(new byte[256], null);
    }

    PacketBuffer(byte[] bytes, PacketPool pool) {
        this.data = bytes;
        this.pool = pool;
    }

    public void putByte(byte b) {
        ensureRoom(1);
        data[size++] = b;
    }

    /** Appends the UTF-8 bytes of text. */
    public void append(String text) {
        append(StringUtils.toBytes(text));
    }

    public void append(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int count) {
        ensureRoom(count);
        System.arraycopy(bytes, offset, data, size, count);
        size += count;
    }

    /** The array the bytes are kept in; length() of them are the buffer's. */
    public byte[] getBytes() {
        return data;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }

    public int length() {
        return size;
    }

    public byte byteAt(int index) {
        return data[index];
    }

    /** The first index where the bytes of sequence start, or -1. */
    public int indexOf(byte[] sequence) {
        for (int i = 0; i + sequence.length <= size; i++) {
            if (Arrays.equals(data, i, i + sequence.length, sequence, 0, sequence.length))
                return i;
        }
        return -1;
    }

    public void remove(int offset, int count) {
        System.arraycopy(data, offset + count, data, offset, size - offset - count);
        size -= count;
    }

    /** The bytes from index from up to, not including, index to. */
    public byte[] slice(int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /** Gives a lent array back to its pool. */
    public void release() {
        if (pool != null) {
            pool.recycle(data);
            pool = null;
        }
    }

    private void ensureRoom(int count) {
        if (size + count > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + count));
    }
}
