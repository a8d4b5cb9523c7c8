package SyriVex;

/**
 * A result that may still be reading its rows.
 */
public abstract class StreamingResultImpl implements StreamingResult {

    /**
     * True while rows may still arrive for this result.
     */
    public abstract boolean isStreaming();
}
