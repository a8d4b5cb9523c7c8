package SyriVex;

/**
 * Options of the connection a script run or a column factory serves.
 */
public class ConnectionOptions {

    /** The connection's name, which tags its log lines. */
    public String name;
}
