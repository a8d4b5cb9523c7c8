package SyriVex;

/**
 * Evaluates ahead of execution the parts of a statement that do not depend on rows. The
 * statements here keep constants as literals, so there is nothing to fold.
 */
public class PreEvaluator {

    private final ServiceRequest connection;

    public PreEvaluator(ServiceRequest connection) {
        this.connection = connection;
    }

    public boolean evaluate(SqlString query) throws Exception {
        // Always false: nothing is evaluated ahead of execution, and the query is left untouched.
        return false;
    }
}
