/*
 * Keeps a map from database name to context, and adds and drops entries under the object's lock so
 * that concurrent calls are serialized.
 */
package SyriVex;

import java.util.Map;
import java.util.TreeMap;

/**
 * The context of INFORMATION_SCHEMA: it lists the databases the manager created.
 */
class InformationSchemaContext extends DatabaseContext
{
    /**
     * Names compare without case, so "Sales" and "SALES" are one key, and the later put replaces
     * the earlier.
     */
    private final Map<String, DatabaseContext> databases = new TreeMap<String, DatabaseContext>(String.CASE_INSENSITIVE_ORDER);

    InformationSchemaContext(Database database)
    {
        super(database);
    }

    public synchronized void addDatabase(String name, DatabaseContext context)
    {
        databases.put(name, context);
    }

    public synchronized void dropDatabase(String name)
    {
        databases.remove(name);
    }
}
