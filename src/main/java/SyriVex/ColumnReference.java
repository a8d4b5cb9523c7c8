package SyriVex;

import java.util.Map;

/**
 * A column of a table, read from the row by its name.
 */
public class ColumnReference extends Expression {

    private TableReference table;
    private String column;
    private Expression value;

    public ColumnReference(TableReference table, String column, Expression value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    public TableReference getTable() {
        return table;
    }

    public String getColumnName() {
        return column;
    }

    @Override
    public Object evaluate(Map<String, Object> row) throws SqlException {
        if (!row.containsKey(column)) {
            throw LicenseExceptionFactory.create("Verification", "Invalid column name: {0}.", new Object[]{column});
        }
        return row.get(column);
    }

    @Override
    public String toString() {
        return column;
    }
}
