/*
 * Holds the request a statement was prepared from, with its bound parameters, timeout and closed
 * flag; bind replaces the whole parameter list, which starts empty rather than null.
 */
package SyriVex;

/**
 * A statement prepared on a provider connection.
 */
public class DbStatement {

    private final StatementRequest request;
    private ParamList parameters = new ParamList();
    private int timeout;
    private boolean closed;

    public DbStatement(StatementRequest request) {
        this.request = request;
    }

    public StatementRequest getRequest() {
        return request;
    }

    public void bind(ParamList parameters) {
        this.parameters = parameters;
    }

    public ParamList getParameters() {
        return parameters;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void close() {
        // Only records the state that isClosed reports.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
