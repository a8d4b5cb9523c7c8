package SyriVex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The manager of a local server. A connection sends lines; the first word of a line names the
 * RequestHandler (registered with addHandler) that runs it, and a handler's answer goes back as a
 * line. Addresses are blocked after too many failed logins (logBlockedIp), and a blocked
 * address's connections are closed as they come in.
 */
public class LocalConnectionManager extends ConnectionManager
{
    public LocalConnectionManager(String name)
    {
        super(name);
        setBlockingEnabled(true);
    }

    @Override
    public void onConnect(String connId, int connType, String port)
    {
        // Checked before super.onConnect, so the base manager never handles a blocked connection.
        if (isIpBlocked(getAddress(connId)))
        {
            close(connId);
            return;
        }
        super.onConnect(connId, connType, port);
    }

    @Override
    protected PacketHandler createPacketHandler(String connId)
    {
        return new LineHandler(connId);
    }

    /**
     * Collects a connection's bytes into lines; a line is run once its '\n' has arrived.
     */
    class LineHandler implements PacketHandler
    {
        private final String connId;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineHandler(String connId)
        {
            this.connId = connId;
        }

        public void handle(byte[] data, int offset, int length) throws Exception
        {
            Exception failure = null;
            // A packet may hold several lines or part of one; a partial tail stays in line for the
            // next call.
            for (int i = offset; i < offset + length; i++)
            {
                if (data[i] != '\n')
                {
                    line.write(data[i]);
                    continue;
                }
                // Decoded only once the line is whole, so a UTF-8 character split across packets
                // stays intact. trim also drops the '\r' of a CRLF ending.
                String request = line.toString(StandardCharsets.UTF_8).trim();
                line.reset();
                // A failing line does not stop the later lines of the packet; the last failure is
                // thrown after all of them have run.
                try
                {
                    // Blank lines are skipped and get no reply.
                    if (request.length() > 0)
                    {
                        run(request);
                    }
                }
                catch (Exception e)
                {
                    failure = e;
                }
            }
            if (failure != null)
            {
                throw failure;
            }
        }

        /**
         * The connection's session reads as busy while its request runs, and as used when it ends.
         */
        private void run(String request) throws Exception
        {
            // The command is the text before the first whitespace; the handler still receives the
            // whole line.
            String command = request.split("\\s+", 2)[0];
            RequestHandler handler = databaseProvider.getHandler(command);
            if (handler == null)
            {
                throw new DatabaseException(MessageFormatter.format("Unknown command '{0}'.", command));
            }
            // Without a session the handler still runs; only the state updates are skipped.
            Session session = getActiveSession(connId);
            if (session != null)
            {
                session.setState(SessionState.Busy);
            }
            try
            {
                String reply = handler.handle(connId, request);
                // A null reply sends nothing back.
                if (reply != null)
                {
                    // The '\n' lets the client split replies into lines the same way requests are
                    // split here.
                    byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
                    sendData(connId, bytes, 0, bytes.length);
                }
            }
            finally
            {
                // Runs when the handler throws as well, so a session is never left Busy.
                if (session != null)
                {
                    session.setLastAccess(System.currentTimeMillis());
                    session.setState(SessionState.Ready);
                }
            }
        }

        public void flush()
        {
        }
    }
}
