package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a statement produced, with their columns.
 */
public class OutputResult implements DbResultSet {

    private final ColumnMeta[] columns;
    private final List<Row> rows;
    private int position = -1;

    public OutputResult(ColumnMeta[] columns, List<Row> rows) {
        this.columns = columns;
        this.rows = rows == null ? new ArrayList<Row>() : rows;
    }

    @Override
    public ColumnMeta[] getColumns() {
        return columns;
    }

    @Override
    public List<Row> getRows() {
        return rows;
    }

    @Override
    public int getSize() {
        return rows.size();
    }

    /**
     * Moves to the next row; false past the last one.
     */
    public boolean next() {
        return ++position < rows.size();
    }

    /**
     * The text of the current row's value at the 0-based index; null for a null value.
     */
    public String getString(int index) {
        Object value = rows.get(position).getValues()[index];
        return value == null ? null : value.toString();
    }

    @Override
    public void close() {
    }

    /**
     * The value of a column (0 for the first) in the current row.
     */
    public Object getValue(int column, int sqlType) {
        return rows.get(position).getValues()[column];
    }
}
