package SyriVex;

/**
 * A bulk-copy writer of a cache database, which takes rows in place of INSERT statements.
 */
public interface BulkCopyWriter extends ColumnProvider {

    void setTarget(TableReference table);

    void setColumns(ColumnMeta[] columns);

    String getTargetName();

    /**
     * Declared to throw any Exception, so a caller has to catch or pass on all of them.
     */
    void write(ResultWrapper rows) throws Exception;
}
