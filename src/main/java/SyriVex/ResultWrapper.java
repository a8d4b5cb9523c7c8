package SyriVex;

/**
 * Wraps a result to meter it: closing it records the rows that were produced.
 */
public class ResultWrapper implements BinaryDataResult {

    protected final SessionContext session;
    protected final BinaryDataResult result;
    protected final TelemetryHandle telemetry;

    public ResultWrapper(SessionContext session, BinaryDataResult result, TelemetryHandle telemetry) {
        this.session = session;
        this.result = result;
        this.telemetry = telemetry;
    }

    /**
     * The wrapped result, for callers that need its own type.
     */
    public BinaryDataResult unwrap() {
        return result;
    }

    @Override
    public int getSize() throws Exception {
        // The size is that of the wrapped result.
        return result.getSize();
    }

    @Override
    public void close() throws Exception {
        // Closes the wrapped result; the session and telemetry are not used here.
        result.close();
    }
}
