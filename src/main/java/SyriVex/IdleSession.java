package SyriVex;

/**
 * A connection that has not logged in yet: no user and no database.
 */
class IdleSession extends Session
{
    IdleSession(String connId, ConnectionManager manager)
    {
        // A null user and a null database mark the session as not logged in.
        super(connId, manager, null, null);
    }
}
