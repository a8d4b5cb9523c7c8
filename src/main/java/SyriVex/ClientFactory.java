package SyriVex;

/**
 * Makes the HTTP client of a connection, with its Timeout property (seconds) and its log.
 */
public class ClientFactory {

    public static ApiRequestClient createClient(ServiceRequest request) {
        ApiRequestClient client = new ApiRequestClient();
        client.setTimeout(PlatformUtil.toInt(request.getProperty("Timeout"), 0));
        client.setLogger(request.getLogger());
        return client;
    }
}
