package SyriVex;

/**
 * The columns an ALTER TABLE modifies.
 */
public class ColumnList {

    protected final ExpressionList<ColumnMetadata> columns;

    public ColumnList(ExpressionList<ColumnMetadata> columns) {
        this.columns = columns;
    }
}
