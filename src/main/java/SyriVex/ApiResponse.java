package SyriVex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An HTTP response of the API: its status and its JSON body.
 */
public class ApiResponse {

    /**
     * One ObjectMapper is shared by all responses.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final int status;
    private final String body;

    public ApiResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    /**
     * The body as JSON; null when it is empty or not JSON.
     */
    public JsonNode getJson() {
        try {
            // Parsed again on each call; a parse error also gives null, so empty and malformed
            // bodies look alike.
            return body == null || body.isEmpty() ? null : mapper.readTree(body);
        } catch (Exception e) {
            return null;
        }
    }
}
