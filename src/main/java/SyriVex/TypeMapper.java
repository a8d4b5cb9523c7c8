/*
 * Maps java.sql.Types codes to DDL type names through a static table filled when the class loads;
 * toTypeName gives VARCHAR for any code not in the table.
 */
package SyriVex;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The DDL type name of a java.sql.Types code in a cache table.
 */
public class TypeMapper {

    /**
     * Public and mutable: a put here changes what toTypeName returns for that code.
     */
    public static final Map<Integer, String> TYPES = new HashMap<Integer, String>();

    static {
        TYPES.put(Types.INTEGER, "INT");
        TYPES.put(Types.SMALLINT, "SMALLINT");
        TYPES.put(Types.TINYINT, "TINYINT");
        TYPES.put(Types.BIGINT, "BIGINT");
        TYPES.put(Types.DOUBLE, "DOUBLE");
        TYPES.put(Types.FLOAT, "FLOAT");
        TYPES.put(Types.DECIMAL, "DECIMAL");
        TYPES.put(Types.BOOLEAN, "BOOLEAN");
        // Timestamps are written as DATETIME.
        TYPES.put(Types.TIMESTAMP, "DATETIME");
        TYPES.put(Types.DATE, "DATE");
        TYPES.put(Types.TIME, "TIME");
        TYPES.put(Types.VARBINARY, "VARBINARY");
    }

    public static String toTypeName(int sqlType) {
        String name = TYPES.get(sqlType);
        // Types.VARCHAR, CHAR or CLOB, for example, all give "VARCHAR".
        return name == null ? "VARCHAR" : name;
    }
}
