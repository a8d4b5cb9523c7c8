package SyriVex;

/**
 * The state a walk over a statement carries: the session it runs in.
 */
public interface VisitContext {

    /**
     * The session shared by the nodes a walk visits.
     */
    SessionContext getSession();
}
