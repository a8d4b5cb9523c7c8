package SyriVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a zip archive in one pass to a stream (or, when the stream is null, only to the
 * listener, which gets a copy of every byte written). Each entry's data is compressed and
 * encrypted before its local header is written, so the header holds the real sizes and CRC.
 * Methods: 0 stored, 8 deflate, others through the Compressor (12 bzip2); ZipCrypto and WinZip AES
 * (method 99, AE-1); Zip64 records when an entry asks for them, sizes or offsets need them, or
 * setZip64 is on.
 */
public class StreamingWriter implements ArchiveWriter {
	private static final long MAX32 = 0xFFFFFFFFL;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final OutputStream out;
	private final Compressor compressor;
	private final String encoding;
	private final ArchiveListener listener;
	private final List<EntryHeader> written = new ArrayList<EntryHeader>();
	private long position;
	private int level = Deflater.DEFAULT_COMPRESSION;
	private boolean zip64;
	private boolean writeCentralDirectory = true;
	private String comment = "";

	private EntryHeader current;
	private ByteArrayOutputStream buffer;
	private OutputStream codec;
	private final CRC32 crc = new CRC32();
	private long size;

	public StreamingWriter(OutputStream out, Compressor compressor, String encoding, ArchiveListener listener) {
		this.out = out;
		this.compressor = (compressor == null) ? new StoreCompressor() : compressor;
		this.encoding = (encoding == null) ? "" : encoding;
		this.listener = listener;
	}

	public void setCompressionLevel(int level) { this.level = level; }
	public void setZip64(boolean zip64) { this.zip64 = this.zip64 || zip64; }
	public void setStartingOffset(long offset) { position = offset; }
	public void setWriteCentralDirectory(boolean write) { writeCentralDirectory = write; }
	public void setComment(String comment) { this.comment = (comment == null) ? "" : comment; }

	/** Closes the entry still open, as a directory entry is left by its writer. */
	public void putNextEntry(EntryHeader e) throws IOException {
		if (current != null) {
			closeEntry();
		}
		current = e;
		buffer = new ByteArrayOutputStream();
		crc.reset();
		size = 0;
		int method = e.getCompressionMethod();
		codec = (method == 0) ? buffer
				: (method == 8) ? new DeflaterOutputStream(buffer, new Deflater(level, true))
				: compressor.open(buffer);
	}

	public void write(byte[] data, int offset, int count) throws IOException {
		crc.update(data, offset, count);
		size += count;
		codec.write(data, offset, count);
	}

	public void closeEntry() throws IOException {
		EntryHeader e = current;
		codec.close();
		byte[] data = buffer.toByteArray();
		e.setCrc(crc.getValue());
		e.setSize(size);
		if (e.isEncrypted()) {
			data = e.hasEncryptionAlgorithm() ? encryptAes(e, data) : encryptZipCrypto(e, data);
		}
		e.setCompressedSize(data.length);
		writeEntry(e, data);
		current = null;
	}

	/** Writes an entry whose data is already compressed and encrypted, as read from an archive. */
	void putRawEntry(EntryHeader e, byte[] data) throws IOException {
		writeEntry(e, data);
	}

