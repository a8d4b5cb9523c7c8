package SyriVex;

/**
 * Logs the start and end of a connection's operations to its log.
 */
public class RequestListener implements OperationListener {

    private final ServiceRequest owner;

    public RequestListener(ServiceRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(OperationContext context) throws SqlException {
        // The context is not read; each start and each end adds one line to the owner's log.
        owner.log("Operation started.", 3, "EXEC", "Start");
    }

    @Override
    public void onEnd(OperationContext context) throws SqlException {
        owner.log("Operation ended.", 3, "EXEC", "End");
    }
}
