package SyriVex;

/**
 * What a parsed statement knows of its source: the SQL text it came from.
 */
public class StatementContext {

    private final String sql;

    /**
     * The text is kept as given; a null is not rejected.
     */
    public StatementContext(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
