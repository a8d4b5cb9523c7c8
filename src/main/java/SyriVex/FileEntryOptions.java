package SyriVex;

/**
 * The entry type ZipArchive puts in its list; the per-file options (level, salt, hash) live in
 * ZipEntryRecord.
 */
public class FileEntryOptions extends ZipEntryRecord {
}
