package SyriVex;

/**
 * A copy of a cache table taken before it is dropped or emptied, put back when the load fails.
 */
public interface TableBackup {

    /**
     * Called before the table is dropped or emptied; restore undoes that.
     */
    void backup(TableReference table) throws Exception;

    void restore(TableReference table) throws Exception;

    void discard(TableReference table) throws Exception;
}
