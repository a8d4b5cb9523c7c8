package SyriVex;

/**
 * A listener of a script run that hands results to its result handler.
 */
public abstract class ScriptListenerBase {

    /**
     * Receives the results of the run; set once when the listener is built.
     */
    protected final FileResultHandler resultHandler;

    protected ScriptListenerBase(FileResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    protected abstract boolean isRunActive();
}
