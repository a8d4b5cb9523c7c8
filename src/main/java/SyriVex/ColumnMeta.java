package SyriVex;

import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * A column as a script declares it: an attr (a column of the rows) or an input (a value the
 * request takes), with the attributes of its element (xs:type, key, desc, other:internalname, ...).
 */
public class ColumnMeta {

    private final String name;
    private final boolean input;
    private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    protected String catalog;
    protected String schema;
    protected String table;
    protected String alias;

    public ColumnMeta(String name, boolean input, Map<String, String> attributes) {
        this.name = name;
        this.input = input;
        this.attributes.putAll(attributes);
    }

    /**
     * A column of the same kind and attributes as source, under another name.
     */
    public ColumnMeta(String name, ColumnMeta source) {
        this(name, source.input, source.attributes);
    }

    public String getName() {
        return name;
    }

    /**
     * The label the column is shown under; null when it is its name.
     */
    public String getAlias() {
        return alias;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public boolean isInput() {
        return input;
    }

    public boolean isKey() {
        return "true".equalsIgnoreCase(attributes.get("key"));
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getTypeName() {
        String type = attributes.get("xs:type");
        return type == null ? "string" : type.toLowerCase();
    }

    /**
     * The java.sql.Types code of the column's xs:type.
     */
    public int getSqlType() {
        return SqlTypes.toJdbcType(getTypeName());
    }

    /**
     * The value of the column's type for the text the API sent; null for null or empty text.
     */
    public Object toValue(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        switch (getSqlType()) {
            case Types.INTEGER: return Integer.valueOf(text.trim());
            case Types.DECIMAL: return new java.math.BigDecimal(text.trim());
            case Types.BIGINT: return Long.valueOf(text.trim());
            case Types.DOUBLE: return Double.valueOf(text.trim());
            case Types.BOOLEAN: return Boolean.valueOf(text.trim());
            case Types.TIMESTAMP: return java.sql.Timestamp.from(java.time.OffsetDateTime.parse(text.trim()).toInstant());
            case Types.DATE: return java.sql.Date.valueOf(text.trim().substring(0, 10));
            default: return text;
        }
    }
}
