package SyriVex;

/**
 * Writes a statement back as SQL text in a dialect. The dialects here share one syntax, so the
 * text is the statement's own.
 */
public class SqlGenerator {

    private final String dialect;

    private SqlGenerator(String dialect) {
        this.dialect = dialect;
    }

    public static SqlGenerator create(String dialect) {
        return new SqlGenerator(dialect);
    }

    public static SqlGenerator create(StatementContext context) {
        // The dialect is always Sqlite here.
        return new SqlGenerator("Sqlite");
    }

    public String toText(SqlStatement statement) {
        // Empty text when the statement has no context.
        return statement.context == null ? "" : statement.context.getSql();
    }
    /**
     * The generator of the cache tables' DDL and DML (identifiers quoted with backticks).
     */
    public static SqlGenerator getInstance() {
        // No dialect: these statements use the backtick quoting below.
        return new SqlGenerator(null);
    }

    public String generate(StatementNode node) {
        return node.toSql(this);
    }

    public String quoteTable(TableReference table) {
        // Backticks on both sides of the name.
        return table.getQuotedName('`', '`');
    }

    public String quote(String name) {
        // A backtick inside is doubled: a`b gives `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * name TYPE[(size)] [NOT NULL]: text and binary types take their size, DECIMAL its precision
     * and scale.
     */
    public String columnDefinition(ColumnMetadata c) {
        // dataType first, else typeName.
        String type = c.dataType != null ? c.dataType : c.typeName;
        int size = PlatformUtil.toInt(c.size, 0);
        // A precision that is not positive falls back to the size.
        int precision = PlatformUtil.toInt(c.precision, 0) > 0 ? PlatformUtil.toInt(c.precision, 0) : size;
        // Only CHAR, VARCHAR, BINARY and VARBINARY (any case, whole name) take a size: VARCHAR of
        // size 50 gives VARCHAR(50), DECIMAL of precision 10 and scale 2 gives DECIMAL(10,2), and
        // INT takes nothing.
        String sized = type.matches("(?i)(VAR)?(CHAR|BINARY)") && size > 0 ? "(" + size + ")"
                : type.equalsIgnoreCase("DECIMAL") && precision > 0 ? "(" + precision + "," + PlatformUtil.toInt(c.scale, 0) + ")" : "";
        // columnName first, else name; a nullable column gets no NOT NULL.
        return quote(c.columnName != null ? c.columnName : c.name) + " " + type + sized + (c.nullable ? "" : " NOT NULL");
    }
}
