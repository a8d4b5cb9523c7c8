/*
 * Maps script type names to java.sql.Types codes and back; the two maps are not inverses, as
 * several codes share one name.
 */
package SyriVex;

import java.sql.Types;

/**
 * The java.sql.Types code of a script type name (xs:type).
 */
public class SqlTypes {

    public static int toJdbcType(String typeName) {
        // Matching ignores case, and a null name is treated as "string".
        switch (typeName == null ? "string" : typeName.toLowerCase()) {
            case "int": case "integer": return Types.INTEGER;
            case "long": return Types.BIGINT;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "boolean": return Types.BOOLEAN;
            case "datetime": return Types.TIMESTAMP;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "binary": return Types.VARBINARY;
            // Any unknown name, "string" included, becomes VARCHAR.
            default: return Types.VARCHAR;
        }
    }
    /**
     * The script type name (xs:type) of a java.sql.Types code.
     */
    public static String toTypeName(int sqlType) {
        // Round trip example: SMALLINT gives "int", which maps back to INTEGER, not SMALLINT.
        switch (sqlType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "int";
            case Types.BIGINT: return "long";
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return "double";
            case Types.DECIMAL: case Types.NUMERIC: return "decimal";
            case Types.BOOLEAN: case Types.BIT: return "boolean";
            // A timestamp with time zone also becomes "datetime", which maps back to plain
            // TIMESTAMP.
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "datetime";
            case Types.DATE: return "date";
            case Types.TIME: return "time";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "binary";
            // Codes not listed, such as VARCHAR or CLOB, come out as "string".
            default: return "string";
        }
    }
}
