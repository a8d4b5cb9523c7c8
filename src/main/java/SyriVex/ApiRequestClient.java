package SyriVex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends one HTTP request of the API: method, URL, authorization and an optional JSON body.
 */
public class ApiRequestClient {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private String httpMethod = "GET";
    private String url;
    private String authScheme;
    private String authorization;
    private String body;
    private int timeout;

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

    public ApiResponse send() throws SqlException {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json");
            if (authorization != null) {
                b.header("Authorization", authorization);
            }
            if (timeout > 0) {
                b.timeout(Duration.ofSeconds(timeout));
            }
            b.method(httpMethod, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (body != null) {
                b.header("Content-Type", "application/json");
            }
            HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
            return new ApiResponse(r.statusCode(), r.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SqlException("HTTP", "The request to " + url + " was interrupted.", e);
        } catch (Exception e) {
            throw new SqlException("HTTP", "The request to " + url + " failed: " + ExceptionFormatter.format(e), e);
        }
    }
}