	public void finish() throws IOException {
		if (current != null) {
			closeEntry();
		}
		if (!writeCentralDirectory) {
			return;
		}
		long cdStart = position;
		for (EntryHeader e : written) {
			boolean z64 = needsZip64(e) || (e.offset >= MAX32);
			byte[] name = name(e);
			byte[] extra = z64 ? concat(e.getExtra(), zip64Extra(e.getSize(), e.getCompressedSize(), e.offset)) : e.getExtra();
			byte[] note = bytes(e.getComment());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			le(b, 0x02014b50L, 4);
			le(b, (e.getPermissions() != 0) ? 0x031E : 0x0014, 2);
			le(b, versionNeeded(e, z64), 2);
			le(b, flags(e), 2);
			le(b, e.getCompressionMethod(), 2);
			le(b, dosTime(e.getLastModified()), 4);
			le(b, e.getCrc(), 4);
			le(b, z64 ? MAX32 : e.getCompressedSize(), 4);
			le(b, z64 ? MAX32 : e.getSize(), 4);
			le(b, name.length, 2);
			le(b, extra.length, 2);
			le(b, note.length, 2);
			le(b, 0, 2);
			le(b, e.getMarkAsText() ? 1 : 0, 2);
			le(b, (e.getAttributes() & 0xFFFFL) | ((long) e.getPermissions() << 16), 4);
			le(b, z64 ? MAX32 : e.offset, 4);
			b.write(name);
			b.write(extra);
			b.write(note);
			emit(b.toByteArray());
		}
		long cdSize = position - cdStart;
		long count = written.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (zip64 || (count >= 0xFFFF) || (cdStart >= MAX32) || (cdSize >= MAX32)) {
			long end64 = position;
			le(b, 0x06064b50L, 4);
			le(b, 44, 8);
			le(b, 45, 2);
			le(b, 45, 2);
			le(b, 0, 8);
			le(b, count, 8);
			le(b, count, 8);
			le(b, cdSize, 8);
			le(b, cdStart, 8);
			le(b, 0x07064b50L, 4);
			le(b, 0, 4);
			le(b, end64, 8);
			le(b, 1, 4);
		}
		byte[] note = bytes(comment);
		le(b, 0x06054b50L, 4);
		le(b, 0, 4);
		le(b, Math.min(count, 0xFFFF), 2);
		le(b, Math.min(count, 0xFFFF), 2);
		le(b, Math.min(cdSize, MAX32), 4);
		le(b, Math.min(cdStart, MAX32), 4);
		le(b, note.length, 2);
		b.write(note);
		emit(b.toByteArray());
		if (out != null) {
			out.flush();
		}
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
		}
	}

	private void writeEntry(EntryHeader e, byte[] data) throws IOException {
		e.offset = position;
		boolean z64 = needsZip64(e);
		byte[] name = name(e);
		byte[] extra = z64 ? concat(e.getExtra(), zip64Extra(e.getSize(), e.getCompressedSize(), -1)) : e.getExtra();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, 0x04034b50L, 4);
		le(b, versionNeeded(e, z64), 2);
		le(b, flags(e), 2);
		le(b, e.getCompressionMethod(), 2);
		le(b, dosTime(e.getLastModified()), 4);
		le(b, e.getCrc(), 4);
		le(b, z64 ? MAX32 : e.getCompressedSize(), 4);
		le(b, z64 ? MAX32 : e.getSize(), 4);
		le(b, name.length, 2);
		le(b, extra.length, 2);
		b.write(name);
		b.write(extra);
		emit(b.toByteArray());
		emit(data);
		if ((flags(e) & 8) != 0) {
			b.reset();
			le(b, 0x08074b50L, 4);
			le(b, e.getCrc(), 4);
			le(b, e.getCompressedSize(), z64 ? 8 : 4);
			le(b, e.getSize(), z64 ? 8 : 4);
			emit(b.toByteArray());
		}
		written.add(e);
	}

	private void emit(byte[] b) throws IOException {
		if (out != null) {
			out.write(b);
		}
		if (listener != null) {
			listener.write(b, 0, b.length);
		}
		position += b.length;
	}

	private boolean needsZip64(EntryHeader e) {
		return e.isZip64() || (e.getSize() >= MAX32) || (e.getCompressedSize() >= MAX32);
	}

	private int versionNeeded(EntryHeader e, boolean z64) {
		int v = Math.max(e.getVersionNeeded(), z64 ? 45 : 10);
		switch (e.getCompressionMethod()) {
		case 8: return Math.max(v, 20);
		case 12: return Math.max(v, 46);
		case 98: return Math.max(v, 63);
		case 99: return Math.max(v, 51);
		default: return e.isEncrypted() ? Math.max(v, 20) : v;
		}
	}

	private int flags(EntryHeader e) {
		int f = e.flags | (e.isEncrypted() ? 1 : 0);
		Charset cs = charset();
		if ((e.rawName == null) && cs.equals(StandardCharsets.UTF_8) && !isAscii(e.getName() + e.getComment())) {
			f |= 0x800;
		}
		return f;
	}

	private byte[] name(EntryHeader e) {
		return (e.rawName != null) ? e.rawName : bytes(e.getName());
	}

	private byte[] bytes(String s) {
		return s.getBytes(charset());
	}

	private Charset charset() {
		return encoding.equals("") ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	private static boolean isAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	private static byte[] zip64Extra(long size, long compressedSize, long offset) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, 1, 2);
		le(b, (offset < 0) ? 16 : 24, 2);
		le(b, size, 8);
		le(b, compressedSize, 8);
		if (offset >= 0) {
			le(b, offset, 8);
		}
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, long v, int n) {
		for (int i = 0; i < n; i++) {
			b.write((int) (v >>> (8 * i)) & 0xFF);
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** MS-DOS time (low word) and date (high word); times before 1980 become 1980-01-01. */
	static long dosTime(long millis) {
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
		if (t.getYear() < 1980) {
			t = LocalDateTime.of(1980, 1, 1, 0, 0);
		}
		return ((long) (t.getYear() - 1980) << 25) | (t.getMonthValue() << 21) | (t.getDayOfMonth() << 16)
				| (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() >> 1);
	}

	static byte[] passwordBytes(EntryHeader e) {
		return e.getEncoding().equals("") ? StringUtils.toBytes(e.getPassword())
				: StringUtils.toBytes(e.getPassword(), e.getEncoding());
	}

	// ZipCrypto (traditional PKWARE encryption)

	private static final int[] CRC_TABLE = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
			}
			CRC_TABLE[n] = c;
		}
	}

	static int[] zipCryptoKeys(byte[] password) {
		int[] k = { 305419896, 591751049, 878082192 };
		for (byte p : password) {
			zipCryptoUpdate(k, p);
		}
		return k;
	}

	static void zipCryptoUpdate(int[] k, byte p) {
		k[0] = (k[0] >>> 8) ^ CRC_TABLE[(k[0] ^ p) & 0xFF];
		k[1] = (k[1] + (k[0] & 0xFF)) * 134775813 + 1;
		k[2] = (k[2] >>> 8) ^ CRC_TABLE[(k[2] ^ (k[1] >>> 24)) & 0xFF];
	}

	static byte zipCryptoStream(int[] k) {
		int t = (k[2] | 2) & 0xFFFF;
		return (byte) ((t * (t ^ 1)) >>> 8);
	}

	/** 12-byte header whose last byte checks the password, then the data; all encrypted. */
	private static byte[] encryptZipCrypto(EntryHeader e, byte[] data) {
		byte[] r = new byte[12 + data.length];
		RANDOM.nextBytes(r);
		if (e.getUseFileModifiedByte()) {
			e.flags |= 8;
			r[11] = (byte) (dosTime(e.getLastModified()) >>> 8);
		} else {
			r[11] = (byte) (e.getCrc() >>> 24);
		}
		System.arraycopy(data, 0, r, 12, data.length);
		int[] k = zipCryptoKeys(passwordBytes(e));
		for (int i = 0; i < r.length; i++) {
			byte p = r[i];
			r[i] = (byte) (p ^ zipCryptoStream(k));
			zipCryptoUpdate(k, p);
		}
		return r;
	}

	// WinZip AES

	/** PBKDF2-HMAC-SHA1 with 1000 iterations: encryption key, MAC key and 2-byte verifier. */
	static byte[] aesKeys(byte[] password, byte[] salt, int keyLength) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(password, "HmacSHA1"));
			int length = 2 * keyLength + 2;
			byte[] r = new byte[length];
			for (int block = 1, pos = 0; pos < length; block++, pos += 20) {
				mac.update(salt);
				byte[] u = mac.doFinal(new byte[] { 0, 0, 0, (byte) block });
				byte[] t = u.clone();
				for (int i = 1; i < 1000; i++) {
					u = mac.doFinal(u);
					for (int j = 0; j < t.length; j++) {
						t[j] ^= u[j];
					}
				}
				System.arraycopy(t, 0, r, pos, Math.min(20, length - pos));
			}
			return r;
		} catch (Exception x) {
			throw new CryptoException(0xC3, "Cannot derive the AES key: " + x.getMessage());
		}
	}

	/** XORs data[offset..offset+count) with the AES-CTR keystream of key (counter from 1). */
	static void aesCrypt(byte[] key, byte[] data, int offset, int count) throws IOException {
		AesCtrKeystream ks = new AesCtrKeystream(key);
		int whole = count - (count % 16);
		ks.encrypt(data, offset, whole);
		if (whole < count) {
			byte[] block;
			try {
				block = ks.nextKeyBlock();
			} catch (Exception x) {
				throw new IOException("AES: " + x.getMessage(), x);
			}
			for (int i = whole; i < count; i++) {
				data[offset + i] ^= block[i - whole];
			}
		}
	}

	/** The first 10 bytes of HMAC-SHA1 over the encrypted data. */
	static byte[] aesMac(byte[] key, byte[] data, int offset, int count) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			mac.update(data, offset, count);
			return Arrays.copyOf(mac.doFinal(), 10);
		} catch (Exception x) {
			throw new CryptoException(0xC3, "HMAC-SHA1: " + x.getMessage());
		}
	}

	/** Salt, verifier, encrypted data and authentication code; the method moves to the 0x9901 extra field. */
	private static byte[] encryptAes(EntryHeader e, byte[] data) throws IOException {
		int strength = e.getEncryptionAlgorithm();
		if ((strength < 1) || (strength > 3)) {
			throw new ApiException(108, "Unknown encryption algorithm: " + strength);
		}
		int keyLength = 8 + 8 * strength;
		byte[] salt = e.getSalt();
		if ((salt == null) || (salt.length != keyLength / 2)) {
			salt = new byte[keyLength / 2];
			RANDOM.nextBytes(salt);
		}
		byte[] keys = aesKeys(passwordBytes(e), salt, keyLength);
		int head = salt.length + 2;
		byte[] r = new byte[head + data.length + 10];
		System.arraycopy(salt, 0, r, 0, salt.length);
		System.arraycopy(keys, 2 * keyLength, r, salt.length, 2);
		System.arraycopy(data, 0, r, head, data.length);
		aesCrypt(Arrays.copyOf(keys, keyLength), r, head, data.length);
		byte[] mac = aesMac(Arrays.copyOfRange(keys, keyLength, 2 * keyLength), r, head, data.length);
		System.arraycopy(mac, 0, r, head + data.length, 10);
		ByteArrayOutputStream x = new ByteArrayOutputStream();
		le(x, 0x9901, 2);
		le(x, 7, 2);
		le(x, 1, 2);
		x.write('A');
		x.write('E');
		x.write(strength);
		le(x, e.getCompressionMethod(), 2);
		e.setExtra(concat(e.getExtra(), x.toByteArray()));
		e.setCompressionMethod(99);
		return r;
	}
}
