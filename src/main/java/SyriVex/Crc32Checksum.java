package SyriVex;

import java.util.zip.CRC32;

/**
 * CRC-32 of zip entries.
 */
class Crc32Checksum extends CRC32 {
}
