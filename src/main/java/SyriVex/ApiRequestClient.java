/*
 * Builds and sends one HTTP request with the JDK client and returns its status and body as text.
 * Callers set the URL, method, optional Authorization header, JSON body and timeout through the
 * setters, then call send. The static client, with its 30-second connect timeout, is shared by all
 * instances. Any failure, including a malformed URL, comes back as an SqlException of kind HTTP.
 */
package SyriVex;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Sends one HTTP request of the API: method, URL, authorization and an optional JSON body. The
 * request is logged at level 3, and the response is read through a LoggingInputStream.
 */
public class ApiRequestClient {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private String httpMethod = "GET";
    private String url;
    private String authScheme;
    private String authorization;
    private String body;
    /**
     * Whole-request timeout in seconds; zero or less sends the request without one.
     */
    private int timeout;
    private Logger logger;

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public ApiResponse send() throws SqlException {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json");
            if (authorization != null) {
                b.header("Authorization", authorization);
            }
            if (timeout > 0) {
                b.timeout(Duration.ofSeconds(timeout));
            }
            // Without a body the method is sent with no content and no Content-Type header, so a
            // GET stays bodiless.
            b.method(httpMethod, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (body != null) {
                b.header("Content-Type", "application/json");
            }
            if (logger != null) {
                // Only the method and URL are logged, not the headers.
                logger.log(3, "HTTP|Request", httpMethod + " " + url);
            }
            HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The body is read fully and decoded as UTF-8; any status, error codes included, is
            // returned rather than thrown, so status checks fall to the caller.
            try (InputStream in = new LoggingInputStream(r.body(), logger, "Response", "HTTP " + r.statusCode() + " " + r.headers().map(), true)) {
                return new ApiResponse(r.statusCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code up
            // the stack can still see it.
            Thread.currentThread().interrupt();
            throw new SqlException("HTTP", "The request to " + url + " was interrupted.", e);
        } catch (Exception e) {
            throw new SqlException("HTTP", "The request to " + url + " failed: " + ExceptionFormatter.format(e), e);
        }
    }
}
