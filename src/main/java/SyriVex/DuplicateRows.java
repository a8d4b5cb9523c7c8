package SyriVex;

/**
 * The rows a writer held back in its first pass, as a result for the second pass.
 */
public class DuplicateRows extends OutputResult {

    public DuplicateRows(ColumnMeta[] columns) {
        super(columns, null);
    }

    public void addRow(Object[] values) {
        getRows().add(new Row(values));
    }
}
