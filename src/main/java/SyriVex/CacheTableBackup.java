package SyriVex;

/**
 * The backup of a cache table that is to be dropped: the table is renamed to <table>_backup, and
 * renamed back when the load fails.
 */
public class CacheTableBackup implements TableBackup {

    protected final DatabaseSession session;
    protected final Logger logger;

    public CacheTableBackup(DatabaseSession session, Logger logger) {
        this.session = session;
        this.logger = logger;
    }

    protected TableReference backupOf(TableReference table) {
        // Same catalog and schema, only the name changes: orders becomes orders_backup.
        return new TableReference(table.getCatalog(), table.getSchema(), table.getName() + "_backup");
    }

    @Override
    public void backup(TableReference table) throws Exception {
        // Drops any older backup first so the rename finds the name free.
        DatabaseUtils.dropTable(session, backupOf(table));
        DatabaseUtils.renameTable(session, table, backupOf(table));
    }

    @Override
    public void restore(TableReference table) throws Exception {
        // Drops the partly loaded table so the backup can take back its name.
        DatabaseUtils.dropTable(session, table);
        DatabaseUtils.renameTable(session, backupOf(table), table);
    }

    @Override
    public void discard(TableReference table) throws Exception {
        DatabaseUtils.dropTable(session, backupOf(table));
    }
}
