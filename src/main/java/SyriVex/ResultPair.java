/*
 * Pairs an array of column metadata with an array of rows; both getters return the arrays given to
 * the constructor.
 */
package SyriVex;

public class ResultPair
{
    private final ColumnMeta[] columns;
    private final Row[] rows;

    public ResultPair(ColumnMeta[] columns, Row[] rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public ColumnMeta[] getColumns() throws Exception
    {
        return columns;
    }

    public Row[] getRows() throws Exception
    {
        return rows;
    }

}
