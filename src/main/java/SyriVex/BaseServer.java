package SyriVex;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TCP listener on the JDK's blocking sockets. Each accepted socket gets a connection id and a
 * reader thread that hands what it reads to onData; subclasses override the callbacks.
 */
abstract class BaseServer
{
    private final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
    private final Map<String, Integer> written = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger nextId = new AtomicInteger();
    private ServerSocket server;
    private int backlog = 50;
    private boolean debug = false;

    /**
     * Binds to host and port (0 picks a free port) and starts accepting. Returns the bound port.
     */
    public int start(String host, int port) throws IOException
    {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port), backlog);
        final ServerSocket listening = server;
        startThread("Accept-" + listening.getLocalPort(), () -> accept(listening));
        return listening.getLocalPort();
    }

    /**
     * Stops accepting new connections; open connections stay.
     */
    public void stop()
    {
        try
        {
            if (server != null)
            {
                server.close();
            }
        }
        catch (IOException e)
        {
            trace(PlatformUtil.describe(e));
        }
    }

    public void close()
    {
        stop();
        for (String connId : listConnections())
        {
            close(connId);
        }
    }

    public void close(String connId)
    {
        Socket socket = connections.remove(connId);
        if (socket == null)
        {
            return;
        }
        written.remove(connId);
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            trace(PlatformUtil.describe(e));
        }
        onDisconnect(connId, socket.getPort(), "closed");
    }

    private void accept(ServerSocket listening)
    {
        while (!listening.isClosed())
        {
            final Socket socket;
            try
            {
                socket = listening.accept();
            }
            catch (IOException e)
            {
                return;
            }
            String address = socket.getInetAddress().getHostAddress();
            onAccess(address, socket.getPort(), new boolean[]{false});
            final String connId = String.valueOf(nextId.incrementAndGet());
            connections.put(connId, socket);
            onConnect(connId, 0, String.valueOf(socket.getPort()));
            if (exists(connId))
            {
                startThread("Read-" + connId, () -> read(connId, socket));
            }
        }
    }

    private void read(String connId, Socket socket)
    {
        byte[] buffer = new byte[getBufferSize()];
        try
        {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) >= 0)
            {
                onData(connId, Arrays.copyOf(buffer, n), false);
            }
        }
        catch (IOException e)
        {
            if (exists(connId))
            {
                onError(connId, 0, PlatformUtil.describe(e));
            }
        }
        // At end of input the lines already read are answered first.
        onFlush(connId);
        close(connId);
    }

    private void startThread(String threadName, Runnable task)
    {
        Thread thread = new Thread(task, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A blocking write returns once every byte is accepted, so readPending then reports count.
     */
    public void writeBytes(String connId, byte[] buffer, int offset, int count)
    {
        Socket socket = connections.get(connId);
        if (socket == null)
        {
            throw new NetworkException(1117, "Connection " + connId + " is not available.");
        }
        try
        {
            socket.getOutputStream().write(buffer, offset, count);
            written.put(connId, count);
        }
        catch (IOException e)
        {
            throw new NetworkException(1117, PlatformUtil.describe(e));
        }
    }

    public int readPending(String connId)
    {
        Integer count = written.remove(connId);
        return (count == null) ? 0 : count;
    }

    /**
     * Writes block until done, so a connection never has a write in progress here.
     */
    public boolean isComplete(String connId)
    {
        return true;
    }

    public void waitForData()
    {
        Thread.yield();
    }

    public int getBufferSize()
    {
        return 4096;
    }

    public void setBacklog(int n) throws Exception
    {
        this.backlog = n;
    }

    public void setDebug(boolean debug) throws DatabaseException
    {
        this.debug = debug;
    }

    protected void trace(String message)
    {
        if (debug)
        {
            System.err.println(message);
        }
    }

    public boolean exists(String connId)
    {
        return connections.containsKey(connId);
    }

    public boolean isConnected(String connId)
    {
        Socket socket = connections.get(connId);
        return (socket != null) && !socket.isClosed();
    }

    public String[] listConnections()
    {
        return connections.keySet().toArray(new String[0]);
    }

    /**
     * The peer's host name as the socket knows it, without a reverse lookup.
     */
    public String getHost(String connId)
    {
        Socket socket = connections.get(connId);
        return (socket == null) ? null : ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostString();
    }

    public String getAddress(String connId)
    {
        Socket socket = connections.get(connId);
        return (socket == null) ? null : socket.getInetAddress().getHostAddress();
    }

    public void onEvent(int code, String source, String message, String extra)
    {
    }

    public void onAccess(String address, int port, boolean[] ssl)
    {
    }

    public void onConnect(String connId, int connType, String port)
    {
    }

    public void onDisconnect(String connId, int port, String detail)
    {
    }

    public void onError(String connId, int errCode, String error)
    {
    }

    public void onData(String connId, byte[] data, boolean isFragment)
    {
    }

    public void onFlush(String connId)
    {
    }

    public void onMessage(String connId, String msg)
    {
    }
}
