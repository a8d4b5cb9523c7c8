package SyriVex;

/**
 * A provider statement that wants to know the engine statement it runs for.
 */
public interface StatementAwareCursor {

    /**
     * Gets the engine statement that this provider statement runs for.
     */
    void setStatement(AbstractStatement statement);
}
