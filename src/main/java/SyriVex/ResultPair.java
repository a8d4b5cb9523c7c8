package SyriVex;

/**
 * Holds the columns and rows of one result as given. The arrays are returned as they are, not
 * copied.
 */
public class ResultPair
{
    private final Column[] columns;
    private final Row[] rows;

    public ResultPair(Column[] columns, Row[] rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public Column[] getColumns() throws Exception
    {
        return columns;
    }

    public Row[] getRows() throws Exception
    {
        return rows;
    }

}
