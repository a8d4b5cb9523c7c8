package SyriVex;

import java.sql.Types;

/**
 * The java.sql.Types code of a script type name (xs:type).
 */
public class SqlTypes {

    public static int toJdbcType(String typeName) {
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
            default: return Types.VARCHAR;
        }
    }
}
