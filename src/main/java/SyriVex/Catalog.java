/*
 * Keeps a server's databases and user accounts in sorted maps keyed by name without regard to
 * case, plus a list of definitions, each kept as a row of database name, text and type. Each
 * method that reads or changes these is synchronized on the catalog, so calls from several threads
 * see a consistent state. The listings return new arrays of the names in sorted order.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A server's databases, users and definitions. Names match without regard to case. It starts
 * with the system database INFORMATION_SCHEMA.
 */
class Catalog
{
    /**
     * The key is taken from getName when an entry is added, so adding a name that differs only in
     * case replaces the earlier entry.
     */
    private final Map<String, Database> databases = new TreeMap<String, Database>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, UserAccount> users = new TreeMap<String, UserAccount>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object[]> definitions = new ArrayList<Object[]>();

    Catalog()
    {
        addDatabase(new SystemDatabase("INFORMATION_SCHEMA"));
    }

    public synchronized String[] listDatabaseNames()
    {
        return databases.keySet().toArray(new String[0]);
    }

    public synchronized String[] listUserNames()
    {
        return users.keySet().toArray(new String[0]);
    }

    public synchronized Database findDatabase(String name)
    {
        return databases.get(name);
    }

    public synchronized void addDatabase(Database database)
    {
        databases.put(database.getName(), database);
    }

    public synchronized void removeDatabase(String name)
    {
        databases.remove(name);
    }

    public synchronized UserAccount findUser(String name)
    {
        return users.get(name);
    }

    public synchronized void addUser(UserAccount account)
    {
        users.put(account.getName(), account);
    }

    public synchronized void removeUser(String name)
    {
        users.remove(name);
    }

    /**
     * type is a Definition or its int code.
     */
    public void addDefinition(String definition, Object type)
    {
        // Stores the definition with a null database name; the synchronized overload does the
        // locking.
        addDefinition(null, definition, type);
    }

    public synchronized void addDefinition(String dbName, String definition, Object type)
    {
        // Nothing checks for repeats, so the same definition added twice is kept twice.
        definitions.add(new Object[]{dbName, definition, type});
    }
}
