package SyriVex;

/**
 * Options of a connection: its name, which tags its log lines, and how its metadata shows.
 */
public class ConnectionOptions {

    /** The connection's name. */
    public String name;

    /** Identifiers are shown transformed (upper case). */
    public boolean transformIdentifiers;

    /** The session's requests may take part in two-phase commits. */
    public boolean twoPhaseCommitSupport;

    /** The session's listeners are told when a request has run. */
    public boolean afterExecuteNotificationEnabled;
}
