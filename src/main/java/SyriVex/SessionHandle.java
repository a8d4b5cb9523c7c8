package SyriVex;

/**
 * A connection's reusable session: the contexts its requests run in are made by it, with its
 * options, and its listeners are told of their execution.
 */
public class SessionHandle {

    public final ConnectionOptions properties = new ConnectionOptions();
    private final ServiceRequest owner;
    private OperationListener[] listeners = new OperationListener[0];

    SessionHandle(ServiceRequest owner) {
        this.owner = owner;
        // The session is named after the request's share.
        properties.name = owner.shareName;
    }

    /**
     * Back to a fresh session of the same connection: default options, no listeners.
     */
    public void reset() {
        // Only these options and the listeners are reset; the name is kept.
        properties.twoPhaseCommitSupport = false;
        properties.afterExecuteNotificationEnabled = false;
        listeners = new OperationListener[0];
    }

    public OperationContext createContext() {
        // Each context gets its own ScriptOutput and ScriptRunner, so contexts of one handle share
        // no output.
        RequestContext context = new RequestContext(owner, null, null, new ScriptOutput(), new ScriptRunner(owner, null));
        context.setConnection(this);
        return context;
    }

    public void setListeners(OperationListener[] listeners) {
        // The array is stored as given.
        this.listeners = listeners;
    }
}
