/*
 * Zip archive that keeps a META-INF/ directory entry and a META-INF/MANIFEST.MF entry in the
 * archive, with the manifest text held in one field. open reads the existing manifest text into
 * that field, encodePassword replaces it, and save inserts any missing META-INF entries at the
 * front before the base save runs. During the base save, the compressEntry override writes the
 * META-INF/ directory with a custom header and, if the manifest entry has no content and no
 * source, writes a default manifest. updateEntry substitutes the stored manifest text when the
 * manifest entry is rewritten.
 */
package SyriVex;

import java.io.IOException;

public class ManifestArchive extends ZipArchive
{
   /**
    * The two write flags are set by save and cleared by compressEntry, so each special entry is
    * written at most once per save.
    */
   private String manifest = "";  private boolean writeMetaInf;  private boolean writeManifest;
   private byte[] extraField;
   
   /**
    * Fixed four-byte extra field attached only to the META-INF/ directory header in compressEntry.
    */
   private void initExtraField()
   {
      this.extraField = new byte[4];
      extraField[0] = (byte)-2; extraField[1] = (byte)-54;
      extraField[2] = (byte)0;  extraField[3] = (byte)0;
   }
   
   public ManifestArchive(Object key, Object owner)
   {
     super(key, owner);
      initExtraField();
      setEncoding("UTF-8");
      // When the key object is a StatusListener, it also becomes the inherited status listener.
      if (key instanceof StatusListener) statusListener = key;
   }
   
   private byte[] manifestBytes()
   {
      // Default manifest body used only when the manifest entry has neither content nor a source.
      return StringUtils.toBytes("Manifest-Version: 1.0\n\n");
   }
   
   public String getManifest()
   {
      return manifest;
   }
   
   /**
    * Stores the given text as the manifest; null becomes the empty string. Fails with 125 while
    * the component is busy.
    */
   public void encodePassword(String value)  throws ApiException
   {
      if (isBusy()) 
         fail(125, "Component is busy.");
      
      manifest = (value == null) ? "" : value;
   }   
   
   @Override
   protected void addEntry() 
   {
     entries.add(new FileEntryOptions());
   }

   @Override
   public void save()  throws ApiException
   {
      if (isBusy())
         fail(125, "Component is busy.");

      // Both names are matched case-insensitively, with or without a leading slash, and the scan
      // stops as soon as both indexes are known.
      int metaInfIndex = -1;
      int manifestIndex = -1;
      for (int i = 0; i < entries.size() && (metaInfIndex == -1 || manifestIndex == -1); i++)
      {
         String name = ((ZipEntryRecord)entries.elementAt(i)).getEntryName();
         if (name.toUpperCase().equals("META-INF/"))
            metaInfIndex = i;
         else if (name.toUpperCase().equals("/META-INF/"))
            metaInfIndex = i;         
         else if (name.toUpperCase().equals("META-INF/MANIFEST.MF") || name.toUpperCase().equals("/META-INF/MANIFEST.MF"))
            manifestIndex = i;         
      }
      
      // A missing manifest entry is added at index 0 with the current manifest text and attributes
      // 32.
      if (manifestIndex == -1)   
      {
        entries.add(0, new FileEntryOptions());
         ((ZipEntryRecord)entries.elementAt(0)).setEntryName("META-INF/MANIFEST.MF");
         ((ZipEntryRecord)entries.elementAt(0)).setContent(manifest);
         ((ZipEntryRecord)entries.elementAt(0)).setAttributes(32);
         ((ZipEntryRecord)entries.elementAt(0)).setSourcePath("");
         manifestIndex = 0;
      }
      
      // Inserting META-INF/ at index 0 shifts the manifest one slot down, hence the increment. For
      // entries [a.txt, META-INF/MANIFEST.MF], the manifest index goes from 1 to 2.
      if (metaInfIndex == -1)   // need to insert meta-inf element
      {
         entries.add(0, new FileEntryOptions());
         ((ZipEntryRecord)entries.elementAt(0)).setEntryName("META-INF/");
         ((ZipEntryRecord)entries.elementAt(0)).setContent("");
         ((ZipEntryRecord)entries.elementAt(0)).setAttributes(16);
         ((ZipEntryRecord)entries.elementAt(0)).setSourcePath("");
         manifestIndex++;
      }
      
      // Text set through encodePassword or read by open overrides whatever content the manifest
      // entry already had.
      if (!manifest.equals(""))
         ((ZipEntryRecord)entries.elementAt(manifestIndex)).setContent(manifest);

      writeMetaInf = true;      
      // Default manifest bytes are written only when the entry has no content and no source.
      writeManifest = ((ZipEntryRecord)entries.elementAt(manifestIndex)).getContent().equals("") && !((ZipEntryRecord)entries.elementAt(manifestIndex)).hasSource();
      
      super.save();
   }
   
