package SyriVex;

/**
 * Counts the rows a cache write has handled; a cancelled counter stops the write.
 */
public class ProgressCounter {

    public long count;
    public boolean cancelled;

    public static boolean isActive(ProgressCounter progress) {
        return !progress.cancelled;
    }

    public static void advance(ProgressCounter progress, long rows) {
        // rows is added as given, so a negative value lowers the count.
        progress.count += rows;
    }
}
