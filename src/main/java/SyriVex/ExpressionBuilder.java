package SyriVex;

/**
 * Builds a column reference from another one, bound to a table and with an alias.
 */
public class ExpressionBuilder {

    private ColumnReference column;
    private TableReference table;
    private String alias;

    public ExpressionBuilder column(ColumnReference column) {
        this.column = column;
        return this;
    }

    public ExpressionBuilder table(TableReference table) {
        this.table = table;
        return this;
    }

    public ExpressionBuilder alias(String alias) {
        this.alias = alias;
        return this;
    }

    public Expression build() {
        // Only the name and value come from the source column; the table is the one set here, null
        // when table was never called. column must be set before build.
        ColumnReference c = new ColumnReference(table, column.getColumnName(), column.getValue());
        c.alias = alias;
        return c;
    }
}
