/*
 * A VisitContext that hands back the SessionContext given to its constructor.
 */
package SyriVex;

public class DefaultVisitContext implements VisitContext {

    private final SessionContext session;

    public DefaultVisitContext(SessionContext session) {
        this.session = session;
    }

    @Override
    public SessionContext getSession() {
        return session;
    }
}
