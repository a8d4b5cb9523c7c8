package SyriVex;

/**
 * Makes the HTTP client of a connection, with its Timeout property (seconds).
 */
public class ClientFactory {

    public static ApiRequestClient createClient(ServiceRequest request) {
        ApiRequestClient client = new ApiRequestClient();
        client.setTimeout(PlatformUtil.toInt(request.getProperty("Timeout"), 0));
        return client;
    }
}
