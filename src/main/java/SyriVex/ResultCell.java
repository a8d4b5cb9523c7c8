package SyriVex;

/**
 * The value a condition gives a column: a filter that the request sends to the API.
 */
public class ResultCell {

    private final ColumnMeta column;
    private final Object value;

    public ResultCell(ColumnMeta column, Object value) {
        this.column = column;
        // The value is kept as the literal gave it, not converted to the column's type.
        this.value = value;
    }

    public ColumnMeta getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
