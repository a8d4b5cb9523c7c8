package SyriVex;

/**
 * A connector's scripts could not be had.
 */
public class ConnectorException extends Exception {

    /**
     * The message is the whole description; no cause is kept.
     */
    public ConnectorException(String msg) {
        super(msg);
    }
}
