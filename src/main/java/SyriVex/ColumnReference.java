package SyriVex;

import java.util.Map;

/**
 * A column of a table, read from the row by its name; a column of a joined source is read by
 * the source's alias and its name (alias.name) where the row holds that.
 */
public class ColumnReference extends Assignment {

    private TableReference table;

    public ColumnReference(TableReference table, String column, Expression value) {
        super(column, value);
        this.table = table;
    }

    public TableReference getTable() {
        return table;
    }

    @Override
    public Object evaluate(Map<String, Object> row) throws SqlException {
        String column = getColumnName();
        if (table != null && row.containsKey(table.getTableAlias() + "." + column)) {
            return row.get(table.getTableAlias() + "." + column);
        }
        if (!row.containsKey(column)) {
            throw LicenseExceptionFactory.create("Verification", "Invalid column name: {0}.", new Object[]{column});
        }
        return row.get(column);
    }

    @Override
    public String toString() {
        return getColumnName();
    }
}
