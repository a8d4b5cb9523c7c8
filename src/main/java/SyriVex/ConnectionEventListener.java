package SyriVex;

/**
 * Told of a manager's connection events and of the data it sends and receives.
 */
interface ConnectionEventListener extends SecurityListener
{
    void onConnect(String connId, int connType, String port);

    void onDisconnect(String connId, int port, String detail);

    void onError(String connId, int errCode, String error);

    void onData(String connId, byte[] data, int offset, int length);

    void onData(String connId, byte[] data);

    void onMessage(String connId, String msg);
}
