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
	 * @param table the table to look up.
	 * @return boolean indicating if the table exists or not.
	 */
	public static boolean tableExists(DbConnection source, TableReference table) {
		// Any error while reading columns counts as a missing table, as does an empty column list.
		try {
			ColumnMeta[] cols = source.getColumns(table.getCatalog(), table.getSchema(), table.getName());
			
			return (cols != null && cols.length > 0);
		}
		catch (Exception ex) {
			return false;
		}
	}
		
	/**
	 * Drops a table; a table that does not exist is skipped.
	 * @param source DbConnection instance from which to drop a table.
	 * @param table the table to drop.
	 * @throws Exception
	 */
	public static void dropTable(DbConnection source, TableReference table) throws Exception {
		dropTable(source, table, true);
	}
	
	/**
	 * Drops a table.
	 * @param source DbConnection instance from which to drop a table.
	 * @param table the table to drop.
	 * @param ignoreNonExistentTable If set to true, no error is thrown for non-existent tables.
	 * @throws Exception
	 */
	public static void dropTable(DbConnection source, TableReference table, boolean ignoreNonExistentTable) throws Exception {
		// do not drop the table if it does not exist; an error while reading its columns is thrown
		// rather than taken for a missing table
		if (ignoreNonExistentTable) {
			ColumnMeta[] cols = source.getColumns(table.getCatalog(), table.getSchema(), table.getName());
			if (cols == null || cols.length == 0) {
				return;
			}
		}
		
		DbStatement stmt = null;
		OutputResult rs = null;
		
		try {
			String cmdText;

			// The table name is quoted by the generator, so names with spaces or reserved words
			// stay valid.
			cmdText = "DROP TABLE " + getQueryBuilder().quoteTable(table);
			stmt = source.prepare(new StatementRequest(SqlString.of(cmdText), 1));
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
	public static void renameTable(DbConnection source, TableReference fromTable, TableReference toTable) throws Exception {
		SqlGenerator dbgen = SqlGenerator.getInstance();
		AlterTableNode ren  = new AlterTableNode(null);
		DbStatement stmt = null;
		OutputResult rs = null;

		ren.setTable(fromTable);
		ren.setNewName(new TableReference(toTable.getName()));
		
		try {
			stmt = source.prepare(new StatementRequest(SqlString.of(dbgen.generate(ren)), 1));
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
	 * @param context SessionContext of the caller.
	 * @param source DbConnection to use to execute the query.
	 * @param table Table to read data from.
	 * @param whereClause Optional where clause to apply to the query.
	 * @param params The parameters of the query.
	 * @throws Exception
	 * @return OutputResult to access information regarding the statement execution.
	 */
	public static OutputResult selectRows(SessionContext context,
											DbConnection source, 
											TableReference table, 
											String whereClause, 
											ParamList params) throws Exception {
		String cmdText;

		cmdText = "SELECT * FROM " + getQueryBuilder().quoteTable(table);
		
		// The where clause is appended verbatim, so callers must pass valid, already escaped SQL.
		if (whereClause != null && !whereClause.equals("")) {
			cmdText += " WHERE " + whereClause;
		}

		DbStatement  stmt = source.prepare(new StatementRequest(SqlString.of(cmdText), 1));
        	
		try
		{	
			return source.execute(stmt, params, 2);
		}
		finally {
			// The statement is closed before the caller reads the returned result.
			stmt.close();
		}
	}
	
	
	public static ColumnMetadata toColumnInfo(ColumnMeta cm) {
		ColumnMetadata ci = new ColumnMetadata();
		
		int columnType = cm.getSqlType();
		
		// A label takes precedence over the raw column name.
		ci.name = (cm.getDisplayName() == null ? cm.getColumnName() : cm.getDisplayName());
		ci.typeName = TypeMapper.toTypeName(columnType);
		ci.nullable = cm.isNullable();
		ci.autoIncrement = cm.isAutoIncrement();
		ci.readOnly = false;
		ci.primaryKey = cm.isKey();
		
		// Numeric types report length, dates report precision, everything else the display size.
		switch (columnType) {
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				ci.size = cm.getSize() + "";
				break;

			case Types.DATE:
			case Types.TIMESTAMP:
				ci.size = cm.getPrecision() + "";
				break;

			default:
				ci.size = cm.getSize() + "";
				break;
		}
		
		ci.precision = cm.getPrecision() + "";
		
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
	/**
	 * Runs a statement that returns no rows.
	 */
	public static void execute(DbConnection source, String sql) throws Exception {
		source.execute(source.prepare(new StatementRequest(SqlString.encode(sql), 1)), null, 0);
	}

	public static void truncateTable(DbConnection source, TableReference table) throws Exception {
		execute(source, "TRUNCATE TABLE " + getQueryBuilder().quoteTable(table));
	}

	/**
	 * A table with these columns, typed by the map of java.sql.Types codes to type names.
	 */
	public static void createTable(DbConnection source, TableReference table, ColumnMeta[] fields,
			java.util.Map<Integer, String> types, Object options) throws Exception {
		ExpressionList<ColumnMetadata> infos = new ExpressionList<ColumnMetadata>();
		for (ColumnMeta field : fields) {
			ColumnMetadata info = toColumnInfo(field);
			info.dataType = types.get(field.getSqlType());
			infos.add(info);
		}
		CreateTableNode node = new CreateTableNode(null);
		node.setTable(table);
		node.setColumns(infos);
		execute(source, getQueryBuilder().generate(node));
	}

	/**
	 * The type that holds the unsigned values of a number type: the next wider one.
	 */
	public static int toUnsignedType(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT: return Types.SMALLINT;
			case Types.SMALLINT: return Types.INTEGER;
			case Types.INTEGER: return Types.BIGINT;
			case Types.BIGINT: return Types.DECIMAL;
			default: return sqlType;
		}
	}

	public static String toUnsignedType(String typeName) {
		return typeName == null ? null : typeName + " UNSIGNED";
	}

	public static boolean namesEqual(String a, String b, boolean ignoreCase) {
		return ignoreCase ? PlatformUtil.namesEqual(a, b) : a == null ? b == null : a.equals(b);
	}

	/**
	 * The index of the column of that name; -1 for none.
	 */
	public static int indexOfColumn(ColumnMeta[] columns, String name, boolean ignoreCase) {
		for (int i = 0; columns != null && i < columns.length; i++) {
			if (namesEqual(columns[i].getName(), name, ignoreCase)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The columns that the map's entries (-1 for none) pick, in the map's order.
	 */
	public static ColumnMeta[] selectColumns(ColumnMeta[] columns, Integer[] map) {
		java.util.List<ColumnMeta> picked = new java.util.ArrayList<ColumnMeta>();
		for (Integer i : map) {
			if (i != -1) {
				picked.add(columns[i]);
			}
		}
		return picked.toArray(new ColumnMeta[0]);
	}
}
