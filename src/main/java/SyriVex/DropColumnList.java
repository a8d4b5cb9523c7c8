package SyriVex;

/**
 * The columns an ALTER TABLE drops.
 */
public class DropColumnList extends ColumnList {

    public DropColumnList(ExpressionList<ColumnMetadata> columns, boolean ifExists) {
        super(columns);
    }
}
