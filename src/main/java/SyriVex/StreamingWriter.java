/*
 * The writer runs as a per-entry cycle: putNextEntry sets up a compressing codec over a fresh
 * Spill, write feeds it while tracking CRC and uncompressed size, and closeEntry picks a cipher
 * and hands the spilled bytes to writeEntry, which emits the local header, data, any MAC and data
 * descriptor. Every byte leaves through emit, which advances position; that position becomes each
 * entry's offset and the central directory's start. finish then rebuilds one central record per
 * entry from the written list, adds Zip64 end records when needed, and writes the end record.
 * Calls must go putNextEntry, write, then another putNextEntry or finish, and close last.
 */
package SyriVex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * listener, which gets a copy of every byte written). Each entry's data is compressed into a
 * Spill (memory, then a temporary file) and written, encrypted, after its local header, so the
 * header holds the real sizes and CRC.
 * Methods: 0 stored, 8 deflate, others through the Compressor (12 bzip2); ZipCrypto and WinZip AES
 * (method 99, AE-1); Zip64 records when an entry asks for them, sizes or offsets need them, or
 * setZip64 is on.
 */
public class StreamingWriter implements ArchiveWriter {
	/**
	 * Largest value a 32-bit field holds; a value at or above it needs Zip64, and the field then
	 * carries this value while the extra field holds the real one.
	 */
	private static final long MAX32 = 0xFFFFFFFFL;
	/**
	 * One shared source for ZipCrypto header bytes and AES salts.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final OutputStream out;
	private final Compressor compressor;
	private final String encoding;
	private final ArchiveListener listener;
	/**
	 * Every entry written so far, in order and with its offset; finish builds the central
	 * directory from this list.
	 */
	private final List<EntryHeader> written = new ArrayList<EntryHeader>();
	/**
	 * Offset of the next byte, moved only by emit; it starts at 0 unless setStartingOffset gives a
	 * base.
	 */
	private long position;
	/**
	 * Read only when putNextEntry builds a deflater, so a change affects later entries only.
	 */
	private int level = Deflater.DEFAULT_COMPRESSION;
	private boolean zip64;
	private boolean writeCentralDirectory = true;
	private String comment = "";

	/**
	 * The fields from here to size describe the open entry and are valid only between putNextEntry
	 * and closeEntry.
	 */
	private EntryHeader current;
	private Spill buffer;
	private OutputStream codec;
	private final CRC32 crc = new CRC32();
	/**
	 * Uncompressed bytes passed to write, recorded as the entry's size.
	 */
	private long size;

	public StreamingWriter(OutputStream out, Compressor compressor, String encoding, ArchiveListener listener) {
		this.out = out;
		// With no compressor, StoreCompressor hands back the buffer itself, so bytes pass through
		// unchanged.
		this.compressor = (compressor == null) ? new StoreCompressor() : compressor;
		// An empty encoding makes charset() use UTF-8.
		this.encoding = (encoding == null) ? "" : encoding;
		this.listener = listener;
	}

	public void setCompressionLevel(int level) { this.level = level; }
	/**
	 * Sticky: once on, a later false does not turn it off.
	 */
	public void setZip64(boolean zip64) { this.zip64 = this.zip64 || zip64; }
	/**
	 * Lets the archive follow other data; every offset recorded afterwards counts from this base.
	 */
	public void setStartingOffset(long offset) { position = offset; }
	/**
	 * When false, finish writes no central directory or end records and returns early.
	 */
	public void setWriteCentralDirectory(boolean write) { writeCentralDirectory = write; }
	public void setComment(String comment) { this.comment = (comment == null) ? "" : comment; }

	/** Closes the entry still open, as a directory entry is left by its writer. */
	public void putNextEntry(EntryHeader e) throws IOException {
		// Finishes the open entry first, so its data is written before the new one starts.
		if (current != null) {
			closeEntry();
		}
		current = e;
		// A fresh Spill and reset CRC and size make these values cover this entry alone.
		buffer = new Spill();
		crc.reset();
		size = 0;
		int method = e.getCompressionMethod();
		// Method 0 writes straight into the buffer, 8 uses a raw deflater (nowrap true, no zlib
		// wrapper), and any other method goes through the compressor.
		codec = (method == 0) ? buffer
				: (method == 8) ? new DeflaterOutputStream(buffer, new Deflater(level, true))
				: compressor.open(buffer);
	}

