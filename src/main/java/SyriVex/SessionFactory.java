package SyriVex;

/**
 * Makes the sessions of connections.
 */
public class SessionFactory {

    /**
     * A new handle on each call; nothing is cached.
     */
    public static SessionHandle create(ServiceRequest owner) {
        return new SessionHandle(owner);
    }
}
