/*
 * Input stream wrapper that passes each successful read to an optional TransferLogger under a
 * label, and can write a header line when it is built. A null logger turns all logging off. close
 * closes the source only when told to, or when the source is itself a LoggingInputStream.
 */
package SyriVex;

import java.io.IOException;
import java.io.InputStream;

class LoggingInputStream extends InputStream
{
	private String label = "";
	private TransferLogger logger = null;
	private InputStream source = null;
	private boolean closeSource = true;
	private byte[] singleByte = new byte[1];

	public LoggingInputStream(InputStream stream, TransferLogger logger,
			String label)
	{
		this(stream, logger, label, null, true);
	}

	public LoggingInputStream(InputStream stream, TransferLogger logger,
			String label, String header, boolean closeSource)
	{
		this.source = stream;
		this.logger = logger;
		// A null label becomes empty, so the logger never receives a null label.
		this.label = label == null ? "" : label;
		this.closeSource = closeSource;
		if (this.logger != null && header != null && header.length() > 0)
		{
			this.logger.logHeader(this.label, header);
		}
	}

	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	@Override
	public int read() throws IOException
	{
		int ch = source.read();
		// End of stream (-1) is returned without logging.
		if (ch != -1)
		{
			// One reusable array holds the byte, masked to 0..255 first.
			singleByte[0] = (byte) (ch & 0xFF);
			if (logger != null)
			{
				logger.logBytes(label, singleByte, 0, 1);
			}
		}

		return ch;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		int readCount = source.read(buffer, offset, count);
		// Zero or -1 results are not logged, and the log gets exactly readCount bytes starting at
		// offset.
		if (readCount > 0 && logger != null)
		{
			logger.logBytes(label, buffer, offset, readCount);
		}

		return readCount;
	}

	@Override
	public void close() throws IOException
	{
		// A nested LoggingInputStream is closed even when closeSource is false, so its own close
		// rules still run. An IOException from close is swallowed.
		if(closeSource || this.source instanceof LoggingInputStream)
		{
			try
			{
				this.source.close();
			}
			catch (IOException e)
			{
				// don't care
			}
		}
	}
}
