package SyriVex;

import java.util.Map;

/**
 * A value given to a column, as in SET col = value, or the value of a named item, as in
 * expr AS alias.
 */
public class Assignment extends Expression {

    private final String columnName;
    protected Expression value;
    /**
     * Set only by subclasses; null means no AS alias.
     */
    protected String alias;

    public Assignment(String columnName, Expression value) {
        this.columnName = columnName;
        this.value = value;
    }

    public String getColumnName() {
        return columnName;
    }

    public Expression getValue() {
        return value;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Object evaluate(Map<String, Object> row) throws SqlException {
        // Without a value this gives null rather than throwing.
        return value == null ? null : value.evaluate(row);
    }
}
