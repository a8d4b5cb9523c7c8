package SyriVex;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Makes the JDBC objects of a connection from the engine's results and metadata.
 */
public class ClassFactory {

    public ParameterMetaDataImpl createCallableParameterMetaData(ProcedureMetadata metadata) {
        return new ParameterMetaDataImpl(metadata);
    }

    public CallableStatement createCallableStatement(String sql, ConnectionHandle connection, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
        return new CallableStatementImpl(sql, connection, resultSetType, resultSetConcurrency, holdability);
    }

    /**
     * The result of a procedure, on its first row, from which the output parameters are read.
     */
    public ResultSet createSPResultSet(DbResultSet result, ConnectionHandle connection) throws SQLException {
        ResultSet rs = createResultSet(result, null);
        // Moved to the first row so output parameters can be read without next(); the result of
        // next() is ignored, even for an empty result.
        rs.next();
        return rs;
    }

    /**
     * A scrollable, read-only JDBC result set holding the rows of a result.
     */
    public ResultSet createResultSet(DbResultSet result, Statement statement) throws SQLException {
        ColumnMeta[] columns = result.getColumns();
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(columns.length);
        for (int i = 0; i < columns.length; i++) {
            // RowSetMetaDataImpl counts columns from 1.
            meta.setColumnName(i + 1, columns[i].getName());
            meta.setColumnLabel(i + 1, columns[i].getAlias() != null ? columns[i].getAlias() : columns[i].getName());
            meta.setColumnType(i + 1, columns[i].getSqlType());
            meta.setColumnTypeName(i + 1, columns[i].getTypeName());
            // At least 24 characters wide: a 5-letter name gives 24, a 30-letter name gives 30.
            meta.setColumnDisplaySize(i + 1, Math.max(columns[i].getName().length(), 24));
            // Every column is reported nullable, whatever the source says.
            meta.setNullable(i + 1, java.sql.ResultSetMetaData.columnNullable);
            // Table, schema and catalog names are left empty for every column.
            meta.setTableName(i + 1, "");
            meta.setSchemaName(i + 1, "");
            meta.setCatalogName(i + 1, "");
        }
        // Copies the row list, so later changes to the result's list do not reach the result set.
        List<Row> rows = new ArrayList<Row>(result.getRows());
        return OutputResultSet.create(rows, meta, statement);
    }
}
