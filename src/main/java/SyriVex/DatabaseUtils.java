package SyriVex;

import java.sql.Types;

/**
 * Static helpers that run table DDL and SELECT statements through a DbConnection.
 */
public class DatabaseUtils {

	public static SqlGenerator queryBuilder = null;

	/**
	 * Checks if a table exists.
	 * @param source DbConnection instance from which to check for table existence.
	 * @param query the table to look up.
	 * @return boolean indicating if the table exists or not.
	 */
	public static boolean tableExists(DbConnection source, Query query) {
		// Any error while reading columns counts as a missing table, as does an empty column list.
		try {
			ColumnMeta[] cols = source.getColumns(query.getCatalog(), query.getSchema(), query.getName());
			
			return (cols != null && cols.length > 0);
		}
		catch (Exception ex) {
			return false;
		}
	}
		
	/**
	 * Drops a table; a table that does not exist is skipped.
	 * @param source DbConnection instance from which to drop a table.
	 * @param query the table to drop.
	 * @throws Exception
	 */
	public static void dropTable(DbConnection source, Query query) throws Exception {
		dropTable(source, query, true);
	}
	
	/**
	 * Drops a table.
	 * @param source DbConnection instance from which to drop a table.
	 * @param query the table to drop.
	 * @param ignoreNonExistentTable If set to true, no error is thrown for non-existent tables.
	 * @throws Exception
	 */
	public static void dropTable(DbConnection source, Query query, boolean ignoreNonExistentTable) throws Exception {
		// do not drop the table if it does not exist
		if (ignoreNonExistentTable && !tableExists(source, query)) {
			return;
		}
		
		DbStatement stmt = null;
		OutputResult rs = null;
		
		try {
			String cmdText;

			// The table name is quoted by the generator, so names with spaces or reserved words
			// stay valid.
			cmdText = "DROP TABLE " + getQueryBuilder().quoteTable(query);
			stmt = source.prepareStatement(new StatementRequest(SqlString.of(cmdText), 1));
			rs = source.execute(stmt, null, 2);
		}
		finally {
			// Close errors are swallowed so they cannot hide an exception from execute.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
				}   
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
				}   
			}
		}
	}
	
	
	/**
	 * Only the destination name is used; its schema and catalog are ignored.
	 */
	public static void renameTable(DbConnection source, Query srcQuery, Query destQuery) throws Exception {
		SqlGenerator dbgen = SqlGenerator.getInstance();
		SqlRenameNode ren  = new SqlRenameNode(null);
		DbStatement stmt = null;
		OutputResult rs = null;

		ren.setSource(srcQuery);
		ren.setNewName(new SqlIdentifier(destQuery.getName()));
		
		try {
			stmt = source.prepareStatement(new StatementRequest(SqlString.of(dbgen.generate(ren)), 1));
			rs   = source.execute(stmt, null, 0);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
				}   
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
				}   
			}
		}
	}

	/**
	 * Select data from a given table using an optional where clause.
	 * 
	 * @param context SqlContext of the caller.
	 * @param source DbConnection to use to execute the query.
	 * @param query Query to read data from.
	 * @param whereClause Optional where clause to apply to the query.
	 * @param rh The RowHandler used to process each row of the result set.
	 * @throws Exception
	 * @return OutputResult to access information regarding the statement execution.
	 */
	public static OutputResult selectRows(SqlContext context,
											DbConnection source, 
											Query query, 
											String whereClause, 
											RowHandler rh) throws Exception {
		String cmdText;

		cmdText = "SELECT * FROM " + getQueryBuilder().quoteTable(query);
		
		// The where clause is appended verbatim, so callers must pass valid, already escaped SQL.
		if (whereClause != null && !whereClause.equals("")) {
			cmdText += " WHERE " + whereClause;
		}

		DbStatement  stmt = source.prepareStatement(new StatementRequest(SqlString.of(cmdText), 1));
        	
		try
		{	
			return source.execute(stmt, rh, 2);
		}
		finally {
			// The statement is closed before the caller reads the returned result.
			stmt.close();
		}
	}
	
	
	public static ColumnMetadata toColumnInfo(ColumnMeta cm) {
		ColumnMetadata ci = new ColumnMetadata();
		
		int columnType = cm.getDataType();
		
		// A label takes precedence over the raw column name.
		ci.name = (cm.getLabel() == null ? cm.getColumnName() : cm.getLabel());
		ci.typeName = TypeMapper.toTypeName(columnType);
		ci.nullable = cm.isNullable();
		ci.autoIncrement = cm.isAutoIncrement();
		ci.readOnly = false;
		
		// Numeric types report length, dates report precision, everything else the display size.
		switch (columnType) {
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				ci.size = cm.getLength() + "";
				break;

			case Types.DATE:
			case Types.TIMESTAMP:
				ci.size = cm.getPrecision() + "";
				break;

			default:
				ci.size = cm.getDisplaySize() + "";
				break;
		}
		
		int prec = cm.getPrecision();
		ci.precision = prec + "";
		
		return ci;
	}

	/**
	 * Created lazily on first use and then shared; not synchronized, so concurrent first calls may
	 * each create one.
	 */
	private static SqlGenerator getQueryBuilder() throws Exception {
			if(queryBuilder==null){
			queryBuilder = SqlGenerator.getInstance();
			}
			return queryBuilder;
	}
}
