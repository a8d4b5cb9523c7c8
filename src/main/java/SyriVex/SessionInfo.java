package SyriVex;

/**
 * What a request for one table knows: the table's info attributes (other:name), then the
 * connection's properties. For a server connection (ConnectionManager) it holds the peer's host,
 * address and the session's database instead.
 */
public class SessionInfo {

    private final ServiceRequest request;
    private final TableMeta table;
    private String host;
    private String address;
    private String database;

    public SessionInfo(ServiceRequest request, TableMeta table) {
        this.request = request;
        this.table = table;
    }

    public SessionInfo(String host, String address, String database) {
        // Only host, address and database hold values here.
        this(null, null);
        this.host = host;
        this.address = address;
        this.database = database;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return address;
    }

    public String getDatabase() {
        return database;
    }

    public String getProperty(String name) {
        // A table's "other:" attribute wins over the connection property of that name; for example
        // "other:Timeout" on a table overrides the connection's Timeout.
        String value = table == null ? null : table.getAttribute("other:" + name);
        return value != null ? value : request.getProperty(name);
    }
}
