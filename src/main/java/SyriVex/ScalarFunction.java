package SyriVex;

/**
 * A function of a row's values, with its name, the number of arguments it takes and the
 * java.sql.Types code of its result.
 */
public abstract class ScalarFunction extends PlanNode {

    private final String name;
    private final int minArgs;
    private final int maxArgs;

    /**
     * maxArgs comes before minArgs; the sqlType is not kept.
     */
    protected ScalarFunction(String name, int maxArgs, int minArgs, int sqlType) {
        this.name = name;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    protected void validateArgs(Object[] args) throws SqlException {
        // The range is inclusive: with 1 and 3, one, two or three arguments pass.
        if (args.length < minArgs || args.length > maxArgs) {
            throw LicenseExceptionFactory.create("Function", "The function {0} takes {1} to {2} arguments.", new Object[]{name, minArgs, maxArgs});
        }
    }
}
