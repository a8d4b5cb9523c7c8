package SyriVex;

/**
 * What a cache write did: the rows it wrote, and the error that stopped it.
 */
public class BatchResult {

    public int count;
    public Exception error;

    public void add(BatchResult other) {
        count += other.count;
    }
}
