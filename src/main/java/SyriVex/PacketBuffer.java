package SyriVex;

import java.util.Arrays;

/**
 * A growable queue of bytes: received bytes are appended and complete lines are taken from the
 * front.
 */
class PacketBuffer {

    private byte[] data = new byte[256];

    private int size;

    public void putByte(byte b) {
        ensureRoom(1);
        data[size++] = b;
    }

    /** Appends the UTF-8 bytes of text. */
    public void append(String text) {
        append(StringUtils.toBytes(text));
    }

    public void append(byte[] bytes) {
        ensureRoom(bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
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

    private void ensureRoom(int count) {
        if (size + count > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + count));
    }
}
