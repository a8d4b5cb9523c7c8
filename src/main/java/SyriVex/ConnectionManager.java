/*
 * Abstract server base that keeps three tables per connection: an idle session from connect, an
 * active session once promoted by addSession, and a packet handler. It also fronts a catalog of
 * databases and user accounts. Incoming bytes from onData are copied into pooled buffers and
 * queued by the inner scheduler. Worker threads claim queued packets so that at most one packet
 * per connection runs at a time, in queue order, and pass each to that connection's handler. A
 * packet whose connection has no handler is dropped, so onConnect must run before a connection's
 * data is handled, and onDisconnect removes all three entries. The scheduler locks on the manager
 * object itself, and sendData resends the unsent rest of a buffer until it is all sent or the
 * connection stops being active.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

abstract class ConnectionManager extends BaseServer
{
    /**
     * Cleared by close; nothing shown here sets it.
     */
    protected boolean started = false;
    /**
     * Every database and user operation below delegates to this catalog.
     */
    protected final Catalog catalog = new Catalog();
    /**
     * Created in the constructor. It holds the command handlers from addHandler, builds database
     * contexts, and is shut down by close.
     */
    protected final DatabaseProvider databaseProvider;
    protected Logger log;
    protected ConnectionCounter counter;
    protected ConnectionEventListener eventListener;
    protected SecurityListener securityListener;

    private final String name;
    /**
     * Milliseconds a non-busy active session may go untouched before closeExpiredSessions closes
     * it. The test is strict, so at 0 a session expires once any time has passed since its last
     * access.
     */
    private long sessionTimeout = 0;
    /**
     * Same rule as sessionTimeout, applied by closeIdleConnections to connections that have no
     * active session yet.
     */
    private long idleTimeout = 0;
    /**
     * Read by isFull, where 0 means no limit.
     */
    private int maxSessions = 0;
    /**
     * With maxConnections, caps worker threads at the smaller of the two; with the defaults,
     * min(2, 20) = 2.
     */
    private int maxWorkers = 2;
    private int maxConnections = 20;
    /**
     * Milliseconds a worker may go without handling a packet before it exits, provided nothing is
     * queued.
     */
    private long workerTimeout = 30000;
    private int priority = 0;
    private int retryCount = 0;
    private String dbName = "";
    private String allowedHosts = "*";
    /**
     * Only stored and returned in this class.
     */
    private int packetSize = 4032;

    /**
     * Null unless setBlockingEnabled(true). While null, no address is reported blocked and
     * failures are not recorded.
     */
    private IpBlocker blocker = null;
    /**
     * Arguments of the most recent onEvent call; null until the first one.
     */
    private Object[] lastEvent;

    /**
     * Connections promoted by addSession, keyed by connection id.
     */
    private final Hashtable<String, Session> sessions = new Hashtable<String, Session>();
    /**
     * Connections accepted by onConnect that addSession has not yet promoted.
     */
    private final Hashtable<String, Session> idleSessions = new Hashtable<String, Session>();
    /**
     * The presence of a key here is what the scheduler and onFlush use to decide whether a
     * connection is still live.
     */
    private final Hashtable<String, PacketHandler> handlers = new Hashtable<String, PacketHandler>();
    private final PacketScheduler scheduler;
    static final boolean ENABLED = true;
    public static final boolean DEBUG = false;
    /**
     * A packet starts QUEUED, becomes CLAIMED in nextPacket, RUNNING while its handler runs, and
     * DONE after handling or when dropped. DONE packets leave the queue once they reach its head.
     */
    static final int STATE_QUEUED = 0;
    static final int STATE_CLAIMED = 1;
    static final int STATE_RUNNING = 2;
    static final int STATE_DONE = 3;

    /**
     * The scheduler is built last. Its pool receives the buffer size, doubled and quadrupled, as
     * getBufferSize returns it during construction.
     */
    protected ConnectionManager(String name)
    {
        this.name = name;
        this.databaseProvider = new DefaultDatabaseProvider();
        this.scheduler = new SchedulerFactory().create(this);
    }

    public void setLog(Logger log) throws Exception
    {
        this.log = log;
    }

    public void setEventListener(ConnectionEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setSecurityListener(SecurityListener securityListener)
    {
        this.securityListener = securityListener;
    }

    public ConnectionCounter getCounter()
    {
        return counter;
    }

    public void setCounter(ConnectionCounter counter)
    {
        this.counter = counter;
    }

    public void setBacklog(int n) throws Exception
    {
        super.setBacklog(n);
    }

    /**
     * Non-positive values are ignored. Here the value only caps the number of worker threads,
     * together with maxWorkers.
     */
    public void setMaxConnections(int n)
    {
        if (n > 0)
        {
            this.maxConnections = n;
            super.trace("MaxConnections=" + n);
        }

    }

    /**
     * Non-positive values are ignored.
     */
    public void setMaxWorkers(int n)
    {
        if (n > 0)
        {
            this.maxWorkers = n;
        }

    }

    /**
     * Non-positive values are ignored. Every worker reads the field on each pass of its loop.
     */
    public void setWorkerTimeout(long timeout) throws Exception
    {
        if (timeout > 0)
        {
            this.workerTimeout = timeout;
        }

    }

    /**
     * Only traced; no setting is stored here.
     */
    public void setKeepAliveTime(int n) throws DatabaseException
    {
        super.trace("KeepAliveTime=" + n);
    }

    /**
     * Only traced; no setting is stored here.
     */
    public void setKeepAliveInterval(int n) throws DatabaseException
    {
        super.trace("KeepAliveInterval=" + n);
    }

    @Override
    public void setDebug(boolean debug) throws DatabaseException
    {
        super.setDebug(debug);
    }

    public void setSessionTimeout(long n) throws Exception
    {
        this.sessionTimeout = n;
    }

    public void setIdleTimeout(long n) throws Exception
    {
        this.idleTimeout = n;
    }

    /**
     * 0 turns off the limit in isFull.
     */
    public void setMaxSessions(int n)
    {
        this.maxSessions = n;
    }

    public int getMaxSessions()
    {
        return this.maxSessions;
    }

    public void setPriority(int n)
    {
        this.priority = n;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public void setRetryCount(int n)
    {
        this.retryCount = n;
    }

    /**
     * Each call replaces the previous record. The code is boxed into the array.
     */
    @Override
    public void onEvent(int code, String source, String message, String extra)
    {
        this.lastEvent = new Object[]{code, source, message, extra};
    }

    public Object[] getLastEvent()
    {
        return this.lastEvent;
    }

    public int getRetryCount()
    {
        return this.retryCount;
    }

    public String getDbName()
    {
        return this.dbName;
    }

    public void setDbName(String name)
    {
        this.dbName = name;
    }

    public String getAllowedHosts()
    {
        return this.allowedHosts;
    }

    public void setAllowedHosts(String hosts)
    {
        this.allowedHosts = hosts;
    }

    public int getPacketSize()
    {
        return this.packetSize;
    }

    public void setPacketSize(int size)
    {
        this.packetSize = size;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Builds the full connection list just to count it.
     */
    public int getConnectionCount()
    {
        return this.listConnections().length;
    }

    public int getSessionCount()
    {
        return this.sessions.size();
    }

    /**
     * Both exists and isConnected must hold for the connection to count as active.
     */
    public boolean isActive(String connId)
    {
        return ((this.exists(connId)) && (this.isConnected(connId)));
    }

    /**
     * Registers a command handler with the database provider. This is separate from the
     * per-connection packet handlers.
     */
    public void addHandler(String commandName, RequestHandler handler)
    {
        this.databaseProvider.register(commandName, handler);
    }

    protected void setOutBufferSize(int value)
    {
        if (value > 0)
        {
            super.trace("OutBufferSize=" + value);
        }
    }

    protected boolean hasBlocker()
    {
        return (this.blocker != null);
    }

    /**
     * Enabling creates a new blocker even if one exists, which drops any recorded failures.
     * Disabling discards the blocker.
     */
    protected void setBlockingEnabled(boolean enabled)
    {
        this.blocker = ((enabled) ? new IpBlocker() : null);
    }

    public boolean isIpBlocked(String ip)
    {
        if (this.blocker != null)
        {
            return this.blocker.isBlocked(ip);
        }
        else
        {
            return false;
        }
    }

    /**
     * Records a failed attempt and logs at level 1 only when recordFailure returns true. The log
     * is used without a null check at that point.
     */
    public void logBlockedIp(String ip)
    {
        if (this.blocker != null)
        {
            if (this.blocker.recordFailure(ip))
            {
                this.log.log(1, "", MessageFormatter.format("Connections from IP address '{0}' will be temporarily blocked due to the number of failed login attempts.", new Object[]{ip}));
            }
        }
    }

    /**
     * The security listener runs first and the same ssl array goes to both listeners, so a change
     * made by the first listener is seen by the second.
     */
    @Override
    public void onAccess(String address, int port, boolean[] ssl)
    {
        if (this.securityListener != null)
        {
            this.securityListener.onAccess(address, port, ssl);
        }

        if (this.eventListener != null)
        {
            this.eventListener.onAccess(address, port, ssl);
        }

    }

    /**
     * The counter is told before the session and handler exist. The idle session is stamped with
     * the current time, so the idle timeout counts from the connect. The handler is installed
     * last; until then the scheduler drops this connection's packets.
     */
    @Override
    public void onConnect(String connId, int connType, String port)
    {
        IdleSession session;
        if (this.counter != null)
        {
            this.counter.onConnect(this.name, this.getConnectionCount());
        }

        if (this.eventListener != null)
        {
            this.eventListener.onConnect(connId, connType, port);
        }

        session = new IdleSession(connId, this);
        session.setLastAccess(System.currentTimeMillis());
        this.idleSessions.put(connId, session);
        this.handlers.put(connId, this.createPacketHandler(connId));
    }

    /**
     * Removing the handler makes nextPacket drop this connection's queued packets and ends any
     * onFlush wait for it. The counter is told after all three entries are gone.
     */
    @Override
    public void onDisconnect(String connId, int port, String detail)
    {
        if (this.eventListener != null)
        {
            this.eventListener.onDisconnect(connId, port, detail);
        }

        if (this.sessions.containsKey(connId))
        {
            this.sessions.remove(connId);
        }

        if (this.idleSessions.containsKey(connId))
        {
            this.idleSessions.remove(connId);
        }

        if (this.handlers.containsKey(connId))
        {
            this.handlers.remove(connId);
        }

        if (this.counter != null)
        {
            this.counter.onDisconnect(this.name, this.getConnectionCount());
        }

    }

    /**
     * Listeners hear every error. Only code 700 closes the connection, and only when the
     * connection is in one of the session tables and still active.
     */
    @Override
    public void onError(String connId, int errCode, String error)
    {
        if (this.eventListener != null)
        {
            this.eventListener.onError(connId, errCode, error);
        }

        if (errCode == 700)
        {
            if ((this.idleSessions.containsKey(connId)) || (this.sessions.containsKey(connId)))
            {
                if (this.isActive(connId))
                {
                    this.close(connId);
                }
            }
        }
    }

    /**
     * Each chunk is queued whole and handled later on a worker thread, not on the calling thread.
     */
    @Override
    public void onData(String connId, byte[] data, boolean isFragment)
    {
        scheduleData(connId, data, isFragment);
    }

    private void scheduleData(String connId, byte[] data, boolean incomplete)
    {
        // Queues the entire array, starting at index 0.
        this.scheduler.schedule(connId, data, 0, data.length);
    }

    @Override
    public void onFlush(String connId)
    {
        // Waits until the connection's queued packets have run; a connection without a handler,
        // for example after a disconnect, runs none.
        synchronized (this.scheduler.lock)
        {
            while (this.handlers.containsKey(connId) && this.scheduler.queue.stream().anyMatch(p -> connId.equals(p.connId) && p.state != STATE_DONE))
            {
                PlatformUtil.waitFor(this.scheduler.lock, 100);
            }
        }
        // The flush runs outside the lock, after the connection's queued packets are done.
        PacketHandler handler = this.handlers.get(connId);
        if (handler != null)
        {
            handler.flush();
        }
    }

    /**
     * Works in two passes. The first collects expired keys and skips busy sessions; the second
     * closes and removes them, so nothing is removed from the table while it is being enumerated.
     * Each key is read again before closing, so an entry promoted or disconnected in between is
     * skipped. For example, with idleTimeout 60000, a session last used 61000 ms ago is closed,
     * and one last used exactly 60000 ms ago is kept. The log must be set before anything expires.
     */
    public void closeIdleConnections()
    {
        Session session;
        String key;
        Enumeration<String> keys = null;
        ArrayList<String> expired = null;
        long now = System.currentTimeMillis();
        expired = new ArrayList<String>();
        keys = this.idleSessions.keys();
        while (keys.hasMoreElements())
        {
            key = keys.nextElement();

            session = this.idleSessions.get(key);
            if (null == session)
            {
                continue;
            }
            if (session.getState() == SessionState.Busy)
            {
                continue;
            }

            long elapsed = now - session.getLastAccess();
            if ((elapsed > this.idleTimeout))
            {
                expired.add(key);
            }
        }
        for (String connId : expired)
        {
            session = this.idleSessions.get(connId);
            if (null == session)
            {
                continue;
            }
            log.log(3, connId, MessageFormatter.format("Idle Tcp connection for '{0}' has timed out.", new Object[]{this.getHost(connId) + ", " + this.getAddress(connId)}));
            session.close();
            this.idleSessions.remove(connId);
        }

    }

    /**
     * Same two-pass scheme as closeIdleConnections, but with sessionTimeout. Removal goes through
     * removeSession, so the counter hears of each expired session.
     */
    public void closeExpiredSessions()
    {
        Session session;
        String key;
        Enumeration<String> keys = null;
        ArrayList<String> expired = null;
        long now = System.currentTimeMillis();
        expired = new ArrayList<String>();
        keys = this.sessions.keys();
        while (keys.hasMoreElements())
        {
            key = keys.nextElement();

            session = this.sessions.get(key);
            if (null == session)
            {
                continue;
            }
            if (session.getState() == SessionState.Busy)
            {
                continue;
            }

            long elapsed = now - session.getLastAccess();
            if ((elapsed > this.sessionTimeout))
            {
                expired.add(key);
            }
        }
        for (String connId : expired)
        {
            session = this.sessions.get(connId);
            if (null == session)
            {
                continue;
            }
            log.log(1, connId, MessageFormatter.format("Session for user '{0}' has timed out.", new Object[]{session.getUserName() + "@" + this.getHost(connId) + ", " + this.getAddress(connId)}));
            session.close();
            this.removeSession(connId);
        }
    }

    /**
     * Reports whether one more session would pass the limit. With a limit of 10, 10 open sessions
     * give 11 > 10, so the manager is full; 9 open sessions give 10, so it is not.
     */
    public boolean isFull()
    {
        int limit = this.maxSessions;
        if (0 == limit)
        {
            return false;
        }
        if ((this.sessions.size() + 1) > limit)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the removed session, or null if there was none. The counter is told either way.
     */
    public Session removeSession(String connId)
    {
        Session result = this.sessions.remove(connId);
        if (null != this.counter)
        {
            this.counter.onSessionClosed(this.name, this.getSessionCount());
        }
        return result;
    }

    /**
     * Promotes a connection by dropping its idle entry and storing the active session. Adding
     * again under the same id replaces the stored session and tells the counter again.
     */
    public void addSession(String connId, Session session)
    {
        if (this.idleSessions.containsKey(connId))
        {
            this.idleSessions.remove(connId);
        }
        this.sessions.put(connId, session);
        if (null != this.counter)
        {
            this.counter.onSessionOpened(this.name, this.getSessionCount());
        }
    }

    /**
     * Returns null for a null, empty or unknown id. A connection without an active session, such
     * as one that is still idle, gets an empty database name.
     */
    public SessionInfo getSessionInfo(String connId)
    {
        SessionInfo result;
        if ((null == connId))
        {
            return null;
        }
        if (connId.length() == 0)
        {
            return null;
        }
        if (!this.exists(connId))
        {
            return null;
        }
        Session session = getActiveSession(connId);
        if (null == session)
        {
            result = new SessionInfo(this.getHost(connId), this.getAddress(connId), "");
        }
        else
        {
            result = new SessionInfo(this.getHost(connId), this.getAddress(connId), session.getDatabase());
        }
        return result;
    }

    public Session getActiveSession(String connId)
    {
        return this.sessions.get(connId);
    }

    public Session getIdleSession(String connId)
    {
        return this.idleSessions.get(connId);
    }

    public String[] listDatabaseNames() throws Exception
    {
        return this.catalog.listDatabaseNames();
    }

    public String[] listUserNames() throws Exception
    {
        return this.catalog.listUserNames();
    }

    public Database getDatabase(String name)
    {
        return this.catalog.findDatabase(name);
    }

    public UserAccount findUser(String userName) throws Exception
    {
        return this.catalog.findUser(userName);
    }

    /**
     * Does nothing when the user is not found.
     */
    public void dropUser(String userName) throws Exception
    {
        UserAccount account;
        account = this.catalog.findUser(userName);
        if (null == account)
        {
            return;
        }
        this.catalog.removeUser(userName);
    }

    /**
     * A null database name adds the definition without naming a database.
     */
    public void addDefinition(String dbName, String definition, Definition type) throws Exception
    {
        if (null == dbName)
        {
            this.catalog.addDefinition(definition, type);
        }
        else
        {
            this.catalog.addDefinition(dbName, definition, type);
        }
    }

    /**
     * Same routing as the overload above, but with an int type.
     */
    public void addDefinition(String dbName, String definition, int type) throws Exception
    {
        if (null == dbName)
        {
            this.catalog.addDefinition(definition, type);
        }
        else
        {
            this.catalog.addDefinition(dbName, definition, type);
        }
    }

    /**
     * Unknown names and system databases are left alone. After removal, the information schema
     * forgets the name only when the provider returns an InformationSchemaContext for
     * INFORMATION_SCHEMA. That context is created anew on each call.
     */
    public void dropDatabase(String name) throws Exception
    {
        Database database;
        database = this.catalog.findDatabase(name);
        if (null == database)
        {
            return;
        }
        if (database instanceof SystemDatabase)
        {
            return;
        }
        this.catalog.removeDatabase(name);
        DatabaseContext schemaContext = this.databaseProvider.createContext(this.catalog.findDatabase("INFORMATION_SCHEMA"));
        if (schemaContext instanceof InformationSchemaContext)
        {
            InformationSchemaContext informationSchema = (InformationSchemaContext) schemaContext;
            informationSchema.dropDatabase(name);
        }
    }

    /**
     * Rejects null, empty and existing names. Managers other than LocalConnectionManager mark the
     * definition TDS. The database enters the catalog and the information schema only when the
     * provider builds a context for it; otherwise nothing is added and no error is raised.
     */
    public void createDatabase(String name, String filename, String tag) throws Exception
    {
        if ((name == null) || (name.length() == 0))
        {
            throw new DatabaseException(MessageFormatter.format("The database name cannot be empty."));
        }

        if ((this.getDatabase(name) != null))
        {
            throw new DatabaseException(MessageFormatter.format("The database '{0}' already exists.", new Object[]{name}));
        }

        DatabaseDefinition definition = new DatabaseDefinition(name, tag, filename);
        if (!(this instanceof LocalConnectionManager))
        {
            definition.setType(DatabaseType.TDS);
        }

        DatabaseContext context = this.databaseProvider.createContext(definition);
        if ((context != null))
        {
            definition.setContext(context);
            this.catalog.addDatabase(definition);
        }

        DatabaseContext schemaContext = this.databaseProvider.createContext(this.catalog.findDatabase("INFORMATION_SCHEMA"));
        if (schemaContext instanceof InformationSchemaContext)
        {
            InformationSchemaContext informationSchema = (InformationSchemaContext) schemaContext;
            if ((context != null))
            {
                informationSchema.addDatabase(name, context);
            }
        }
    }

    /**
     * The password is stored hashed. A name that sameText matches to "admin" gets an AdminAccount,
     * which is built from the hash alone.
     */
    public void createUser(String userName, String password) throws Exception
    {
        PasswordHasher hasher = new PasswordHasher(null);
        String hashed = hasher.hash(password);
        UserAccount account = null;
        if ((PlatformUtil.sameText("admin", userName)))
        {
            account = new AdminAccount(hashed);
        }
        else
        {
            account = new StandardAccount(userName, hashed);
        }
        this.catalog.addUser(account);
    }

    /**
     * Both session tables are cleared without closing each session. A failure while shutting down
     * the provider is logged at level 0 and does not stop super.close; the log must be set if that
     * happens.
     */
    @Override
    public void close()
    {
        this.idleSessions.clear();
        this.sessions.clear();
        try
        {
            this.databaseProvider.shutdown();
        }
        catch (Exception e)
        {
            this.log.log(0, null, PlatformUtil.describe(e));
        }
        super.close();
        this.started = false;
    }

    /**
     * The listener sees the whole range before any write. pos advances by readPending after each
     * write and gives the next offset. For example, with count 4032, if readPending returns 3000
     * after the first write, the next write sends 1032 bytes from offset + 3000. The loop ends
     * once pos reaches count or the connection stops being active. A zero count still makes one
     * zero-byte write while the connection is active.
     */
    public void sendData(String connId, byte[] buffer, int offset, int count)
    {
        if (this.eventListener != null)
        {
            this.eventListener.onData(connId, buffer, offset, count);
        }

        int pos = 0;
        while (this.isActive(connId))
        {
            // The labelled block lets the code-135 path skip the readPending step further down,
            // because that path has already added it.
            written:
            {
                try
                {
                    this.writeBytes(connId, buffer, (offset + pos), (count - pos));
                }
                catch (NetworkException e)
                {
                    if (!this.isActive(connId))
                    {
                        log.log(1, connId, MessageFormatter.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}", new Object[]{e.getCode() + "", e.getMessage()}));
                        return;
                    }
                    else
                    {
                        // Codes 1117 and 135 are handled here, and any other code is rethrown. Any
                        // other exception is wrapped when the connection is still active. Any
                        // failure on an inactive connection is logged and ends the send.
                        if (e.getCode() == 135)
                        {
                            // count what went out, then wait until the connection can take more
                            pos = (pos + this.readPending(connId));
                            while (!this.isComplete(connId))
                            {
                                super.waitForData();
                            }
                            break written;
                        }
                        else if (e.getCode() == 1117)
                        {
                            log.log(1, connId, MessageFormatter.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}", new Object[]{e.getCode() + "", e.getMessage()}));
                            return;
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }
                catch (Exception ex)
                {
                    if (!this.isActive(connId))
                    {
                        log.log(1, connId, MessageFormatter.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}", 0, ex.getMessage()));
                        return;
                    }
                    else
                    {
                        throw new RuntimeException(ex);
                    }
                }
                pos = (pos + this.readPending(connId));
            }
            if ((count - pos) <= 0)
            {
                break;
            }
        }
    }

    /**
     * Only the listener gets the data. It receives the whole array, not the offset and length.
     */
    public void receiveData(String connId, byte[] data, int offset, int len)
    {
        if (this.eventListener != null)
        {
            this.eventListener.onData(connId, data);
        }

    }

    @Override
    public void onMessage(String connId, String msg)
    {
        if (this.eventListener != null)
        {
            this.eventListener.onMessage(connId, msg);
        }

    }

    /**
     * Called by onConnect once for each connection. The handler then gets that connection's
     * packets on worker threads, one at a time.
     */
    protected abstract PacketHandler createPacketHandler(String connId);

    /**
     * Holds the packet queue, the map of connections to the workers currently holding one of their
     * packets, and the count of live worker threads.
     */
    class PacketScheduler
    {
        final ConnectionManager owner;
        final HashMap<String, Worker> workers = new HashMap<>();
        final LinkedList<PendingPacket> queue = new LinkedList<PendingPacket>();
        final PacketPool pool;
        /**
         * Incremented by newWorker and decremented under the lock by a worker as it exits.
         */
        AtomicInteger threadCount = new AtomicInteger();
        final Object lock;

        public PacketScheduler(ConnectionManager manager)
        {

            this.owner = manager;
            pool = new PacketPool(
                    manager.getBufferSize(),
                    manager.getBufferSize() * 2,
                    manager.getBufferSize() * 4);
            // The manager itself is the monitor, so onFlush and the workers wait on the same
            // object that schedule notifies.
            lock = manager;
        }

        /**
         * Under the lock, copies the data into a pooled buffer, appends it and wakes any waiters.
         * If the copy fails, the error is reported, the connection is closed and nothing is
         * queued. Outside the lock, it then decides whether to start one more worker.
         */
        public void schedule(String connId, byte[] data, int offset, int length)
        {
            synchronized (lock)
            {
                PendingPacket pending = new PendingPacket();
                pending.connId = connId;
                pending.packet = pool.allocate(length);
                pending.time = System.currentTimeMillis();
                try
                {
                    pending.packet.write(data, offset, data.length);
                }
                catch (Exception e)
                {
                    if (owner.eventListener != null)
                    {
                        owner.eventListener.onError(connId, 0, PlatformUtil.describe(e));
                    }
                    if (owner.isActive(connId))
                    {
                        owner.close(connId);
                    }
                    return;
                }

                queue.addLast(pending);
                PlatformUtil.notifyAll(lock);
            }

            int limit = Math.min(owner.maxWorkers, owner.maxConnections);
            Worker worker = null;
            int running = threadCount.get();
            int size = workers.size();
            if (running >= limit)
            {
                return;
            }
            // start another worker only while every running worker is busy
            if ((running - size) != 0)
            {
                return;
            }
            // Also caps threads relative to connections. With one connection, a second worker may
            // start while the first is busy, but a third may not.
            if (running > owner.getConnectionCount())
            {
                return;
            }

            // newWorker raises the thread count before the thread starts, so the next schedule
            // call already counts it.
            worker = newWorker();
            if (owner.log != null)
            {
                owner.log.log(2, connId, MessageFormatter.format("Creating thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}", new Object[]{worker.startTime + "", running + "", size + "", worker.thread.getName()}));
            }
            worker.thread.start();

        }

        /**
         * index is the count before the increment, so the first worker's name begins "DWorker0-",
         * followed by the thread's default name.
         */
        PacketScheduler.Worker newWorker()
        {
            int index = this.threadCount.get();
            PacketScheduler.Worker worker = new PacketScheduler.Worker(this);
            worker.startTime = System.currentTimeMillis();
            this.threadCount.incrementAndGet();
            Thread thread = new Thread(worker);
            thread.setName("DWorker" + index + "-" + thread.getName());
            worker.thread = thread;
            return worker;
        }


        /**
         * Loops claiming and handling packets until it has been idle for workerTimeout with
         * nothing queued.
         */
        class Worker implements Runnable
        {
            public Thread thread;
            public long startTime;
            /**
             * Reset after each packet and whenever exiting is put off.
             */
            public long lastActive;
            final PacketScheduler scheduler;
            final Object lock;

            public Worker(PacketScheduler scheduler)
            {
                lastActive = System.currentTimeMillis();
                this.scheduler = scheduler;
                lock = scheduler.lock;
            }

            @Override
            public void run()
            {
                PendingPacket next = null;
                while (true)
                {
                    long duration = System.currentTimeMillis() - lastActive;

                    if ((duration >= scheduler.owner.workerTimeout))
                    {
                        // Checked and counted down under the lock: a packet queued while schedule
                        // still counted this worker as idle started no other worker, so it is
                        // taken here.
                        synchronized (lock)
                        {
                            if (scheduler.queue.stream().anyMatch(p -> p.state == STATE_QUEUED))
                            {
                                lastActive = System.currentTimeMillis();
                                continue;
                            }
                            scheduler.threadCount.decrementAndGet();
                        }
                        if (scheduler.owner.log != null)
                        {
                            long nowTime = System.currentTimeMillis();
                            scheduler.owner.log.log(3, null, MessageFormatter.format("Thread to schedule incoming packet exited,ts={0}(ms),lifecycle={1}(ms),n={2}", new Object[]{nowTime + "", nowTime - startTime + "", thread.getName()}));
                        }
                        return;
                    }

                    // With nothing to claim, the worker waits on the shared lock and loops again,
                    // which also rechecks its idle timeout.
                    next = nextPacket();
                    if (null == next)
                    {
                        synchronized (lock)
                        {
                            PlatformUtil.waitFor(lock, 100);
                        }
                        continue;
                    }

                    PacketHandler handler = null;
                    synchronized (lock)
                    {
                        handler = scheduler.owner.handlers.get(next.connId);
                        // The connection went away after its packet was claimed. The packet is
                        // released and marked done, and the worker claim is released.
                        if (null == handler)
                        {
                            next.packet.release();
                            next.state = STATE_DONE;
                            scheduler.workers.remove(next.connId);
                            continue;
                        }
                    }

                    // The handler runs outside the lock, so other workers can claim packets for
                    // other connections meanwhile. An exception is logged at level 0 and does not
                    // stop the worker.
                    long begin = System.currentTimeMillis();
                    try
                    {
                        next.state = STATE_RUNNING;
                        handler.handle(next.packet.getBytes(), 0, next.packet.length());
                    }
                    catch (Exception e)
                    {
                        if (scheduler.owner.log != null)
                        {
                            scheduler.owner.log.log(0, next.connId, PlatformUtil.getStackTrace(e));
                        }
                    }
                    finally
                    {
                        if (scheduler.owner.log != null)
                        {
                            scheduler.owner.log.log(3, next.connId, MessageFormatter.format("Scheduling incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.", new Object[]{next.time + "", begin - next.time + "", System.currentTimeMillis() - begin + "", thread.getName()}));
                        }

                        // The packet is marked DONE before its claim is removed. The notify then
                        // lets onFlush and idle workers recheck the queue.
                        next.state = STATE_DONE;
                        next.packet.release();
                        synchronized (lock)
                        {
                            scheduler.workers.remove(next.connId);
                            PlatformUtil.notifyAll(lock);
                        }
                    }
                    // The idle timeout counts from the end of the last packet handled.
                    lastActive = System.currentTimeMillis();
                }

            }

            // Claims the first queued packet whose connection has no packet in progress.
            private PendingPacket nextPacket()
            {
                PendingPacket claimed = null;
                synchronized (lock)
                {
                    int index = 0;
                    int size = scheduler.queue.size();
                    while (index < size)
                    {
                        PendingPacket pk = scheduler.queue.get(index);
                        // DONE packets are removed only from the head; index stays at 0 while size
                        // shrinks. For example, with [DONE, DONE, QUEUED for A], two removals
                        // happen and then A's packet is claimed at index 0. DONE packets further
                        // back stay until they reach the head.
                        if (pk.state == STATE_DONE)
                        {
                            if (index == 0)
                            {
                                scheduler.queue.removeFirst();
                                size--;
                                continue;
                            }
                            index++;
                            continue;
                        }
                        if (pk.state == STATE_RUNNING || pk.state == STATE_CLAIMED)
                        {
                            index++;
                            continue;
                        }
                        if (pk.state != STATE_QUEUED)
                        {
                            index++;
                            continue;
                        }
                        // Packets of connections that have no handler are released, marked DONE
                        // and logged at level 1 instead of being run.
                        if (!scheduler.owner.handlers.containsKey(pk.connId))
                        {
                            pk.packet.release();
                            pk.state = STATE_DONE;
                            index++;
                            if (scheduler.owner.log != null)
                            {
                                scheduler.owner.log.log(1, pk.connId, MessageFormatter.format("Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.", new Object[]{pk.time + "", System.currentTimeMillis() - pk.time + "", thread.getName()}));
                            }
                            continue;
                        }
                        // The map entry keeps this connection's later packets waiting until this
                        // worker removes it after handling.
                        if (!scheduler.workers.containsKey(pk.connId))
                        {
                            pk.state = STATE_CLAIMED;
                            claimed = pk;
                            scheduler.workers.put(claimed.connId, this);
                            break;
                        }
                        index++;
                    }
                    return claimed;
                }

            }
        }
    }

    /**
     * One queued chunk of incoming data and its place in the life cycle.
     */
    class PendingPacket
    {
        /**
         * A pooled buffer, released by whichever path marks the packet DONE.
         */
        public PacketBuffer packet;
        public String connId;
        /**
         * Enqueue time, used for the wait figure in the log lines.
         */
        public long time;
        /**
         * Volatile because workers write it partly outside the lock while onFlush and other
         * workers read it.
         */
        public volatile int state = STATE_QUEUED;
    }

    /**
     * The constructor calls create with the manager being built.
     */
    class SchedulerFactory
    {
        public PacketScheduler create(ConnectionManager manager)
        {
            return new PacketScheduler(manager);
        }
    }

}
