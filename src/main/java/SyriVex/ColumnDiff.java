package SyriVex;

/**
 * A source column and its cache column that differ: flags 1 size, 2 wider type, 4 name.
 */
public class ColumnDiff {

    public ColumnMeta schemaColumn;
    public ColumnMeta cachedColumn;
    public int flags;

    public ColumnDiff(ColumnMeta schemaColumn, ColumnMeta cachedColumn, int flags) {
        this.schemaColumn = schemaColumn;
        this.cachedColumn = cachedColumn;
        this.flags = flags;
    }

    public boolean hasChange(int flag) {
        return (flags & flag) != 0;
    }
}
