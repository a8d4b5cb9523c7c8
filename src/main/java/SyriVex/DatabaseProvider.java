package SyriVex;

/**
 * Opens database contexts for a manager and holds its request handlers by command name.
 */
interface DatabaseProvider
{
    void register(String commandName, RequestHandler handler);

    RequestHandler getHandler(String commandName);

    DatabaseContext createContext(Database database);

    /**
     * Ends the provider; any exception may come out of it.
     */
    void shutdown() throws Exception;
}
