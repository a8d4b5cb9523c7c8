package SyriVex;

/**
 * A byte array value that is set, read and cleared as a whole; empty when nothing is set.
 */
public class ByteChunk {
	private byte[] bytes = new byte[0];

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] value) {
		bytes = (value == null) ? new byte[0] : value;
	}

	public void clear() {
		bytes = new byte[0];
	}

	public int length() {
		return bytes.length;
	}
}
