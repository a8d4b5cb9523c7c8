package SyriVex;

import java.util.Hashtable;

/**
 * A statement's SQL text with its parsed tree, its kind, the LIMIT clause and the conditions
 * that the request sends to the API (the filter).
 */
public class SqlString {

    private final String text;
    private final SqlStatement statement;
    private final StatementType type;
    /**
     * Empty unless the statement is a JoinNode with a LIMIT; then it holds that one expression.
     */
    private final ExpressionList<Expression> limitClause = new ExpressionList<Expression>();
    private Hashtable<String, ResultCell> filter = new Hashtable<String, ResultCell>();

    public SqlString(String text, SqlStatement statement, StatementType type) {
        this.text = text;
        this.statement = statement;
        this.type = type;
        if (statement instanceof JoinNode && ((JoinNode) statement).getLimit() != null) {
            limitClause.add(((JoinNode) statement).getLimit());
        }
    }

    /**
     * Parses a SELECT, CALL, {call ...} or EXEC; any other text is kept as it is, without a tree.
     */
    public static SqlString of(String sql) throws SqlException {
        // Only the first token picks the kind; the rest of the text is left to ExpressionParser.
        Token head = new TokenStream(sql).peek();
        if (head.matches("SELECT")) {
            return new SqlString(sql, ExpressionParser.parse(sql), StatementType.SELECT);
        }
        if (head.matches("MERGE")) {
            return new SqlString(sql, ExpressionParser.parse(sql), StatementType.MERGE);
        }
        // "{" opens the JDBC escape form {call ...}.
        if (head.matches("CALL") || head.matches("EXEC") || head.matches("EXECUTE") || head.matches("{")) {
            return new SqlString(sql, ExpressionParser.parse(sql), StatementType.EXEC);
        }
        // Other text gets no tree, so getTable returns null and getKind gives QUERY.
        return new SqlString(sql, null, StatementType.OTHER);
    }

    /**
     * SQL in the database's own dialect, which a provider runs as written: kept without a tree.
     */
    public static SqlString encode(String sql) {
        return new SqlString(sql, null, StatementType.OTHER);
    }

    public StatementKind getKind() {
        // Anything that is not a CallStatement, a null statement included, counts as a query.
        if (!(statement instanceof CallStatement)) {
            return StatementKind.QUERY;
        }
        return ((CallStatement) statement).isExec() ? StatementKind.EXEC : StatementKind.CALL;
    }

    /**
     * The call of a CALL or EXEC statement; null for any other.
     */
    public CallStatement getExecClause() {
        return statement instanceof CallStatement ? (CallStatement) statement : null;
    }

    /**
     * The table a query reads; null for a call.
     */
    public TableReference getTarget() {
        return statement instanceof CallStatement ? null : getTable();
    }

    /**
     * The statements here have one written form, so a query normalises to itself.
     */
    public static SqlString normalize(SqlString query, SessionContext session, NormalizationOptions options) throws SqlException {
        // Returns the same instance, so a change made through the result also shows in query.
        return query;
    }

    /**
     * The path of the result rows that the query names; none of the statements parsed here names one.
     */
    public ResultPath getResultPath() throws ResultPathException {
        return null;
    }

    public String getSql() {
        return text;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public StatementType getType() {
        return type;
    }

    public Object getOptions() {
        return null;
    }

    public TableReference getTable() {
        return statement == null ? null : statement.getTableReference();
    }

    public Hashtable<String, ResultCell> getFilter() {
        return filter;
    }

    /**
     * Replaces the table held rather than copying into it, so the caller's table is shared from
     * here on.
     */
    public void setFilter(Hashtable<String, ResultCell> filter) {
        this.filter = filter;
    }

    public boolean isNoLimit() {
        return false;
    }

    public ExpressionList<Expression> getLimitClause() {
        return limitClause;
    }

    @Override
    public String toString() {
        return text;
    }
}
