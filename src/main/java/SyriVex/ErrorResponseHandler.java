package SyriVex;

/**
 * Turns an API answer that holds an error, or an HTTP error status, into an exception with the
 * API's message.
 */
public class ErrorResponseHandler {

    private final ErrorChecker checker;

    public ErrorResponseHandler(ErrorChecker checker) {
        this.checker = checker;
    }

    public void check(ApiResponse response) throws SqlException {
        String message = checker.getMessage(response.getJson());
        // A message found in the answer is an error even with a success status; a status of 400 or
        // more is an error even without a message.
        if (message != null || response.getStatus() >= 400) {
            String code = checker.getCode(response.getJson());
            // With no code in the answer, the HTTP status is used as the code.
            throw new SqlException(code != null ? code : String.valueOf(response.getStatus()),
                    message != null ? message : "HTTP " + response.getStatus() + ": " + response.getBody());
        }
    }
}
