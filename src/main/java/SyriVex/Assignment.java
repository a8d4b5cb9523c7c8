package SyriVex;

/**
 * A value given to a column, as in SET col = value.
 */
public class Assignment {

    private final String columnName;
    private final Expression value;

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
}
