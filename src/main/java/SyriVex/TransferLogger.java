package SyriVex;

/**
 * Receives what a LoggingInputStream reads: its header once, then each block of bytes, under a
 * label.
 */
interface TransferLogger {

    void logHeader(String label, String header);

    /**
     * Only length bytes from offset are this block; the array may hold more.
     */
    void logBytes(String label, byte[] data, int offset, int length);
}
