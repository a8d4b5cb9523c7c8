package SyriVex;

/**
 * The session of one connection: who logged in to which database, when it was last used, and
 * whether a request is running. Closing it closes its connection.
 */
class Session
{
    private final String connId;
    private final ConnectionManager manager;
    private final String userName;
    private final String database;
    /**
     * Volatile, so a state or access time set by one thread is seen by others without locking.
     */
    private volatile SessionState state = SessionState.Ready;
    /**
     * Starts at the time the session is made.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    Session(String connId, ConnectionManager manager, String userName, String database)
    {
        this.connId = connId;
        this.manager = manager;
        this.userName = userName;
        this.database = database;
    }

    public SessionState getState()
    {
        return state;
    }

    public void setState(SessionState state)
    {
        this.state = state;
    }

    public long getLastAccess()
    {
        return lastAccess;
    }

    public void setLastAccess(long time)
    {
        this.lastAccess = time;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDatabase()
    {
        return database;
    }

    public void close()
    {
        // The manager closes the connection of this id; the session holds no connection itself.
        manager.close(connId);
    }
}
