/*
 * Passes the tables of a statement to an ObjectVerifier: each entry of a join as a TABLE, or, for
 * any other statement that has one, its table reference as a PROCEDURE; a statement with neither
 * is passed over.
 */
package SyriVex;

/**
 * Hands every table a statement refers to to a verifier.
 */
public class SchemaWalker {

    private final SessionContext session;

    public SchemaWalker(SessionContext session, Object options) {
        this.session = session;
    }

    public void walk(SqlStatement statement, ObjectVerifier verifier) throws Exception {
        if (statement instanceof JoinNode) {
            for (TableEntry entry : ((JoinNode) statement).getEntries()) {
                verifier.verify(ObjectName.TABLE, entry.getTable());
            }
        } else if (statement.getTableReference() != null) {
            verifier.verify(ObjectName.PROCEDURE, statement.getTableReference());
        }
    }
}
