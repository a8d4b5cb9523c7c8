package SyriVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds a result from columns and rows of values.
 */
public class ResultSetBuilder {

    private final ServiceRequest connection;
    private ColumnMeta[] columns = new ColumnMeta[0];
    private final List<Row> rows = new ArrayList<Row>();

    public ResultSetBuilder(ServiceRequest connection, Object options) {
        // The options are not kept.
        this.connection = connection;
    }

    public ResultSetBuilder withColumns(ColumnMeta[] columns, Vector<Vector> rows) {
        // The columns are replaced, but the rows are added after any rows given before.
        this.columns = columns;
        for (Vector row : rows) {
            // Each row's values keep the vector's order, which must be the column order.
            this.rows.add(new Row(row.toArray()));
        }
        return this;
    }

    /**
     * The count of rows of the result: that of the rows given, so a result without rows has 0.
     */
    public ResultSetBuilder withCount(int count) {
        return this;
    }

    public OutputResult toResult() {
        return new OutputResult(columns, rows);
    }
}
