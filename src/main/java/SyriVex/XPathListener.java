package SyriVex;

/**
 * A handler of one table's API requests: it sets the request up, sees each response, and (as a
 * SqlVisitor) each row the XPathReader finds.
 */
public interface XPathListener extends SqlVisitor {

    void initialize(ServiceRequest request, SqlString statement, ResultSink sink) throws SqlException;

    /**
     * XPathReader calls this once per response, before any row is visited.
     */
    void handleResponse(ApiResponse response, ResultSink sink) throws SqlException;

    boolean shouldRetry(ResultSink sink) throws SqlException;
}
