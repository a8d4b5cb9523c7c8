package SyriVex;

/**
 * The form of a statement's text: a query, a CALL (JDBC {call ...} too) or an EXEC.
 */
public enum StatementKind {
    /**
     * SqlString.getKind gives QUERY for anything that is not a CallStatement, unparsed text
     * included.
     */
    QUERY, CALL, EXEC
}