	public void write(byte[] data, int offset, int count) throws IOException {
		// CRC and size track uncompressed input; only compressed bytes reach the buffer.
		crc.update(data, offset, count);
		size += count;
		codec.write(data, offset, count);
	}

	public void closeEntry() throws IOException {
		// Cleared first so a failure below leaves no open entry for finish or close; the finally
		// block still deletes the spill.
		EntryHeader e = current;
		current = null;
		try {
			// Closing the codec flushes the deflater's last output into the buffer, which must
			// happen before buffer.length is read.
			codec.close();
			e.setCrc(crc.getValue());
			e.setSize(size);
			// Unencrypted entries get no cipher, entries with an encryption algorithm get AES, the
			// rest ZipCrypto; both may change the header's flags, extra or method before
			// writeEntry reads them.
			EntryCipher cipher = !e.isEncrypted() ? null
					: e.hasEncryptionAlgorithm() ? encryptAes(e) : encryptZipCrypto(e);
			// The compressed size counts cipher head and trailer: 1000 compressed bytes become
			// 1012 under ZipCrypto (12-byte head) and 1028 under AES-256 (16-byte salt, 2-byte
			// verifier, 10-byte MAC).
			e.setCompressedSize(buffer.length + ((cipher == null) ? 0 : cipher.head.length + cipher.trailer));
			try (InputStream in = buffer.open()) {
				writeEntry(e, in, cipher);
			}
		} finally {
			// The temporary file goes whether or not writing succeeded.
			buffer.delete();
		}
	}

	/** Writes an entry whose data is already compressed and encrypted, as read from an archive. */
	void putRawEntry(EntryHeader e, InputStream data) throws IOException {
		// Without a cipher the header's CRC, sizes, method and flags are written exactly as the
		// caller set them.
		writeEntry(e, data, null);
	}

	public void finish() throws IOException {
		if (current != null) {
			closeEntry();
		}
		// Returns without flushing out when no central directory is wanted.
		if (!writeCentralDirectory) {
			return;
		}
		// The central directory starts right after the last entry's bytes.
		long cdStart = position;
		for (EntryHeader e : written) {
			// An offset past 32 bits also needs Zip64 here, so this record's extra carries size,
			// compressed size and offset (24 bytes), unlike the local header's 16.
			boolean z64 = needsZip64(e) || (e.offset >= MAX32);
			byte[] name = name(e);
			byte[] extra = z64 ? concat(e.getExtra(), zip64Extra(e.getSize(), e.getCompressedSize(), e.offset)) : e.getExtra();
			byte[] note = bytes(e.getComment());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			le(b, 0x02014b50L, 4);
			// Version made by: 0x031E (Unix, 3.0) when permissions are set, so readers use the
			// high attribute word; otherwise 0x0014 (2.0).
			le(b, (e.getPermissions() != 0) ? 0x031E : 0x0014, 2);
			headerFields(b, e, z64, name, extra);
			le(b, note.length, 2);
			// Disk number start is always 0; the next field sets internal attribute bit 0 for text
			// entries.
			le(b, 0, 2);
			le(b, e.getMarkAsText() ? 1 : 0, 2);
			// Low 16 bits from the DOS attributes, Unix permissions in the high 16; permissions
			// 0100644 octal (0x81A4) give 0x81A40000 plus the attributes.
			le(b, (e.getAttributes() & 0xFFFFL) | ((long) e.getPermissions() << 16), 4);
			le(b, z64 ? MAX32 : e.offset, 4);
			b.write(name);
			b.write(extra);
			b.write(note);
			emit(b.toByteArray());
		}
		// Derived from how far emit moved position while the records went out.
		long cdSize = position - cdStart;
		long count = written.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The Zip64 end record and locator go out when forced or when the count, start or size
		// would not fit the classic 16- or 32-bit fields.
		if (zip64 || (count >= 0xFFFF) || (cdStart >= MAX32) || (cdSize >= MAX32)) {
			// Offset of the Zip64 end record, which the locator below points to.
			long end64 = position;
			le(b, 0x06064b50L, 4);
			// Size of the rest of the record: the 56-byte record minus its 4-byte signature and
			// this 8-byte field.
			le(b, 44, 8);
			le(b, 45, 2);
			le(b, 45, 2);
			le(b, 0, 8);
			le(b, count, 8);
			le(b, count, 8);
			le(b, cdSize, 8);
			le(b, cdStart, 8);
			// Locator: its signature, disk 0, the Zip64 record's offset, then one disk in total.
			le(b, 0x07064b50L, 4);
			le(b, 0, 4);
			le(b, end64, 8);
			le(b, 1, 4);
		}
		byte[] note = bytes(comment);
		le(b, 0x06054b50L, 4);
		le(b, 0, 4);
		// Counts above 16 bits are capped at 0xFFFF: 70000 entries appear here as 65535, and the
		// Zip64 record above holds 70000.
		le(b, Math.min(count, 0xFFFF), 2);
		le(b, Math.min(count, 0xFFFF), 2);
		le(b, Math.min(cdSize, MAX32), 4);
		le(b, Math.min(cdStart, MAX32), 4);
		le(b, note.length, 2);
		b.write(note);
		emit(b.toByteArray());
		// Flushes only; the stream stays open until close.
		if (out != null) {
			out.flush();
		}
	}

