package SyriVex;

/**
 * The backup of a cache table that is to be emptied: its rows are copied to <table>_backup, and
 * copied back when the load fails.
 */
public class SqlTableBackup extends CacheTableBackup {

    public SqlTableBackup(DatabaseSession session, Logger logger) {
        super(session, logger);
    }

    @Override
    public void backup(TableReference table) throws Exception {
        SqlGenerator g = SqlGenerator.getInstance();
        // Any earlier backup is dropped first, since CREATE TABLE ... AS fails when the table
        // already exists.
        DatabaseUtils.dropTable(session, backupOf(table));
        DatabaseUtils.execute(session, "CREATE TABLE " + g.quoteTable(backupOf(table)) + " AS SELECT * FROM " + g.quoteTable(table));
    }

    @Override
    public void restore(TableReference table) throws Exception {
        SqlGenerator g = SqlGenerator.getInstance();
        // Emptied first so the copied rows replace what the failed load left instead of adding to
        // it; SELECT * needs the backup's columns in the same order.
        DatabaseUtils.truncateTable(session, table);
        DatabaseUtils.execute(session, "INSERT INTO " + g.quoteTable(table) + " SELECT * FROM " + g.quoteTable(backupOf(table)));
    }
}
