package SyriVex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A DbConnection over a JDBC connection to PostgreSQL (the org.postgresql driver): a statement's
 * SQL runs as written with its parameters bound in order, and its rows are read into the result.
 */
public class PgJdbcConnection implements DbConnection {

    private final Connection connection;

    public PgJdbcConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public DbStatement prepare(StatementRequest request) {
        return new DbStatement(request);
    }

    @Override
    public ResultPair describe(DbStatement statement) throws Exception {
        TableReference table = statement.getRequest().getQuery().getTable();
        return new ResultPair(getColumns(table.getCatalog(), table.getSchema(), table.getName()), new Row[0]);
    }

    @Override
    public void cancelStatement(DbStatement statement) {
        statement.close();
    }

    @Override
    public OutputResult execute(DbStatement statement, ParamList parameters, int queryType) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(statement.getRequest().getQuery().getSql())) {
            for (int i = 0; parameters != null && i < parameters.size(); i++) {
                ps.setObject(i + 1, parameters.get(i).getValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                ColumnMeta[] columns = new ColumnMeta[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = column(meta.getColumnName(i + 1), meta.getColumnType(i + 1));
                }
                List<Row> rows = new ArrayList<Row>();
                while (rs.next()) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(values));
                }
                return new OutputResult(columns, rows);
            }
        }
    }

    /**
     * The table's columns in their order, typed by their JDBC type.
     */
    @Override
    public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception {
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        try (ResultSet rs = connection.getMetaData().getColumns(catalog, schema, table, null)) {
            while (rs.next()) {
                // The names are patterns: keep only the table of this exact name
                if (rs.getString("TABLE_NAME").equals(table)) {
                    columns.add(column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                }
            }
        }
        return columns.toArray(new ColumnMeta[0]);
    }

    private static ColumnMeta column(String name, int jdbcType) {
        String type;
        switch (jdbcType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: type = "int"; break;
            case Types.BIGINT: type = "long"; break;
            case Types.NUMERIC: case Types.DECIMAL: type = "decimal"; break;
            case Types.DOUBLE: case Types.REAL: case Types.FLOAT: type = "double"; break;
            case Types.BIT: case Types.BOOLEAN: type = "boolean"; break;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: type = "datetime"; break;
            case Types.DATE: type = "date"; break;
            case Types.TIME: type = "time"; break;
            case Types.BINARY: case Types.VARBINARY: type = "binary"; break;
            default: type = "string";
        }
        return new ColumnMeta(name, false, Collections.singletonMap("xs:type", type));
    }
}
