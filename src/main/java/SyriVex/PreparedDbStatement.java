package SyriVex;

/**
 * A statement prepared with its result columns and row key; the scripts' connection prepares none.
 */
public abstract class PreparedDbStatement extends DbStatement {

    protected PreparedDbStatement(StatementRequest request) {
        super(request);
    }

    /**
     * The result columns as prepared. getRowKey gives the column keying each row.
     */
    public abstract ResultPair getResultMeta();

    public abstract ColumnMeta getRowKey();
}
