package SyriVex;

/**
 * The metering wrapper for a result that is read page by page.
 */
public class PagedResultWrapper extends ResultWrapper {

    public PagedResultWrapper(SessionContext session, BinaryDataResult result, TelemetryHandle telemetry) {
        super(session, result, telemetry);
    }
}
