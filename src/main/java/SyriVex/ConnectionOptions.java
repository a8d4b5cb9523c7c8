package SyriVex;

/**
 * Options of a connection: its name, which tags its log lines, and how its metadata shows.
 */
public class ConnectionOptions {

    /** The connection's name. */
    public String name;

    /** Identifiers are shown transformed (upper case). */
    public boolean transformIdentifiers;
}
