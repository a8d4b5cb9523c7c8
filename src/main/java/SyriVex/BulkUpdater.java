package SyriVex;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes each row with UPDATE ... WHERE its primary key (ACTION_UPDATE): the row's values, then its
 * key values again for the WHERE.
 */
class BulkUpdater extends BulkInserter
{
	/** Positions in a row of the values of the primary key columns. */
	protected List<Integer> keyPositions = new ArrayList<Integer>();

	public BulkUpdater(DatabaseSession session, Logger logger, int logLevel)
	{
		super(session, logger, logLevel);
	}

	@Override
	protected String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex,
			ConverterContext context) throws Exception
	{
		SqlGenerator g = SqlGenerator.getInstance();
		StringBuilder set = new StringBuilder();
		// Runs before the SET list is built; it fills keyPositions and throws when the table has
		// no key.
		String where = keyCondition(destinationMeta, colIndex);
		for (Integer i : colIndex)
		{
			if (i != -1)
			{
				// Key columns are in the SET list too; bindValues gives them the same value the
				// WHERE matches.
				set.append(set.length() == 0 ? "" : ", ").append(g.quote(destinationMeta[i].getName())).append(" = ?");
			}
		}
		// For columns a, id (key), b this gives UPDATE t SET a = ?, id = ?, b = ? WHERE id = ?.
		return "UPDATE " + g.quoteTable(destination) + " SET " + set + " WHERE " + where;
	}

	/**
	 * key1 = ? AND key2 = ..., and the positions of those values in a row.
	 */
	protected String keyCondition(ColumnMeta[] destinationMeta, Integer[] colIndex) throws Exception
	{
		StringBuilder where = new StringBuilder();
		// Counts only mapped columns, so positions index the row values, not colIndex.
		int position = 0;
		for (Integer i : colIndex)
		{
			if (i != -1)
			{
				if (destinationMeta[i].isKey())
				{
					// Appends to keyPositions; nothing here clears it between calls.
					keyPositions.add(position);
					where.append(where.length() == 0 ? "" : " AND ").append(SqlGenerator.getInstance().quote(destinationMeta[i].getName())).append(" = ?");
				}
				position++;
			}
		}
		if (keyPositions.isEmpty())
		{
			throw new Exception("Unable to update or delete rows: the cache table has no primary key.");
		}
		return where.toString();
	}

	protected Object[] bindValues(Object[] row)
	{
		// Row values fill the SET placeholders, then key values repeat for the WHERE: {a, 7, b}
		// with the key at 1 gives {a, 7, b, 7}.
		Object[] values = new Object[row.length + keyPositions.size()];
		System.arraycopy(row, 0, values, 0, row.length);
		for (int k = 0; k < keyPositions.size(); k++)
		{
			values[row.length + k] = row[keyPositions.get(k)];
		}
		return values;
	}

	@Override
	protected void addBatchRow(PreparedStatement pstmt, Object[] rowValues) throws Exception
	{
		// The batch path and the single-row path both extend the row, so the placeholder count
		// matches either way.
		super.addBatchRow(pstmt, bindValues(rowValues));
	}

	@Override
	protected BatchResult executeRow(PreparedStatement pstmt, Object[] rowValues) throws SQLException
	{
		return super.executeRow(pstmt, bindValues(rowValues));
	}
}
