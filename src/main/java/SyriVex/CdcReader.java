package SyriVex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes that a CdcSource read: each raw (xid, data) row of the slot, parsed by the plugin's
 * stream, gives rows of the table's columns, typed by the column's type, and the xid column. It
 * closes the raw result and its statement once read; with no raw result it is empty.
 */
class CdcReader extends OutputResult
{
  public CdcReader(ColumnMeta[] columns, DbStatement statement, OutputResult raw, ChangeStream stream) throws Exception
  {
    // Every row is read and parsed here, before the raw result and its statement are closed.
    super(withXid(columns), read(columns, raw, stream));
    if (raw != null)
    {
      raw.close();
    }
    if (statement != null)
    {
      statement.close();
    }
  }

  private static ColumnMeta[] withXid(ColumnMeta[] columns)
  {
    ColumnMeta[] all = new ColumnMeta[columns.length + 1];
    System.arraycopy(columns, 0, all, 0, columns.length);
    // The xid column comes last, at index columns.length in every row.
    all[columns.length] = new ColumnMeta(PgLogicalCdcSource.XID_COLUMN, false, new HashMap<String, String>());
    return all;
  }

  private static List<Row> read(ColumnMeta[] columns, OutputResult raw, ChangeStream stream) throws Exception
  {
    List<Row> rows = new ArrayList<Row>();
    // A null raw result gives no rows.
    while (raw != null && raw.next())
    {
      // One raw row can hold several changes; each becomes its own row carrying that raw row's
      // xid.
      for (Map<String, String> change : stream.parse(raw.getString(1)))
      {
        Object[] values = new Object[columns.length + 1];
        for (int i = 0; i < columns.length; i++)
        {
          // A column missing from the change is null.
          values[i] = toValue(columns[i], change.get(columns[i].getName()));
        }
        // In the raw result, index 0 holds the xid and index 1 the data.
        values[columns.length] = raw.getString(0);
        rows.add(new Row(values));
      }
    }
    return rows;
  }

  private static Object toValue(ColumnMeta column, String text)
  {
    // NULL and VARCHAR text pass through unchanged; TIMESTAMP goes through Timestamp.parse, other
    // types through the column's own conversion.
    if (text == null || column.getSqlType() == Types.VARCHAR)
    {
      return text;
    }
    return column.getSqlType() == Types.TIMESTAMP ? Timestamp.parse(text).toSqlTimestamp() : column.toValue(text);
  }
}
