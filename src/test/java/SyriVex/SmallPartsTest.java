package SyriVex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import org.junit.jupiter.api.Test;

class SmallPartsTest {

  @Test
  void binaryFileWriterSavesTheTablesDepthFirstWithByteLengthPrefixes() throws Exception {
    ExportTable lines = new ExportTable("Lines", "", "nested", 2).addField(new ExportField(null, "qty", 4, null));
    ExportTable orders = new ExportTable("Orders", "urn:o", "table", 1)
        .addField(new ExportField("ns", "id", 3, "7")).addField(new ExportField(null, "size", 12, "Größe"))
        .addChild(lines);
    File file = File.createTempFile("model", ".bin");
    new BinaryFileWriter().save(new ExportModel(orders), file.getPath());

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(expected);
    out.write(new byte[] {7, 2});
    // Tables are written depth-first. Each one writes its name, namespace, type and field count.
    // Each field writes its name (as "ns:name" when a namespace is set), its int and its value,
    // with null written as "". After the fields comes the table's last constructor argument (1 for
    // Orders, 2 for Lines), then its children.
    for (Object o : new Object[] {"Orders", "urn:o", "table", 2, "ns:id", 3, "7", "size", 12, "Größe", 1,
        "Lines", "", "nested", 1, "qty", 4, "", 2}) {
      if (o instanceof Integer) {
        out.writeInt((Integer) o);
      } else {
        // Each length prefix counts UTF-8 bytes, not characters. "Größe" is 5 characters but 7
        // bytes, since ö and ß take 2 each.
        byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
      }
    }
    assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
    file.delete();
  }

  @Test
  void binaryFileWriterReportsDataThatCannotBeWrittenAtClose() {
    // Every write to /dev/full fails. The test is skipped where the device does not exist.
    assumeTrue(new File("/dev/full").exists());
    ExportModel model = new ExportModel(new ExportTable("Orders", "", "table", 1));
    // Small output may wait in a buffer until close, yet that late failure must still reach the
    // caller as ApiException.
    assertThrows(ApiException.class, () -> new BinaryFileWriter().save(model, "/dev/full"));
  }

  @Test
  void regexPatternAppliesItsOptionBits() {
    // Per these cases, option 1 lets '.' match a newline, 2 lets ^ and $ match at line breaks, and
    // 4 ignores case.
    assertTrue(new RegexPattern("a.c", 1).matches("a\nc"));
    assertFalse(new RegexPattern("a.c").matches("a\nc"));
    assertTrue(new RegexPattern("abc", 4).matches("ABC"));
    assertTrue(new RegexPattern("^b$", 2).matcher("a\nb").find());
    assertFalse(new RegexPattern("^b$", 3).matcher("a\nb").find());
    // Only the first match is replaced. Input with no match comes back unchanged.
    assertEquals("a#b2", RegexPattern.replaceFirstMatch("a1b2", "\\d", "#"));
    assertEquals("ab", RegexPattern.replaceFirstMatch("ab", "\\d", "#"));
  }

  @Test
  void cDataColumnFactoryMakesVarchar255Columns() {
    CDataColumnFactory factory = new CDataColumnFactory("Orders", null);
    factory.setOptions(new ConnectionOptions());
    assertEquals(255, factory.createColumn(1, "ShipCity").getSize());
  }

  @Test
  void intListReadsItsItemsAsInts() {
    IntList list = new IntList();
    list.items.add(3);
    list.items.add(5);
    assertEquals(5, list.get(1));
    assertTrue(list.contains(3));
    assertFalse(list.contains(4));
  }

  @Test
  void recordRewriterRenamesAndEncodesTheLabelsOfADriverResult() throws Exception {
    // The stub serves the sample JSON on a free port and only accepts the same ApiKey as the URL.
    AutifyApiStub api = new AutifyApiStub(0, "testkey", Paths.get("stubs/autify-sample.json"));
    api.start();
    try (Connection c = DriverManager.getConnection("jdbc:autify:URL=" + api.getUrl() + ";ApiKey=testkey;ProjectId=1")) {
      // Two result columns share the label Id, so one of them must be renamed.
      BasePreparedStatement ps = (BasePreparedStatement) c.prepareStatement("SELECT Id, Name, Name AS Id FROM Scenarios WHERE Id = 3");
      ps.execute();
      DbResultSet result = ps.getCurrentResult();
      ResultSetDescriptor d = new ResultSetDescriptor(result.getColumns());
      RecordRewriter rewriter = new RecordRewriter();
      rewriter.transform(d);
      // With default settings, transform reuses the columns array itself rather than a copy.
      assertSame(d.columns, d.outputColumns);

      // With offset 5, the duplicate label becomes Id6 (5 + 1). Its column name stays Id.
      rewriter.setOffset(5);
      rewriter.transform(d);
      ResultSet rs = ((ConnectionHandle) c).createClassFactory().createResultSet(new OutputResult(d.outputColumns, result.getRows()), null);
      ResultSetMetaData meta = rs.getMetaData();
      assertEquals("Id Name Id6", meta.getColumnLabel(1) + " " + meta.getColumnLabel(2) + " " + meta.getColumnLabel(3));
      assertEquals("Id", meta.getColumnName(3));
      assertTrue(rs.next());
      assertEquals("Add to cart", rs.getString("Id6"));

      // With offset 0 the duplicate becomes Id1. With a key set, every alias is encoded with
      // NameCipher under that key, unique ones too.
      rewriter.setOffset(0);
      rewriter.setEnabled(true);
      rewriter.setKey("secret");
      rewriter.transform(d);
      NameCipher cipher = new NameCipher("secret");
      assertEquals(cipher.encode("Id1"), d.outputColumns[2].getAlias());
      assertEquals(cipher.encode("Id"), d.outputColumns[0].getAlias());
      assertNotEquals("Id", d.outputColumns[0].getAlias());
    } finally {
      api.stop();
    }
  }

  @Test
  void profileStoreListsTheProfilesOfTheServicesReplyThroughBothFilters() throws Exception {
    ServiceSession service = new ServiceSession() {
      public Message newMessage() {
        return new Message();
      }

      public void send(String name, Message request, ProfileProvider callback, Message reply, Message error) throws SqlException {
        reply.put("profile:dev", "a=1");
        reply.put("profile:devtest", "a=2");
        reply.put("profile:prod", "a=3");
        reply.put("other", "x");
        callback.loadProfiles(this, reply);
      }
    };
    ProfileStore store = new ProfileStore(service);
    // Only reply keys with the "profile:" prefix are listed, so "other" is left out.
    assertEquals(java.util.Set.of("dev", "devtest", "prod"), new java.util.HashSet<Object>(store.listProfiles(null, false)));
    assertEquals("a=3", store.getProfile("prod", false));
    ProfileStore filtered = (ProfileStore) store.withFilter("dev*", false);
    assertEquals(java.util.Set.of("dev", "devtest"), new java.util.HashSet<Object>(filtered.listProfiles("*test", false)));
  }

  @Test
  void aClonedStatisticsKeepsItsTextApartFromTheOriginal() throws Exception {
    Statistics original = new Statistics();
    original.setDisplayName("Ada");
    original.setHostName("db1");
    // The clone must hold its own text. Renaming or resetting the copy leaves the original's
    // values.
    Statistics copy = (Statistics) original.clone();
    copy.setDisplayName("Grace");
    assertEquals("Ada", original.getDisplayName());
    copy.reset();
    assertEquals("db1", original.getHostName());
  }
}
