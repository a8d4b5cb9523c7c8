package SyriVex;

/**
 * Told the new totals of a manager's connections and sessions.
 */
interface ConnectionCounter
{
    void onConnect(String manager, int connections);

    void onDisconnect(String manager, int connections);

    void onSessionOpened(String manager, int sessions);

    void onSessionClosed(String manager, int sessions);
}
