package SyriVex;

/**
 * Rewrites provider functions in a statement. The base filter knows no provider function, so it
 * changes nothing; a customised one is registered as the CustomizedProviderFunctionFilter option.
 */
public class StatementFilter {

    protected SessionContext session;

    public static StatementFilter resolve(StatementFilter custom) {
        // Returns custom unchanged: a null stays null and no base filter takes its place.
        return custom;
    }

    public void setSession(SessionContext session) {
        this.session = session;
    }

    /**
     * Returns whether the statement was changed.
     */
    public boolean apply(SqlString query) throws Exception {
        // Always false here, and the query is left untouched.
        return false;
    }
}
