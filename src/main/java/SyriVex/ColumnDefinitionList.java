package SyriVex;

/**
 * The columns an ALTER TABLE adds.
 */
public class ColumnDefinitionList extends ColumnList {

    public ColumnDefinitionList(ExpressionList<ColumnMetadata> columns, boolean ifNotExists, boolean first) {
        super(columns);
    }
}
