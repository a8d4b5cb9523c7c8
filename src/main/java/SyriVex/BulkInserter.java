package SyriVex;

import java.sql.PreparedStatement;

/**
 * Writes each row with INSERT (ACTION_INSERT); the base of the writers that differ only in their
 * statement.
 */
class BulkInserter extends AbstractBulkExecutor
{
	public BulkInserter(DatabaseSession session, Logger logger, int logLevel)
	{
		super(session, logger, logLevel);
	}

	@Override
	public BatchResult run(OutputResult resultSet, TableReference destination, ColumnMeta[] destinationMeta,
			Integer[] indexes, ConverterContext context) throws Exception
	{
		// Prepared once for all rows and closed in finally, even when a row fails.
		PreparedStatement pstmt = prepare(destination, destinationMeta, indexes, context);
		try
		{
			return processRows(pstmt, resultSet, destinationMeta, indexes, context);
		}
		finally
		{
			pstmt.close();
		}
	}

	@Override
	protected String buildSql(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex,
			ConverterContext context) throws Exception
	{
		return buildInsert(destination, destinationMeta, colIndex);
	}

	/**
	 * INSERT INTO table (the mapped cache columns, in source order) VALUES (?, ...).
	 */
	protected String buildInsert(TableReference destination, ColumnMeta[] destinationMeta, Integer[] colIndex)
	{
		ExpressionList<Assignment> values = new ExpressionList<Assignment>();
		for (Integer i : colIndex)
		{
			// -1 marks a source column with no cache column; it gets no placeholder.
			if (i != -1)
			{
				// One ? per mapped column, in source order, matching the order in which row values
				// are bound.
				values.add(new Assignment(destinationMeta[i].getName(), LiteralExpression.parameter("?")));
			}
		}
		InsertNode insert = new InsertNode(null);
		insert.setTable(destination);
		insert.setValues(values);
		// The session's generator gives the dialect's text; subclasses rewrite its leading INSERT.
		return session.generateSql(insert);
	}
}
