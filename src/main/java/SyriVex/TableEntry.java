package SyriVex;

/**
 * A table that a statement reads, as collected from its FROM clause.
 */
public class TableEntry {

    /**
     * Kept as passed: the reference is not copied or normalized.
     */
    private final TableReference table;

    public TableEntry(TableReference table) {
        this.table = table;
    }

    public TableReference getTable() {
        return table;
    }
}
