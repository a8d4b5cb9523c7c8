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
        return new SqlGenerator("Sqlite");
    }

    public String toText(SqlStatement statement) {
        return statement.context == null ? "" : statement.context.getSql();
    }
}