   @Override
   public void open() 
         throws ApiException
   {
      super.open();
      // The manifest is cleared before the scan, so an archive without a manifest entry leaves it
      // empty.
      manifest = ""; 

      for (int i = 0; i < entries.size(); i++)
      {
         String name = ((ZipEntryRecord)entries.elementAt(i)).getEntryName().toUpperCase();
         if (name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF"))
         {
            // Only the first manifest entry is read, decoded as UTF-8. I/O errors go to
            // handleIoException.
            try (java.io.InputStream in = archiveReader.getEntryStream(i))
            {
               manifest = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
               archiveReader.closeStream();
            }
            catch(IOException e)
            { handleIoException(e); }
            break;
         }
      }
   }
   
   @Override
   protected void compressEntry(int index, ArchiveWriter writer) throws
    IOException, ApiException
   {
      String name = ((ZipEntryRecord)entries.elementAt(index)).getEntryName().toUpperCase();
      // Only the exact names without a leading slash take the special paths here. Any other entry
      // goes to the base compressor.
      if (writeMetaInf && name.equals("META-INF/"))
      {
         fireBeforeCompress(index, new boolean[] {false});
         writeMetaInf = false;
         EntryHeader zh = new EntryHeader("META-INF/");
         zh.setExtra(extraField);
         zh.setCompressionMethod(8);
         zh.setLastModified(System.currentTimeMillis());
         zh.setAttributes(16);
         writer.putNextEntry(zh);
         writer.closeEntry();
         notifyEntryUpdated(index);
      }
      else if (writeManifest && name.equals("META-INF/MANIFEST.MF"))
      {
         fireBeforeCompress(index, new boolean[] {false});
         writeManifest = false;
         EntryHeader zh = new EntryHeader("META-INF/MANIFEST.MF");
         zh.setCompressionMethod(8);
         zh.setLastModified(System.currentTimeMillis());
         writer.putNextEntry(zh);
         byte[] data = manifestBytes();
         writer.write(data, 0, data.length);
         writer.closeEntry();
         notifyEntryUpdated(index);
      }
      else 
        super.compressEntry(index, writer);
   }  

   @Override
   protected void updateEntry(int index) 
   	throws ApiException
   {
      String name = archiveReader.getEntry(index).getName().toUpperCase();
      // With an empty manifest, the entry is updated by the base class like any other.
      if ((name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF")) && !manifest.equals(""))
      {
         try {
            replaceEntryData(manifest, index);
         }
         catch(IOException e)
         { handleIoException(e); }
      }
      else
         super.updateEntry(index);
   }

   @Override
   public void reset() 
                    throws ApiException
   {
      super.reset();
      
      // Goes through encodePassword, so reset also fails with 125 when the component is busy.
      this.encodePassword("");
      setEncoding("UTF-8");
   }
   
   public void setData(byte[] data)
   {
      super.readFromBytes(data);
   }

}
