/*
 * Builds a CREATE TABLE statement. setColumns must be called before toSql, which walks the column
 * list once to write each column definition and gather the key columns into a trailing PRIMARY KEY
 * clause.
 */
package SyriVex;

/**
 * CREATE TABLE with its columns and their primary key.
 */
public class CreateTableNode extends StatementNode {

    private ExpressionList<ColumnMetadata> columns;

    public CreateTableNode(Object options) {
    }

    public void setColumns(ExpressionList<ColumnMetadata> columns) {
        this.columns = columns;
    }

    @Override
    protected String toSql(SqlGenerator generator) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(generator.quoteTable(table)).append(" (");
        StringBuilder keys = new StringBuilder();
        for (ColumnMetadata c : columns) {
            sql.append(c == columns.get(0) ? "" : ", ").append(generator.columnDefinition(c));
            if (c.primaryKey) {
                // A key column is named by columnName when set, else by name; key columns id and
                // code add ", PRIMARY KEY (id, code)" after the definitions, quoted by the
                // generator.
                keys.append(keys.length() == 0 ? "" : ", ").append(generator.quote(c.columnName != null ? c.columnName : c.name));
            }
        }
        return sql.append(keys.length() == 0 ? "" : ", PRIMARY KEY (" + keys + ")").append(")").toString();
    }
}
