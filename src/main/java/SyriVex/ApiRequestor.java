/*
 * Runs one API call in a fixed order: the client sends the request, each handler checks the
 * response in the order it was added, and only then does the reader take it. An exception from a
 * handler stops the remaining handlers and the read.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a request, lets each handler check the answer, then reads its rows.
 */
public class ApiRequestor {

    private final ApiRequestClient request;
    private final XPathReader reader;
    private final List<ErrorResponseHandler> handlers = new ArrayList<ErrorResponseHandler>();

    public ApiRequestor(ApiRequestClient request, XPathReader reader) {
        this.request = request;
        this.reader = reader;
    }

    public void addHandler(ErrorResponseHandler handler) {
        handlers.add(handler);
    }

    public void start() throws SqlException {
        ApiResponse response = request.send();
        for (ErrorResponseHandler h : handlers) {
            h.check(response);
        }
        reader.read(response);
    }
}
