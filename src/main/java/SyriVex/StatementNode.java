package SyriVex;

/**
 * A statement on a cache table that SqlGenerator writes as SQL.
 */
public abstract class StatementNode {

    protected TableReference table;

    public void setTable(TableReference table) {
        this.table = table;
    }

    /**
     * Subclasses read table, which stays null until setTable is called.
     */
    protected abstract String toSql(SqlGenerator generator);
}
