package SyriVex;

/**
 * A value bound to a statement parameter, by name ("?1" for the first positional one, or the
 * parameter's own name), with its java.sql.Types code and its mode (0 input, 1 output, 2 both).
 */
public class ParamValue {

    private String name;
    private final int sqlType;
    private final int mode;
    private final Object value;

    public ParamValue(String name, int sqlType, Object value) {
        this(name, sqlType, 0, value);
    }

    public ParamValue(String name, int sqlType, int mode, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.mode = mode;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getMode() {
        return mode;
    }

    public DataType getDataType() {
        return value == null ? DataType.NULL : value instanceof Number ? DataType.NUMBER
                : value instanceof Boolean ? DataType.BOOLEAN : value instanceof java.util.Date ? DataType.DATETIME : DataType.STRING;
    }
}
