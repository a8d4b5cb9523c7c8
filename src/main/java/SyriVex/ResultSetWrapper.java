package SyriVex;

/**
 * The metering wrapper for a result that is a set of rows.
 */
public class ResultSetWrapper extends ResultWrapper {

    public ResultSetWrapper(SessionContext session, BinaryDataResult result, TelemetryHandle telemetry) {
        // Behaves as ResultWrapper; only the type marks a set of rows.
        super(session, result, telemetry);
    }
}