	/**
	 * Drops an unfinished entry's spill without writing it and writes no central directory, so
	 * finish must come first for a complete archive.
	 */
	public void close() throws IOException {
		if (current != null) {
			buffer.delete();
		}
		if (out != null) {
			out.close();
		}
	}

	/**
	 * The fields a local header and a central directory record share, from "version needed" to
	 * the extra field's length.
	 */
	private void headerFields(ByteArrayOutputStream b, EntryHeader e, boolean z64, byte[] name, byte[] extra) {
		le(b, versionNeeded(e, z64), 2);
		le(b, flags(e), 2);
		le(b, e.getCompressionMethod(), 2);
		le(b, dosTime(e.getLastModified()), 4);
		le(b, e.getCrc(), 4);
		// Under Zip64 both size fields hold 0xFFFFFFFF and the real values sit in the Zip64 extra
		// field.
		le(b, z64 ? MAX32 : e.getCompressedSize(), 4);
		le(b, z64 ? MAX32 : e.getSize(), 4);
		le(b, name.length, 2);
		le(b, extra.length, 2);
	}

	private void writeEntry(EntryHeader e, InputStream data, EntryCipher cipher) throws IOException {
		// The offset is taken before the local header is emitted, so it points at the header's
		// signature.
		e.offset = position;
		// The local decision looks only at the sizes; the local Zip64 extra gets -1 for offset and
		// so leaves it out.
		boolean z64 = needsZip64(e);
		byte[] name = name(e);
		byte[] extra = z64 ? concat(e.getExtra(), zip64Extra(e.getSize(), e.getCompressedSize(), -1)) : e.getExtra();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, 0x04034b50L, 4);
		headerFields(b, e, z64, name, extra);
		b.write(name);
		b.write(extra);
		emit(b.toByteArray());
		// ZipCrypto's head was encrypted in place already; the AES head is the plain salt and
		// verifier.
		if (cipher != null) {
			emit(cipher.head);
		}
		// readNBytes fills the chunk as far as data allows and returns 0 at the end, ending the
		// loop.
		byte[] chunk = new byte[65536];
		int n;
		while ((n = data.readNBytes(chunk, 0, chunk.length)) > 0) {
			if (cipher != null) {
				// Encrypts the chunk in place before it is emitted; AES feeds the ciphertext to
				// its MAC.
				cipher.apply(chunk, 0, n);
			}
			emit(chunk, 0, n);
		}
		// Only AES has a trailer: the 10-byte authentication code after the data.
		if ((cipher != null) && (cipher.trailer > 0)) {
			emit(cipher.mac());
		}
		// Flag bit 3 (set, for one, by ZipCrypto with the modified-time check byte) adds a data
		// descriptor, with 8-byte sizes under Zip64.
		if ((flags(e) & 8) != 0) {
			b.reset();
			le(b, 0x08074b50L, 4);
			le(b, e.getCrc(), 4);
			le(b, e.getCompressedSize(), z64 ? 8 : 4);
			le(b, e.getSize(), z64 ? 8 : 4);
			emit(b.toByteArray());
		}
		// Added only after all its bytes are out, so an entry that failed mid-write is left out of
		// the central directory.
		written.add(e);
	}

	private void emit(byte[] b) throws IOException {
		emit(b, 0, b.length);
	}

	/**
	 * Position advances even when out is null, so offsets stay right for listener-only output.
	 */
	private void emit(byte[] b, int offset, int count) throws IOException {
		if (out != null) {
			out.write(b, offset, count);
		}
		if (listener != null) {
			listener.write(b, offset, count);
		}
		position += count;
	}

	private boolean needsZip64(EntryHeader e) {
		// Sizes are final here because closeEntry sets them before the header is written.
		return e.isZip64() || (e.getSize() >= MAX32) || (e.getCompressedSize() >= MAX32);
	}

	private int versionNeeded(EntryHeader e, boolean z64) {
		// Starts at 1.0, or 4.5 with Zip64, then rises with the method: a deflate entry with Zip64
		// gives max(45, 20) = 45; AES entries already carry method 99 and get at least 51.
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
		// Bit 0 marks encryption on top of the entry's own flags.
		int f = e.flags | (e.isEncrypted() ? 1 : 0);
		Charset cs = charset();
		// The UTF-8 name flag (0x800) is set only for names built from strings under UTF-8 with a
		// non-ASCII character in name or comment: "café.txt" gets it, "cafe.txt" does not.
		if ((e.rawName == null) && cs.equals(StandardCharsets.UTF_8) && !isAscii(e.getName() + e.getComment())) {
			f |= 0x800;
		}
		return f;
	}

	private byte[] name(EntryHeader e) {
		// Raw name bytes, when present, are written exactly as given.
		return (e.rawName != null) ? e.rawName : bytes(e.getName());
	}

	private byte[] bytes(String s) {
		return s.getBytes(charset());
	}

	private Charset charset() {
		// Looked up on every call; an unknown charset name throws.
		return encoding.equals("") ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	private static boolean isAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Tests UTF-16 units, so any character above 127, surrogates included, counts as
			// non-ASCII.
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Zip64 extra field: header ID 1, then data size 16 (uncompressed and compressed size) or 24
	 * when an offset follows.
	 */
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

	/**
	 * Writes the low n bytes of v, least significant first: le(b, 0x04034b50L, 4) writes 50 4B 03
	 * 04.
	 */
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
		// Uses the system default zone, so one instant can give different fields on machines in
		// different zones.
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
		if (t.getYear() < 1980) {
			t = LocalDateTime.of(1980, 1, 1, 0, 0);
		}
		// Year-1980 sits at bit 25, month at 21, day at 16, hour at 11, minute at 5, and seconds
		// halved in the low 5 bits: 13:45:30 gives a low word of 26624 + 1440 + 15 = 28079.
		return ((long) (t.getYear() - 1980) << 25) | (t.getMonthValue() << 21) | (t.getDayOfMonth() << 16)
				| (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() >> 1);
	}

	static byte[] passwordBytes(EntryHeader e) {
		// An empty entry encoding means UTF-8; any other names the charset for the password bytes.
		return e.getEncoding().equals("") ? StringUtils.toBytes(e.getPassword())
				: StringUtils.toBytes(e.getPassword(), e.getEncoding());
	}

	// ZipCrypto (traditional PKWARE encryption)

	private static final int[] CRC_TABLE = new int[256];
	static {
		// Builds the reflected CRC-32 table for polynomial 0xEDB88320, which the ZipCrypto key
		// update uses.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
			}
			CRC_TABLE[n] = c;
		}
	}

	static int[] zipCryptoKeys(byte[] password) {
		// The fixed starting keys of traditional PKWARE encryption, then stirred with each
		// password byte.
		int[] k = { 305419896, 591751049, 878082192 };
		for (byte p : password) {
			zipCryptoUpdate(k, p);
		}
		return k;
	}

	static void zipCryptoUpdate(int[] k, byte p) {
		// Key 0 is a CRC step over the byte, key 1 a linear congruential step over key 0's low
		// byte, key 2 a CRC step over key 1's top byte.
		k[0] = (k[0] >>> 8) ^ CRC_TABLE[(k[0] ^ p) & 0xFF];
		k[1] = (k[1] + (k[0] & 0xFF)) * 134775813 + 1;
		k[2] = (k[2] >>> 8) ^ CRC_TABLE[(k[2] ^ (k[1] >>> 24)) & 0xFF];
	}

	static byte zipCryptoStream(int[] k) {
		// The keystream byte depends only on key 2's low 16 bits.
		int t = (k[2] | 2) & 0xFFFF;
		return (byte) ((t * (t ^ 1)) >>> 8);
	}

	/** 12-byte header whose last byte checks the password, then the data; all encrypted. */
	private static EntryCipher encryptZipCrypto(EntryHeader e) throws IOException {
		byte[] head = new byte[12];
		RANDOM.nextBytes(head);
		// With the modified-time check byte, the byte is bits 8 to 15 of the DOS time and bit 3 is
		// set so a data descriptor follows; otherwise it is the CRC's top byte, already known
		// because closeEntry sets the CRC before encrypting.
		if (e.getUseFileModifiedByte()) {
			e.flags |= 8;
			head[11] = (byte) (dosTime(e.getLastModified()) >>> 8);
		} else {
			head[11] = (byte) (e.getCrc() >>> 24);
		}
		EntryCipher c = new EntryCipher(zipCryptoKeys(passwordBytes(e)), null, 0, true);
		// The head goes through the same key state, so the data continues the keystream where the
		// head left it.
		c.apply(head, 0, 12);
		c.head = head;
		return c;
	}

	// WinZip AES

	/** PBKDF2-HMAC-SHA1 with 1000 iterations: encryption key, MAC key and 2-byte verifier. */
	static byte[] aesKeys(byte[] password, byte[] salt, int keyLength) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(password, "HmacSHA1"));
			// Output is encryption key, MAC key and 2-byte verifier: keyLength 32 needs 66 bytes,
			// four 20-byte blocks with 6 bytes taken from the last.
			int length = 2 * keyLength + 2;
			byte[] r = new byte[length];
			for (int block = 1, pos = 0; pos < length; block++, pos += 20) {
				// Each doFinal resets the Mac, so every block starts again with salt followed by
				// its big-endian block index.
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
			// Any provider failure surfaces as CryptoException 0xC3.
			throw new CryptoException(0xC3, "Cannot derive the AES key: " + x.getMessage());
		}
	}

	/** Salt, verifier, encrypted data and authentication code; the method moves to the 0x9901 extra field. */
	private static EntryCipher encryptAes(EntryHeader e) throws IOException {
		int strength = e.getEncryptionAlgorithm();
		// Only strengths 1 to 3 exist; keyLength = 8 + 8·strength gives 16, 24 or 32 bytes, with
		// salts of 8, 12 or 16.
		if ((strength < 1) || (strength > 3)) {
			throw new ApiException(108, "Unknown encryption algorithm: " + strength);
		}
		int keyLength = 8 + 8 * strength;
		byte[] salt = e.getSalt();
		// A stored salt is reused only when its length fits the strength; otherwise a random one
		// is made.
		if ((salt == null) || (salt.length != keyLength / 2)) {
			salt = new byte[keyLength / 2];
			RANDOM.nextBytes(salt);
		}
		byte[] keys = aesKeys(passwordBytes(e), salt, keyLength);
		EntryCipher c = new EntryCipher(null, keys, keyLength, true);
		// Head is the salt followed by the two verifier bytes that come after both keys.
		c.head = concat(salt, Arrays.copyOfRange(keys, 2 * keyLength, 2 * keyLength + 2));
		ByteArrayOutputStream x = new ByteArrayOutputStream();
		// Extra field 0x9901 of 7 data bytes: vendor version 1 (AE-1), vendor "AE", strength and
		// the real method, which the header then replaces with 99.
		le(x, 0x9901, 2);
		le(x, 7, 2);
		le(x, 1, 2);
		x.write('A');
		x.write('E');
		x.write(strength);
		le(x, e.getCompressionMethod(), 2);
		e.setExtra(concat(e.getExtra(), x.toByteArray()));
		e.setCompressionMethod(99);
		return c;
	}

	/**
	 * ZipCrypto (keys) or WinZip AES (aesKeys: key, MAC key) over an entry's data, applied chunk by
	 * chunk; head is what precedes the data, trailer the length of the authentication code after it.
	 */
	static class EntryCipher {
		/**
		 * Empty until the encrypt method that builds the cipher sets it.
		 */
		byte[] head = new byte[0];
		final int trailer;
		private final int[] keys;
		private final boolean encrypt;
		private AesCtrKeystream aes;
		private Mac mac;
		private byte[] block;
		/**
		 * Starts full so the first byte fetches a key block.
		 */
		private int used = 16;

		EntryCipher(int[] keys, byte[] aesKeys, int keyLength, boolean encrypt) {
			this.keys = keys;
			this.encrypt = encrypt;
			trailer = (aesKeys == null) ? 0 : 10;
			if (aesKeys != null) {
				try {
					// The first keyLength bytes are the AES key, the next keyLength the MAC key.
					aes = new AesCtrKeystream(Arrays.copyOf(aesKeys, keyLength));
					mac = Mac.getInstance("HmacSHA1");
					mac.init(new SecretKeySpec(aesKeys, keyLength, keyLength, "HmacSHA1"));
				} catch (Exception x) {
					throw new CryptoException(0xC3, "HMAC-SHA1: " + x.getMessage());
				}
			}
		}

		void apply(byte[] d, int offset, int count) throws IOException {
			// When decrypting the MAC sees bytes before they change, when encrypting after, so it
			// always covers ciphertext.
			if ((mac != null) && !encrypt) {
				mac.update(d, offset, count);
			}
			for (int i = offset; i < offset + count; i++) {
				if (keys != null) {
					byte s = zipCryptoStream(keys);
					// Keys are updated with the plaintext byte: the original when encrypting, the
					// XOR result when decrypting.
					byte p = encrypt ? d[i] : (byte) (d[i] ^ s);
					d[i] ^= s;
					zipCryptoUpdate(keys, p);
					continue;
				}
				// block and used persist across calls, so a new 16-byte key block comes every 16
				// bytes even when chunks end mid-block.
				if (used == 16) {
					try {
						block = aes.nextKeyBlock();
					} catch (Exception x) {
						throw new IOException("AES: " + x.getMessage(), x);
					}
					used = 0;
				}
				d[i] ^= block[used++];
			}
			if ((mac != null) && encrypt) {
				mac.update(d, offset, count);
			}
		}

		/** The first 10 bytes of HMAC-SHA1 over the encrypted data. */
		byte[] mac() {
			// doFinal also resets the Mac.
			return Arrays.copyOf(mac.doFinal(), 10);
		}
	}

	/** An entry's compressed data: in memory up to 1 MB, beyond that in a temporary file. */
	private static class Spill extends OutputStream {
		/**
		 * Holds bytes until a write would pass 1,048,576 (1 << 20); memory is then copied to the
		 * file and set to null.
		 */
		private ByteArrayOutputStream memory = new ByteArrayOutputStream();
		private OutputStream out = memory;
		private File file;
		long length;

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int offset, int count) throws IOException {
			// Tests before writing: 1,000,000 held plus a 65,536-byte write makes 1,065,536, which
			// moves everything to the file first.
			if ((file == null) && (length + count > (1 << 20))) {
				file = File.createTempFile("zip", ".tmp");
				out = new BufferedOutputStream(new FileOutputStream(file), 65536);
				memory.writeTo(out);
				memory = null;
			}
			out.write(b, offset, count);
			length += count;
		}

		@Override
		public void close() throws IOException {
			out.close();
		}

		InputStream open() throws IOException {
			// Closing first pushes buffered bytes to the file before it is read back.
			close();
			return (file == null) ? new ByteArrayInputStream(memory.toByteArray()) : new FileInputStream(file);
		}

		void delete() {
			// Only a spill that moved to a file has anything to delete.
			if (file != null) {
				file.delete();
			}
		}
	}
}
