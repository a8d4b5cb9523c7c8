package SyriVex;

/**
 * The columns of a result set as they come and, after a ResultSetTransformer ran, as they are shown.
 */
class ResultSetDescriptor {

    public ColumnMeta[] columns;
    /**
     * Null until a ResultSetTransformer has set it.
     */
    public ColumnMeta[] outputColumns;

    public ResultSetDescriptor(ColumnMeta[] columns) {
        this.columns = columns;
    }
}
