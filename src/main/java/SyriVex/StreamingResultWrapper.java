package SyriVex;

/**
 * The metering wrapper for a result that is a set of rows read while they arrive.
 */
public class StreamingResultWrapper extends ResultWrapper {

    /**
     * Adds nothing to ResultWrapper; only the type marks the result as streaming.
     */
    public StreamingResultWrapper(SessionContext session, BinaryDataResult result, TelemetryHandle telemetry) {
        super(session, result, telemetry);
    }
}
