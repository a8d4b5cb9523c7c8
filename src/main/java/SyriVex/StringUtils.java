package SyriVex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * String and byte helpers.
 */
class StringUtils {
	public static boolean isNullOrEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}

	/** UTF-8 bytes of s. */
	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s) {
		return toBytes(s);
	}

	public static byte[] toBytes(String text, String charset) {
		return text.getBytes(Charset.forName(charset));
	}

	public static String toHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The first n bytes of b, zero-filled when b is shorter. */
	public static byte[] padBytes(int n, byte[] b) {
		return java.util.Arrays.copyOf((b == null) ? new byte[0] : b, n);
	}

	/** At most the first n bytes of b. */
	public static byte[] truncateBytes(int n, byte[] b) {
		return (b == null) ? new byte[0] : java.util.Arrays.copyOf(b, Math.min(n, b.length));
	}
}
