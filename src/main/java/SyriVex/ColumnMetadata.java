package SyriVex;

/**
 * A column as a DDL statement writes it: its name (columnName, the cache column's own name, comes
 * first), type (dataType overrides typeName), size, precision and scale.
 */
public class ColumnMetadata {

    public String name;
    public String columnName;
    public String typeName;
    public String dataType;
    public String size;
    public String precision;
    public String scale;
    public boolean included;
    public boolean nullable = true;
    public boolean autoIncrement;
    public boolean readOnly;
    public boolean primaryKey;
}
