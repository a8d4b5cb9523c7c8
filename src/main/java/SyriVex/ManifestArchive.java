package SyriVex;

import java.io.IOException;

public class ManifestArchive extends ZipArchive
{
   private String manifest = "";  private boolean metaInfWritten;  private boolean manifestWritten;
   private byte[] extraField;
   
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
      if (key instanceof ZipArchiveListener) listener = (ZipArchiveListener)key;
   }
   
   private byte[] manifestBytes()
   {
      return StringUtils.getBytes("Manifest-Version: 1.0\n\n");
   }
   
   public String getEncodingName()
   {
      return manifest;
   }
   
   public void encodePassword(String value)  throws ExportException
   {
      if (state == 2) 
         raiseError(125, "Component is busy.");
      
      manifest = normalizeValue(value);
   }   
   
   @Override
   protected void appendEntry() 
   {
     entries.add(new ArchiveEntry());
   }

   @Override
   public void writeArchive()  throws ExportException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");

      int ZEIndex = -1;
      int MFIndex = -1;
      for (int i = 0; i < entries.size() && (ZEIndex == -1 || MFIndex == -1); i++)
      {
         String name = ((ArchiveEntry)entries.elementAt(i)).getName();
         if (name.toUpperCase().equals("META-INF/"))
            ZEIndex = i;
         else if (name.toUpperCase().equals("/META-INF/"))
            ZEIndex = i;         
         else if (name.toUpperCase().equals("META-INF/MANIFEST.MF") || name.toUpperCase().equals("/META-INF/MANIFEST.MF"))
            MFIndex = i;         
      }
      
      if (MFIndex == -1)   
      {
        entries.add(0, new ArchiveEntry());
         ((ArchiveEntry)entries.elementAt(0)).setName("META-INF/MANIFEST.MF");
         ((ArchiveEntry)entries.elementAt(0)).setContent(manifest);
         ((ArchiveEntry)entries.elementAt(0)).setAttributes(32);
         ((ArchiveEntry)entries.elementAt(0)).setSourceFile("");
         MFIndex = 0;
      }
      
      if (ZEIndex == -1)   // need to insert meta-inf element
      {
         entries.add(0, new ArchiveEntry());
         ((ArchiveEntry)entries.elementAt(0)).setName("META-INF/");
         ((ArchiveEntry)entries.elementAt(0)).setContent("");
         ((ArchiveEntry)entries.elementAt(0)).setAttributes(16);
         ((ArchiveEntry)entries.elementAt(0)).setSourceFile("");
         MFIndex++;
      }
      
      if (!manifest.equals(""))
         ((ArchiveEntry)entries.elementAt(MFIndex)).setContent(manifest);

      metaInfWritten = true;      
      manifestWritten = ((ArchiveEntry)entries.elementAt(MFIndex)).getContent().equals("");
      
      super.writeArchive();
   }
   
   @Override
   public void scan() 
         throws ExportException
   {
      super.scan();
      manifest = ""; 

      for (int i = 0; i < entries.size(); i++)
      {
         String name = ((ArchiveEntry)entries.elementAt(i)).getName().toUpperCase();
         if (name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF"))
         {
            manifest = ((ArchiveEntry)entries.elementAt(i)).getContent();
            break;
         }
      }
   }
   
   @Override
   protected void writeEntry(int index, ZipWriter ze) throws
    IOException, ExportException
   {
      String name = ((ArchiveEntry)entries.elementAt(index)).getName().toUpperCase();
      if (metaInfWritten && name.equals("META-INF/"))
      {
         ((ArchiveBase)this).fireBeginFile(index, new boolean[] {false});
         metaInfWritten = false;
         ZipEntryHeader zh = new ZipEntryHeader("META-INF/");
         zh.setExtra(extraField);
         zh.setMethod(8);
         zh.setCurrentTime();
         zh.setExternalAttributes(16);
         ze.putNextEntry(zh);
         ze.closeEntry();
         fireEndFile(index);
      }
      else if (manifestWritten && name.equals("META-INF/MANIFEST.MF"))
      {
         ((ArchiveBase)this).fireBeginFile(index, new boolean[] {false});
         manifestWritten = false;
         ZipEntryHeader zh = new ZipEntryHeader("META-INF/MANIFEST.MF");
         zh.setMethod(8);
         zh.setCurrentTime();
         ze.putNextEntry(zh);
         byte[] data = manifestBytes();
         ze.write(data, 0, data.length);
         ze.closeEntry();
         fireEndFile(index);
      }
      else 
        super.writeEntry(index, ze);
   }  

   @Override
   protected void updateEntry(int index) 
   	throws ExportException
   {
      String name = ((ArchiveEntry)entries.elementAt(index)).getName().toUpperCase();
      if ((name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF")) && !manifest.equals("") && !rawCopy)
      {
         try {
            replaceEntryData(((ArchiveEntry)entries.elementAt(index)).getContent(), manifest, sourceReader.getDataOffset(index), sourceReader.getHeader(index).getModifiedTime(), index);
         }
         catch(IOException e)
         { handleException(e); }
      }
      else
         super.updateEntry(index);
   }
   
   @Override
   public void reset() 
                    throws ExportException
   {
      super.reset();
      
      this.encodePassword("");
      setEncoding("UTF-8");
   }
   
   public void setData(byte[] data)
   {
      super.setInputData(data);
   }

}
