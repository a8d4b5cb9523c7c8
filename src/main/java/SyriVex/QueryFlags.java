package SyriVex;

/**
 * Flags of a query: SCHEMA_ONLY when only its columns are asked for, FAST_PATH when it may be run
 * as a plain read of one table.
 */
public class QueryFlags {

    /**
     * Bit values combined with |: SCHEMA_ONLY | FAST_PATH is 3, and both tests are then true.
     */
    public static final int SCHEMA_ONLY = 1;
    public static final int FAST_PATH = 2;

    public static boolean isSchemaOnly(int flags) {
        return (flags & SCHEMA_ONLY) != 0;
    }

    public static boolean isFastPath(int flags) {
        return (flags & FAST_PATH) != 0;
    }
}
