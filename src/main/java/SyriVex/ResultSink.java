package SyriVex;

/**
 * Where a handler's rows go: the context of the script that runs it.
 */
public interface ResultSink {

    /**
     * Returns the ExecutionContext of the script that runs the handler.
     */
    ExecutionContext getContext();
}
