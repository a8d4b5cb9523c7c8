package SyriVex;

/**
 * What a cache database is: its product name and whether it has unsigned number types.
 */
public class DatabaseMeta {

    public String type;
    public boolean supportsUnsigned;

    /**
     * The fields are public and not final, so callers may change them later.
     */
    public DatabaseMeta(String type, boolean supportsUnsigned) {
        this.type = type;
        this.supportsUnsigned = supportsUnsigned;
    }
}
