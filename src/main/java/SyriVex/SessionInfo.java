package SyriVex;

/**
 * What a request for one table knows: the table's info attributes (other:name), then the
 * connection's properties.
 */
public class SessionInfo {

    private final ServiceRequest request;
    private final TableMeta table;

    public SessionInfo(ServiceRequest request, TableMeta table) {
        this.request = request;
        this.table = table;
    }

    public String getProperty(String name) {
        String value = table == null ? null : table.getAttribute("other:" + name);
        return value != null ? value : request.getProperty(name);
    }
}
