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
        return alias != null ? alias : attributes.get("alias");
    }

    public String getCatalog() {
        return catalog != null ? catalog : attributes.get("catalog");
    }

    public String getSchema() {
        return schema != null ? schema : attributes.get("schema");
    }

    public String getTable() {
        return table != null ? table : attributes.get("table");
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
    // What a cache table keeps of a column, read from its attributes: the names a table gives it,
    // its size, precision and scale (columnsize; text and binary are 2000 long when not set), and
    // its flags.

    public String getColumnName() {
        return attributes.containsKey("columnname") ? attributes.get("columnname") : name;
    }

    public String getDisplayName() {
        return attributes.containsKey("displayname") ? attributes.get("displayname") : name;
    }

    public int getSize() {
        int type = getSqlType();
        return PlatformUtil.toInt(attributes.get("columnsize"), type == Types.VARCHAR || type == Types.VARBINARY ? 2000 : 0);
    }

    public int getPrecision() {
        return PlatformUtil.toInt(attributes.get("precision"), 0);
    }

    public int getScale() {
        return PlatformUtil.toInt(attributes.get("scale"), 0);
    }

    public boolean isNullable() {
        return PlatformUtil.toBoolean(attributes.get("nullable"), true);
    }

    public boolean isAutoIncrement() {
        return PlatformUtil.toBoolean(attributes.get("autoincrement"), false);
    }

    public boolean isLob() {
        return PlatformUtil.toBoolean(attributes.get("lob"), false);
    }

    public boolean isUnique() {
        return PlatformUtil.toBoolean(attributes.get("unique"), false);
    }

    public String getRemarks() {
        return attributes.get("desc");
    }

    public String getDefaultValue() {
        return attributes.get("default");
    }

    public int getOrdinal() {
        return PlatformUtil.toInt(attributes.get("ordinal"), 0);
    }

    public int getPosition() {
        return PlatformUtil.toInt(attributes.get("position"), 0);
    }

    public String getCharset() {
        return attributes.get("charset");
    }

    public String getCollation() {
        return attributes.get("collation");
    }

    /**
     * The column with these names, type (typeName, an xs:type), sizes and flags, and the other
     * attributes of proto; a null text leaves the attribute out.
     */
    public static ColumnMeta copy(ColumnMeta proto, String catalog, String schema, String table, String name, String alias,
            String columnName, String displayName, int type, String typeName, int size, int precision, int scale,
            boolean nullable, String remarks, String defaultValue, int ordinal, int position, boolean key, boolean unique,
            String charset, String collation) {
        Map<String, String> a = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        a.putAll(proto.attributes);
        String[] keys = {"catalog", "schema", "table", "alias", "columnname", "displayname", "xs:type", "columnsize", "precision",
            "scale", "nullable", "desc", "default", "ordinal", "position", "key", "unique", "charset", "collation"};
        Object[] values = {catalog, schema, table, alias, columnName, displayName, typeName, size, precision,
            scale, nullable, remarks, defaultValue, ordinal, position, key, unique, charset, collation};
        for (int i = 0; i < keys.length; i++) {
            a.remove(keys[i]);
            if (values[i] != null) {
                a.put(keys[i], String.valueOf(values[i]));
            }
        }
        return new ColumnMeta(name, proto.input, a);
    }
}
