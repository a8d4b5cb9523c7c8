/*
 * Wraps a java.net.Socket for a caller that polls: connect opens the socket and fires onConnected
 * and onPeerInfo, the write methods send and flush at once, and each doEvents call waits briefly
 * for incoming bytes and hands them to onReceive. The field lastActivity is shared by connect,
 * sends, receives and prepareTransfer, and checkTimeout measures idle time from it. Subclasses
 * override the on* hooks, which do nothing here, and may extend config.
 */
package SyriVex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP client on java.net.Socket: connects out, writes, and reads what has arrived on the caller's
 * thread in doEvents(), handing it to onReceive.
 */
public abstract class TcpClientBase
{
	protected static final byte[] EMPTY_BYTES = new byte[0];

	protected final Object syncRoot = new Object();
	protected final Object owner;
	protected final Object source;

	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	/**
	 * Seconds, used both as the connect timeout and as the idle limit in checkTimeout; zero or
	 * less turns the idle check off, and reset restores 60.
	 */
	private int timeout = 60;
	private long lastActivity = 0;
	/**
	 * Reused by every doEvents call; onReceive is given the first n bytes of it.
	 */
	private final byte[] receiveBuffer = new byte[8192];

	public TcpClientBase(Object owner, Object source)
	{
		this.owner = owner;
		this.source = source;
	}

	public void connect(String host, int port)
	{
		try
		{
			Socket s = new Socket();
			// Milliseconds for Socket.connect, so 60 gives 60000; a timeout of 0 makes the connect
			// wait with no limit.
			s.connect(new InetSocketAddress(host, port), timeout * 1000);
			// The 50 ms read timeout makes in.read in doEvents give up with SocketTimeoutException
			// instead of blocking the caller's thread.
			s.setSoTimeout(50);
			// Assigned only after connect succeeds, so isConnected stays false when connecting
			// fails.
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
			lastActivity = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			throw new ExportException(e);
		}
		// The hooks run outside the try, so an exception from an override is not wrapped in
		// ExportException.
		onConnected(0, "Connected.");
		onPeerInfo(socket.getInetAddress().getHostAddress(), socket.getPort(), socket.getLocalAddress().getHostAddress(), host);
	}

	public void disconnect()
	{
		if (closeSocket())
			onDisconnected(0, "Disconnected by the client.");
	}

	private boolean closeSocket()
	{
		// Clearing the field before closing makes a second call return false, so a disconnect is
		// reported only once.
		Socket s = socket;
		socket = null;
		if (s == null)
			return false;
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			// ignore...
		}
		return true;
	}

	public boolean isConnected()
	{
		return socket != null;
	}

	public String config(String setting)
	{
		return config(new ArgumentReader(setting));
	}

	protected String config(ArgumentReader reader)
	{
		if (reader.isNamed("Timeout"))
		{
			if (reader.isGet())
				return timeout + "";

			timeout = reader.getInt();
		}
		return "";
	}

	public void reset()
	{
		timeout = 60;
	}

	protected void prepareTransfer()
	{
		lastActivity = System.currentTimeMillis();
	}

	protected void writeBytes(byte[] data)
	{
		sendRaw(data);
	}

	protected void writeStream(InputStream stream)
	{
		byte[] buffer = new byte[8192];
		try
		{
			// The loop ends when read returns 0 or -1; each chunk is sent and flushed on its own.
			for (int n; (n = stream.read(buffer)) > 0; )
				sendRaw(StringUtils.subArray(buffer, 0, n));
		}
		catch (IOException e)
		{
			throw new ExportException(e);
		}
	}

	protected void writeFile(String fileName)
	{
		try (InputStream stream = new FileInputStream(fileName))
		{
			writeStream(stream);
		}
		catch (IOException e)
		{
			throw new ExportException(e);
		}
	}

	protected void sendRaw(byte[] data)
	{
		OutputStream o = out;
		if (!isConnected())
			throw new ExportException(1117, "Action impossible while not connected.");
		try
		{
			o.write(data);
			// lastActivity moves only after a write and flush succeed.
			o.flush();
			lastActivity = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			throw new ExportException(e);
		}
	}

	/** Reads what has arrived (waiting briefly) and hands it to onReceive on this thread. */
	public void doEvents()
	{
		if (!isConnected())
			return;
		int n;
		try
		{
			n = in.read(receiveBuffer);
		}
		catch (SocketTimeoutException e)
		{
			// Nothing arrived within 50 ms; this counts as zero bytes, and the idle check below
			// still runs.
			n = 0;
		}
		catch (IOException e)
		{
			// A read error is reported, then handled like an end of stream: the socket is closed
			// and onDisconnected fires.
			onError(1120, e.getMessage());
			n = -1;
		}
		if (n < 0)
		{
			if (closeSocket())
				onDisconnected(0, "Connection closed by the remote host.");
			return;
		}
		if (n > 0)
		{
			lastActivity = System.currentTimeMillis();
			onReceive(StringUtils.subArray(receiveBuffer, 0, n), false);
		}
		// Runs after every poll, empty ones too, so an idle timeout surfaces as an ExportException
		// thrown from doEvents.
		checkTimeout(timeout);
	}

	void checkTimeout(int timeout) throws ExportException
	{
		// The 1000L keeps the product long; with timeout 60 and 61000 ms since lastActivity, code
		// 301 is thrown.
		if ((timeout > 0) && (System.currentTimeMillis() - lastActivity > timeout * 1000L))
		{
			// Resetting first means the next call throws only after another full timeout passes.
			lastActivity = System.currentTimeMillis();
			throw new ExportException(301, "Timeout: no data for " + timeout + " seconds.");
		}
	}

	protected void reportException(Exception e)
	{
		ExportException ex = (e instanceof ExportException) ? (ExportException)e : new ExportException(e);
		onError(ex.getCode(), ex.getMessage());
	}

	public void onConnected(int code, String message)
	{
	}

	public void onPeerInfo(String peerIP, int peerPort, String targetIP, String targetHost)
	{
	}

	public void onError(int code, String message)
	{
	}

	public void onDisconnected(int code, String message)
	{
	}

	public void onMessage(int type, String category, String message)
	{
	}

	public void onReceive(byte[] data, boolean eof)
	{
	}
}
