package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipArchiveTest {
  @TempDir Path tmp;

  /** tmp/src/dir with a text file, a random binary and a nested folder. */
  private Path sourceTree() throws Exception {
    // The tree is src/a.txt plus src/dir/sub/bin.dat. bin.dat is 70000 random bytes that will not
    // shrink, and a.txt is 6000 bytes of repeated text.
    Path dir = Files.createDirectories(tmp.resolve("src/dir/sub"));
    byte[] bin = new byte[70000];
    new Random(1).nextBytes(bin);
    Files.write(dir.resolve("bin.dat"), bin);
    Files.writeString(tmp.resolve("src/a.txt"), "hello ".repeat(1000));
    return tmp.resolve("src");
  }

  private void assertSameTree(Path expected, Path actual) throws Exception {
    try (var files = Files.walk(expected)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path q = actual.resolve(expected.relativize(p).toString());
        assertTrue(Files.exists(q), q.toString());
        if (Files.isRegularFile(p)) {
          // Files.mismatch returns -1 when both files have the same bytes.
          assertEquals(-1, Files.mismatch(p, q), q.toString());
        }
      }
    }
  }

  private ZipArchive archive(String name) {
    ZipArchive z = new ZipArchive(null, null);
    z.setName(tmp.resolve(name).toString());
    return z;
  }

  private byte[] zipOf(Charset cs, String comment, String... nameAndText) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    // The charset given here encodes the entry names and the archive comment.
    try (ZipOutputStream zo = new ZipOutputStream(bo, cs)) {
      zo.setComment(comment);
      for (int i = 0; i < nameAndText.length; i += 2) {
        zo.putNextEntry(new ZipEntry(nameAndText[i]));
        zo.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bo.toByteArray();
  }

  @Test
  void createsAnArchiveOthersReadAndExtractsItByteIdentical() throws Exception {
    Path src = sourceTree();
    ZipArchive z = archive("t.zip");
    z.setArchiveComment("made here");
    z.includeFiles(src.resolve("dir").toString());
    z.includeFiles(src.resolve("a.txt").toString());
    // Index 3 is a.txt, after dir/, dir/sub/ and dir/sub/bin.dat. Level 0 stores it, while bin.dat
    // stays deflated.
    z.config("Files.CompressionLevel[3]=0");
    assertEquals("0", z.config("Files.CompressionLevel[3]"));
    z.save();
    try (ZipFile zf = new ZipFile(tmp.resolve("t.zip").toFile())) {
      assertEquals("made here", zf.getComment());
      assertEquals(4, zf.size());
      assertEquals(ZipEntry.STORED, zf.getEntry("a.txt").getMethod());
      assertEquals(ZipEntry.DEFLATED, zf.getEntry("dir/sub/bin.dat").getMethod());
      assertTrue(zf.getEntry("dir/sub/").isDirectory());
    }
    // An unknown hash algorithm makes save throw. The t.zip saved earlier must still extract
    // intact.
    z.config("HashAlgorithm=NOPE");
    assertThrows(ApiException.class, z::save);
    ZipArchive r = archive("t.zip");
    r.setOutputDirectory(tmp.resolve("out").toString());
    r.extract("*");
    assertSameTree(src, tmp.resolve("out"));

    // With no name set, save keeps the archive in memory for getInMemoryData.
    ZipArchive m = new ZipArchive(null, null);
    m.includeFiles(src.resolve("a.txt").toString());
    m.save();
    try (var in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(m.getInMemoryData()))) {
      assertEquals("a.txt", in.getNextEntry().getName());
      assertArrayEquals(Files.readAllBytes(src.resolve("a.txt")), in.readAllBytes());
    }
  }

  @Test
  void listsArchivesMadeByAnotherWriter() throws Exception {
    ZipArchive cp437 = new ZipArchive(null, null);
    cp437.config("UseIBM437AsDefaultEncoding=true");
    // Names are decoded as IBM437 only because of the config line above, which is what turns that
    // byte back into "Ä".
    cp437.readFromBytes(zipOf(Charset.forName("IBM437"), "old", "Ä.txt", "abc"));
    cp437.open();
    ZipEntryRecord e = (ZipEntryRecord) cp437.getEntries().get(0);
    assertEquals("Ä.txt", e.getEntryName());
    assertEquals(3, e.getSize());
    // This is the CRC-32 of the three bytes "abc".
    assertEquals(0x352441c2L, e.getCrc());
    assertEquals("old", cp437.getArchiveComment());

    ZipArchive utf8 = new ZipArchive(null, null);
    utf8.setInputStream(new ByteArrayInputStream(zipOf(StandardCharsets.UTF_8, "", "dir/grüße.txt", "x", "b", "yy")));
    utf8.open();
    assertEquals(2, utf8.getEntries().size());
    assertEquals("dir/grüße.txt", ((ZipEntryRecord) utf8.getEntries().get(0)).getEntryName());
    assertTrue(((ZipEntryRecord) utf8.getEntries().get(1)).getLastModified() > 0);
  }

  @Test
  void refusesAnEntryThatWouldLandOutsideTheFolder() throws Exception {
    // "../evil.txt" would resolve to tmp/evil.txt, outside out. Extraction throws 113 and writes
    // nothing there.
    Files.write(tmp.resolve("evil.zip"), zipOf(StandardCharsets.UTF_8, "", "../evil.txt", "x"));
    ZipArchive z = archive("evil.zip");
    z.setOutputDirectory(tmp.resolve("out").toString());
    ApiException x = assertThrows(ApiException.class, () -> z.extract("*"));
    assertEquals(113, x.getCode());
    assertFalse(Files.exists(tmp.resolve("evil.txt")));
  }

  @Test
  void refusesDataThatFailsItsCrc() throws Exception {
    Path src = sourceTree();
    ZipArchive z = archive("s.zip");
    z.includeFiles(src.resolve("a.txt").toString());
    z.config("Files.CompressionLevel[0]=0");
    z.save();
    byte[] b = Files.readAllBytes(tmp.resolve("s.zip"));
    // A 30-byte local header plus the 5-byte name puts a.txt's data near offset 35. Byte 100 then
    // falls inside its 6000 stored bytes, so the archive still reads but the CRC check fails with
    // 104.
    b[100] ^= 1;
    Files.write(tmp.resolve("s.zip"), b);
    ZipArchive r = archive("s.zip");
    r.setOutputDirectory(tmp.resolve("out").toString());
    assertEquals(104, assertThrows(ApiException.class, () -> r.extract("*")).getCode());

    z.setPassword("right");
    z.save();
    // A ZipCrypto header check compares only one byte, so about 1 in 256 wrong passwords pass
    // verifyPassword. Extracting with such a password fails later, with 105.
    String wrong = java.util.stream.IntStream.range(0, 10000).mapToObj(i -> "w" + i).filter(w -> {
      ZipArchive v = archive("s.zip");
      v.setPassword(w);
      return v.verifyPassword(0);
    }).findFirst().get();
    ZipArchive p = archive("s.zip");
    p.setPassword(wrong);
    p.setOutputDirectory(tmp.resolve("p").toString());
    assertEquals(105, assertThrows(ApiException.class, () -> p.extract("*")).getCode());
  }

  @Test
  void appendsAndDeletesEntries() throws Exception {
    Path src = sourceTree();
    ZipArchive z = archive("a.zip");
    z.setArchiveComment("kept");
    z.includeFiles(src.resolve("a.txt").toString());
    z.save();
    ZipArchive ap = archive("a.zip");
    ap.includeFiles(src.resolve("dir").toString());
    // The archive now holds a.txt plus dir/, dir/sub/ and dir/sub/bin.dat.
    ap.append();
    assertEquals(4, ap.getEntries().size());
    // "dir/sub*" removes dir/sub/ and its file and leaves dir/. The comment must survive both
    // deletes.
    ap.deleteFiles("dir/sub*");
    ap.deleteFilesWithBackup("a.txt");
    try (ZipFile zf = new ZipFile(tmp.resolve("a.zip").toFile())) {
      assertEquals(1, zf.size());
      assertEquals("dir/", zf.entries().nextElement().getName());
      assertEquals("kept", zf.getComment());
    }
    // Written in IBM437 without the config flag. Deleting and appending must keep the existing
    // name bytes, so "Äpfel.txt" still reads back under IBM437.
    Files.write(tmp.resolve("c.zip"), zipOf(Charset.forName("IBM437"), "", "Äpfel.txt", "abc", "b", "x"));
    ZipArchive c = archive("c.zip");
    c.deleteFiles("b");
    c.includeFiles(src.resolve("a.txt").toString());
    c.append();
    try (ZipFile zf = new ZipFile(tmp.resolve("c.zip").toFile(), Charset.forName("IBM437"))) {
      assertNotNull(zf.getEntry("Äpfel.txt"));
      assertNotNull(zf.getEntry("a.txt"));
    }
  }

  @Test
  void encryptsWithZipCryptoAndAesAndRefusesAWrongPassword() throws Exception {
    Path src = sourceTree();
    ZipArchive z = archive("p.zip");
    z.includeFiles(src.resolve("a.txt").toString());
    z.setPassword("secret");
    z.save();
    ZipArchive r = archive("p.zip");
    r.setPassword("secret");
    assertTrue(r.verifyPassword(0));
    r.setPassword("wrong");
    assertFalse(r.verifyPassword(0));
    String[] asked = new String[1];
    // When the password fails, the listener gets p[0] as "", not the wrong password. Writing
    // "secret" into p[0] makes extraction retry with it.
    ZipArchive retry = new ZipArchive((StatusListener) (i, p) -> { asked[0] = p[0]; p[0] = "secret"; }, null);
    retry.setName(tmp.resolve("p.zip").toString());
    retry.setPassword("wrong");
    retry.setOutputDirectory(tmp.resolve("out").toString());
    retry.extract("*");
    assertEquals("", asked[0]);
    assertEquals(-1, Files.mismatch(src.resolve("a.txt"), tmp.resolve("out/a.txt")));

    ZipArchive aes = archive("aes.zip");
    aes.includeFiles(src.resolve("dir/sub/bin.dat").toString());
    // Entries exist right after includeFiles, so per-entry settings can be made before save.
    ZipEntryRecord e = (ZipEntryRecord) aes.getEntries().get(0);
    e.setPassword("pw");
    e.setEncryptionAlgorithm(3);
    aes.save();
    ZipArchive bad = archive("aes.zip");
    bad.setPassword("nope");
    bad.setOutputDirectory(tmp.resolve("aes").toString());
    assertEquals(105, assertThrows(ApiException.class, () -> bad.extract("*")).getCode());
    ZipArchive good = archive("aes.zip");
    good.setPassword("pw");
    good.setOutputDirectory(tmp.resolve("aes").toString());
    good.extract("*");
    // A file included on its own is stored under its bare name, so it lands at the folder's root.
    assertEquals(-1, Files.mismatch(src.resolve("dir/sub/bin.dat"), tmp.resolve("aes/bin.dat")));

    // The counter starts at 1, sits little-endian in the first bytes and goes up by one per
    // 16-byte block. Encrypting 32 zero bytes therefore gives AES of blocks 1 and 2.
    byte[] key = new byte[16];
    byte[] data = new byte[32];
    new AesCtrKeystream(key).encrypt(data);
    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
    ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    byte[] counters = new byte[32];
    counters[0] = 1;
    counters[16] = 2;
    assertArrayEquals(ecb.doFinal(counters), data);
  }

  @Test
  void writesBzip2EntriesAndInflatesWithoutThePlatformInflater() throws Exception {
    Path src = sourceTree();
    ZipArchive z = archive("b.zip");
    z.setCompressionMethod(2);
    z.includeFiles(src.resolve("a.txt").toString());
    z.save();
    try (var cc = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(tmp.resolve("b.zip").toFile()).get()) {
      ZipArchiveEntry e = cc.getEntry("a.txt");
      // setCompressionMethod(2) yields entry method 12, the zip method number for bzip2.
      assertEquals(12, e.getMethod());
      assertArrayEquals(Files.readAllBytes(src.resolve("a.txt")), cc.getInputStream(e).readAllBytes());
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    // After close, the output must be a complete bzip2 stream that commons-compress can read.
    try (EncodingOutputStream out = new EncodingOutputStream(bo, 9, null)) {
      out.write("abcabc".getBytes(), 0, 6);
    }
    assertEquals("abcabc", new String(new BZip2CompressorInputStream(new ByteArrayInputStream(bo.toByteArray())).readAllBytes()));
    java.io.OutputStream full = new java.io.OutputStream() {
      @Override
      public void write(int b) throws java.io.IOException {
        throw new java.io.IOException("disk full");
      }
    };
    // A failing sink must surface as UncheckedIOException, whether from write or close.
    assertThrows(java.io.UncheckedIOException.class, () -> {
      try (EncodingOutputStream out = new EncodingOutputStream(full, 9, null)) {
        out.write("abcabc".getBytes(), 0, 6);
      }
    });

    ZipArchive d = archive("d.zip");
    d.includeFiles(src.resolve("dir").toString());
    d.save();
    ZipArchive r = archive("d.zip");
    // Extraction here must go through the library's own inflater instead of the platform's.
    r.config("usePlatformCompressionApi=false");
    r.setOutputDirectory(tmp.resolve("out").toString());
    r.extract("*");
    assertSameTree(src.resolve("dir"), tmp.resolve("out/dir"));

    java.io.PipedOutputStream po = new java.io.PipedOutputStream();
    InflaterStreamReader pipe = new InflaterStreamReader();
    pipe.setInput(new java.io.PipedInputStream(po));
    new Thread(() -> {
      // Deflater(9, true) writes raw deflate with no zlib header, the form zip entry data uses.
      try (java.util.zip.DeflaterOutputStream o = new java.util.zip.DeflaterOutputStream(po, new java.util.zip.Deflater(9, true))) {
        // The 200 ms delay makes the reader meet an empty pipe. It must block for data rather than
        // treat that as the end.
        Thread.sleep(200);
        o.write("late".getBytes());
      } catch (Exception x) {
      }
    }).start();
    assertEquals("late", new String(pipe.readAllBytes()));
  }

  @Test
  void writesJarsWithTheManifestFirst() throws Exception {
    Path src = sourceTree();
    ManifestArchive j = new ManifestArchive(null, null);
    j.setName(tmp.resolve("d.jar").toString());
    j.includeFiles(src.resolve("a.txt").toString());
    j.save();
    ManifestArchive k = new ManifestArchive(null, null);
    k.setName(tmp.resolve("k.jar").toString());
    k.includeFiles(src.resolve("a.txt").toString());
    // encodePassword is given manifest text here, and k.jar's Main-Class must then read Foo.
    k.encodePassword("Manifest-Version: 1.0\r\nMain-Class: Foo\r\n\r\n");
    k.save();
    // A META-INF/MANIFEST.MF among the included files becomes the jar's manifest.
    Files.writeString(Files.createDirectories(tmp.resolve("META-INF")).resolve("MANIFEST.MF"), "Manifest-Version: 1.0\r\nMain-Class: Bar\r\n\r\n");
    ManifestArchive f = new ManifestArchive(null, null);
    f.setName(tmp.resolve("f.jar").toString());
    f.includeFiles(tmp.resolve("META-INF").toString());
    f.save();
    try (java.util.jar.JarFile b = new java.util.jar.JarFile(tmp.resolve("f.jar").toFile())) {
      assertEquals("Bar", b.getManifest().getMainAttributes().getValue("Main-Class"));
    }
    try (java.util.jar.JarFile d = new java.util.jar.JarFile(tmp.resolve("d.jar").toFile());
        java.util.jar.JarFile c = new java.util.jar.JarFile(tmp.resolve("k.jar").toFile())) {
      assertEquals("1.0", d.getManifest().getMainAttributes().getValue("Manifest-Version"));
      assertEquals("Foo", c.getManifest().getMainAttributes().getValue("Main-Class"));
      Enumeration<java.util.jar.JarEntry> en = d.entries();
      ZipEntry first = en.nextElement();
      assertEquals("META-INF/", first.getName());
      // The first entry carries header id 0xCAFE (stored little-endian) with zero length.
      assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xCA, 0, 0 }, first.getExtra());
      assertEquals("META-INF/MANIFEST.MF", en.nextElement().getName());
      assertEquals("a.txt", en.nextElement().getName());
    }
    ManifestArchive u = new ManifestArchive(null, null);
    u.setName(tmp.resolve("d.jar").toString());
    // On append, the newly given manifest replaces the one already in d.jar.
    u.encodePassword("Manifest-Version: 1.0\r\nMain-Class: Baz\r\n\r\n");
    u.includeFiles(src.resolve("dir").toString());
    u.append();
    assertTrue(u.getManifest().contains("Main-Class: Baz"));
    try (java.util.jar.JarFile d = new java.util.jar.JarFile(tmp.resolve("d.jar").toFile())) {
      assertEquals("Baz", d.getManifest().getMainAttributes().getValue("Main-Class"));
    }
  }
}
