package SyriVex;

/**
 * An operation a script pushes by name (rsb:push op="..."): its rsb:info description, and its run,
 * which reads the inputs of the context and pushes items.
 */
public interface SqlFunction {

    String getDescription();

    /**
     * Inputs come from the context; failures go out as SqlException.
     */
    void execute(ExecutionContext context) throws SqlException;
}
