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

    @Override
    public void close() {
    }
    /**
     * Moves to the next row; false past the last.
     */
    public boolean next() {
        return ++position < rows.size();
    }

    /**
     * The value of a column (0 for the first) in the current row.
     */
    public Object getValue(int column, int sqlType) {
        return rows.get(position).getValues()[column];
    }
}
