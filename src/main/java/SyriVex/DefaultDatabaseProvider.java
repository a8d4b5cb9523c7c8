package SyriVex;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one context per database (an InformationSchemaContext for a system database) and the
 * handlers by command name, matched without regard to case.
 */
class DefaultDatabaseProvider implements DatabaseProvider
{
    /**
     * TreeMap is not thread-safe; the synchronized register and getHandler guard it. A later
     * register under the same name in any case replaces the earlier handler.
     */
    private final Map<String, RequestHandler> handlers = new TreeMap<String, RequestHandler>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Database, DatabaseContext> contexts = new ConcurrentHashMap<Database, DatabaseContext>();

    public synchronized void register(String commandName, RequestHandler handler)
    {
        handlers.put(commandName, handler);
    }

    public synchronized RequestHandler getHandler(String commandName)
    {
        return handlers.get(commandName);
    }

    /**
     * Returns null for a null database.
     */
    public DatabaseContext createContext(Database database)
    {
        if (database == null)
        {
            return null;
        }
        // computeIfAbsent builds at most one context per database even under concurrent calls, so
        // every caller shares it.
        return contexts.computeIfAbsent(database, d -> (d instanceof SystemDatabase) ? new InformationSchemaContext(d) : new DatabaseContext(d));
    }

    public void shutdown()
    {
        // Later createContext calls build new contexts.
        contexts.clear();
    }
}
