/*
 * Builds the SQL text of an ALTER TABLE statement from whichever change was set: a table rename, a
 * column rename, or a list of columns. toSql checks them in that order, so a set new name wins
 * over a set column rename, which wins over the column list.
 */
package SyriVex;

/**
 * ALTER TABLE: add, modify, drop or rename a column, or rename the table.
 */
public class AlterTableNode extends StatementNode {

    private String action;
    private ColumnList columns;
    private RenameColumnNode change;
    private TableReference newName;

    /**
     * Leaves action and columns unset, so newName or change must be set before toSql runs.
     */
    public AlterTableNode(Object options) {
    }

    public AlterTableNode(boolean ifExists, ColumnDefinitionList columns) {
        this.action = "ADD COLUMN ";
        this.columns = columns;
    }

    public AlterTableNode(boolean ifExists, DropColumnList columns) {
        this.action = "DROP COLUMN ";
        this.columns = columns;
    }

    /**
     * Replaces any ADD or DROP action the constructor set.
     */
    public void setColumns(ColumnList columns) {
        this.action = "MODIFY COLUMN ";
        this.columns = columns;
    }

    public void setChange(RenameColumnNode change) {
        this.change = change;
    }

    public void setNewName(TableReference newName) {
        this.newName = newName;
    }

    @Override
    protected String toSql(SqlGenerator generator) {
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(generator.quoteTable(table)).append(' ');
        if (newName != null) {
            return sql.append("RENAME TO ").append(generator.quoteTable(newName)).toString();
        }
        if (change != null) {
            return sql.append("RENAME COLUMN ").append(generator.quote(change.source.getColumnName()))
                    .append(" TO ").append(generator.quote(change.target.getColumnName())).toString();
        }
        // Example: dropping a and b gives ALTER TABLE t DROP COLUMN a, DROP COLUMN b; drops emit
        // only the quoted name, while other actions emit a full column definition.
        for (ColumnMetadata c : columns.columns) {
            sql.append(c == columns.columns.get(0) ? "" : ", ").append(action)
                    .append(action.startsWith("DROP") ? generator.quote(c.columnName) : generator.columnDefinition(c));
        }
        return sql.toString();
    }
}
