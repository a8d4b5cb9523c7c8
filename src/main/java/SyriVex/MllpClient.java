/*
 * MLLP client over a TCP base. send frames one payload (input stream, else input file, else
 * InputData) between a start byte and an end byte plus EOL. In version 2, send then polls doEvents
 * until the receive path records an ACK or NAK frame. Incoming chunks go through onReceive into
 * processReceived, a four-state parser whose state lives in fields so one block may span many
 * chunks. Received block data goes to the output stream, else to a per-block output file, else to
 * OutputData. Events reach a listener only when the owner implements MllpEvents.
 */
package SyriVex;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MllpClient extends TcpClientBase
{
	/**
	 * When non-empty, a new file stream is opened for each incoming data block.
	 */
	private String outputFileName = "";
	
	private OutputStream outputStream = null;
	/**
	 * Collects received data only when no output stream or file stream is set; cleared at each
	 * start byte, so it holds the latest block.
	 */
	private ByteChunk outputData = new ByteChunk();
	/**
	 * Opened at block start and closed at block end, on a write failure, on receive timeout, or on
	 * a disconnect in mid-block.
	 */
	private OutputStream fileStream = null;
	/**
	 * Holds bytes after a start byte until four are available to compare against the four-byte
	 * ACK/NAK frames.
	 */
	private ByteChunk blockBuffer = new ByteChunk();
	
	private String inputFile = "";
	private InputStream inputStream = null;
	private byte[] inputData = EMPTY_BYTES;
	/**
	 * 2 means commit acknowledgements are both sent after each received block and awaited after
	 * each send.
	 */
	private int mllpVersion = 2;
	/**
	 * Framing bytes; the ACK and NAK frames are start, ACK or NAK, end, EOL built from the current
	 * values.
	 */
	private byte startBlock = 0x0B;
	private byte endBlock = 0x1C;
	private byte eolChar = 0x0D;
	private byte ackChar = 0x06;
	private byte nakChar = 0x15;

	/**
	 * Set by the receive parser and polled by send's version 2 wait loop.
	 */
	private boolean commitAcked = false;
	private boolean commitNaked = false;
   
	/**
	 * 0 waits for a start byte, 1 classifies the frame, 2 copies block data, 3 expects the EOL
	 * after the end byte.
	 */
	private int receiveState = 0x00;
	private int blockLength = -1;
	/**
	 * Absolute time in milliseconds; -1 means no deadline is running.
	 */
	private long receiveDeadline = -1;
	/**
	 * In seconds; 0 disables the receive deadline.
	 */
	private int receiveTimeout = 0;
	/**
	 * Messages with a level above this are dropped: 1 keeps info only, 2 adds verbose.
	 */
	private int logLevel = 1;
	
	/**
	 * Returned as-is by config reads; the text is stored as given on set rather than derived from
	 * the byte.
	 */
	private String startBlockHex = "0x0B";
	private String endBlockHex = "0x1C";
	private String eolHex = "0x0D";
	private String ackHex = "0x06";
	private String nakHex = "0x15";
	
	private MllpEvents listener = null;

	public MllpClient(Object owner, Object source)
	{
		super(owner, source);
		if (owner instanceof MllpEvents)
			listener = (MllpEvents)owner;
	}

	public String getOutputFileName()
	{
		return outputFileName;
	}

	public void setOutputFileName(String value)
	{
		outputFileName = value;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(OutputStream value)
	{
		outputStream = value;
	}
	
	public byte[] getOutputData()
	{
		return outputData.getBytes();
	}

	public String getInputFile()
	{
		return inputFile;
	}

	public void setInputFile(String value)
	{
		inputFile = value;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream value)
	{
		inputStream = value;
	}

	public byte[] getInputData()
	{
		return inputData;
	}
	
	public void setInputData(byte[] value)
	{
		inputData = value;
	}
	
	public int getMllpVersion()
	{
		return mllpVersion;
	}

	public void setMllpVersion(int value)
	{
		if ((value != 1) && (value != 2))
			throw new ExportException(202, "Invalid value for Version; must be 1 (Version 1) or 2 (Version 2).");
	
		mllpVersion = value;
	}

	public long getReceiveDeadline()
	{
		return receiveDeadline;
	}

	/**
	 * Converts seconds to an absolute deadline; 30 at time T gives T + 30000 ms.
	 */
	public void setReceiveTimeout(long value)
	{
		receiveDeadline = System.currentTimeMillis() + value * 1000;
	}
	
	/**
	 * Setting a character keeps the low eight bits of the integer and the raw text, e.g. 0x10B
	 * stores byte 0x0B. Unknown names go to the base class, and every handled set returns "".
	 */
	@Override
	protected String config(ArgumentReader reader)
	{
		if (reader.isNamed("StartBlockChar"))
		{
			if (reader.isGet())
				return startBlockHex;
	
			startBlock = (byte) (reader.getInt() & 0xFF);
			startBlockHex = reader.getString();
		}
		else if (reader.isNamed("EndBlockChar"))
		{
			if (reader.isGet())
				return endBlockHex;
	
			endBlock = (byte) (reader.getInt() & 0xFF);
			endBlockHex = reader.getString();
		}
		else if (reader.isNamed("EOLChar"))
		{
			if (reader.isGet())
				return eolHex;
	
			eolChar = (byte) (reader.getInt() & 0xFF);
			eolHex = reader.getString();
		}
		else if (reader.isNamed("ACKChar"))
		{
			if (reader.isGet())
				return ackHex;
	
			ackChar = (byte) (reader.getInt() & 0xFF);
			ackHex = reader.getString();
		}
		else if (reader.isNamed("NAKChar"))
		{
			if (reader.isGet())
				return nakHex;
	
			nakChar = (byte) (reader.getInt() & 0xFF);
			nakHex = reader.getString();
		}
		else if (reader.isNamed("ReceiveTimeout"))
		{
			if (reader.isGet())
				return receiveTimeout + "";
	
			receiveTimeout = reader.getInt();
		}
		else if (reader.isNamed("LogLevel"))
		{
			if (reader.isGet())
				return logLevel + "";
	
			logLevel = reader.getInt();
		}
		else
			return super.config(reader);

		return "";
	}
	
	@Override
	public void reset()
	{
		super.reset();
		
		inputStream = null;
		inputFile = "";
		inputData = EMPTY_BYTES;
		mllpVersion = 2;
		startBlock = 0x0B;
		endBlock = 0x1C;
		eolChar = 0x0D;
		ackChar = 0x06;
		nakChar = 0x15;
		commitAcked = false;
		commitNaked = false;
		startBlockHex = "0x0B";
		endBlockHex = "0x1C";
		eolHex = "0x0D";
		ackHex = "0x06";
		nakHex = "0x15";
		outputStream = null;
		outputFileName = "";
		outputData.clear();
		receiveState = 0x00;
		blockLength = -1;
		receiveTimeout = 0;
		receiveDeadline = -1;
		logLevel = 1;
	}
	
	/**
	 * Only records the stream; the bytes are sent by the next send call.
	 */
	public void sendStream(InputStream stream)
	{
		setInputStream(stream);
	}
	
	public void receiveToStream(OutputStream stream)
	{
		setOutputStream(stream);
	}
	
	public void send()
	{
		if (!isConnected())
			throw new ExportException(1117, "Action impossible while not connected.");
	
		// Cleared first so that an acknowledgement from an earlier transfer is not taken as this
		// one's.
		commitNaked = false;
		commitAcked = false;
	
		synchronized (syncRoot)
		{
			prepareTransfer();
			blockBuffer.clear();
	
			logInfo("Beginning outgoing data transfer.");
	
			writeBytes(new byte[] { startBlock });
			if (getInputStream() != null)
			{
				logVerbose("Sending data from the input stream.");
				writeStream(getInputStream());
			}
			else if (getInputFile().length() > 0)
			{
				logVerbose("Sending data from the input file \"" + getInputFile() + "\".");
				writeFile(getInputFile());
			}
			else
			{
				logVerbose("Sending data from InputData (" + inputData.length + " bytes).");
				writeBytes(getInputData());
			}
			writeBytes(new byte[] { endBlock, eolChar });
	
			if (mllpVersion == 2)
			{
				// wait for commit acknowledgement...
				logInfo("MLLP version 2 protocol in use; must wait for a commit acknowledgement.");
				// Blocks until the receive path sets a flag; a dropped connection ends the wait
				// with 1120, and a NAK throws 670.
				while (!commitAcked && !commitNaked)
				{
					if (!isConnected())
						throw new ExportException(1120, "Connection dropped by remote host.");
	
					doEvents();
				}
	
				logInfo(commitAcked ? "Received a positive commit acknowledgement (ACK)." : "Received a negative commit acknowledgement (NAK).");
				if (commitNaked)
					throw new ExportException(670, "Negative commit acknowledgement (NAK) received from server.");
			}
	
			logInfo("Sent data successfully.");
		}
	}
	
	@Override
	void checkTimeout(int timeout) throws ExportException
	{
		super.checkTimeout(timeout);
		// A passed deadline abandons the partial block: the state returns to 0, buffered bytes are
		// dropped, and the file stream is closed, ignoring close errors.
		if ((getReceiveDeadline() > 0) && (System.currentTimeMillis() > getReceiveDeadline()))
		{
			onError(671, "Receive Timeout. Server failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
			receiveState = 0x00;
			receiveDeadline = -1;
			blockBuffer.clear();
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// ignore...
			}
			fileStream = null;
		}
	}
	
	@Override
	public void onReceive(byte[] data, boolean eof)
	{
		try
		{
			// Each chunk pushes the deadline forward, so the timeout measures the gap between
			// chunks rather than the whole block.
			if (receiveTimeout > 0)
				setReceiveTimeout(receiveTimeout);
	
			processReceived(data);
		}
		catch (Exception e)
		{
			// Errors are reported instead of being thrown back into the network callback.
			reportException(e);
		}
	}
	
	private void processReceived(byte[] data) throws Exception
	{
		logVerbose("Receiving " + data.length + " bytes of data.");
	
		int i, pos = 0;
		while (pos < data.length)
		{
			switch (receiveState)
			{
			// Bytes before the start byte are reported as 671 and discarded. With no start byte at
			// all, the rest of the chunk is dropped. For [41, 42, 0B, ...], two bytes are reported
			// and pos becomes 2.
			case 0x00:
				// waiting for STX
				i = indexOfByte(data, startBlock, pos);
				if (i != pos)
				{
					byte[] unexpected = StringUtils.subArray(data, pos, ((i < 0) ? data.length : i) - pos);
					onError(671, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + StringUtils.toHex(unexpected) + ").");
					logInfo("Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + StringUtils.toHex(unexpected) + ").");
					if (i < 0)
						return;
				}
	
				logVerbose("Received a start block character.");
	
				blockLength = 0;
				outputData.clear();
				// pos stays on the start byte itself, because state 1 compares it as the first
				// byte of a possible four-byte ACK/NAK frame.
				pos = i;
				receiveState = 0x01;
				break;
	
			case 0x01:
				// Fewer than four bytes available across the buffer and this chunk: the parser
				// stores them and waits for the next chunk.
				if (((blockBuffer.length() + data.length) - pos) < 4)
				{
					blockBuffer.append(StringUtils.subArray(data, pos, data.length - pos));
					pos = data.length;
					break;
				}
	
				if (blockBuffer.length() > 0)
				{
					// bytes buffered from earlier data...
					blockBuffer.append(StringUtils.subArray(data, pos, data.length - pos));
					// From here on, data is the merged array, and later states index into it.
					data = blockBuffer.getBytes();
					blockBuffer.clear();
					pos = 0;
				}
	
				byte[] check = StringUtils.subArray(data, pos, 4);
				if (StringUtils.bytesEqual(check, ackFrame()))
				{
					commitAcked = true;
					receiveState = 0x00;
					notifyCommit(true);
					pos += 4;
				}
				else if (StringUtils.bytesEqual(check, nakFrame()))
				{
					commitNaked = true;
					receiveState = 0x00;
					notifyCommit(false);
					pos += 4;
				}
				else
				{
					notifyBlockStart();
					if (getOutputFileName().length() > 0)
						fileStream = new FileOutputStream(getOutputFileName());
	
					// Not an ACK or NAK frame, so the parser skips only the start byte and the
					// block data begins right after it.
					pos++;
					receiveState = 0x02;
				}
				break;
	
			case 0x02:
				i = indexOfByte(data, endBlock, pos);
				// Everything up to the end byte (or up to the chunk's end) is block data;
				// blockLength keeps the running total across chunks.
				int length = (i < 0) ? data.length - pos : i - pos;
				byte[] block = StringUtils.subArray(data, pos, length);
	
				blockLength += length;
	
				logVerbose("Received " + length + " bytes of data.");
	
				notifyBlockData(blockLength, block);
				// The second argument is true only when the end byte was found, which closes the
				// output file.
				writeReceived(block, (i >= 0));
					
				if (i >= 0)
				{
					logVerbose("Received an end block character.");
					receiveState = 0x03;
				}
					
				pos = (i >= 0) ? i + 1 : data.length;
				break;
	
			case 0x03:
				boolean[] withCommit = { true };
				// The loop condition guarantees a byte at pos. When EOL is missing, pos is not
				// advanced, so that byte is checked again as a possible start byte.
				if (data[pos] != eolChar)
				{
					onError(671, "An EOL character was not received immediately after the end block character.");
					logInfo("An EOL character was not received immediately after the end block character.");
					withCommit = new boolean[] { false };
				}
				else
				{
					logVerbose("Received an EOL character.");
					pos++;
				}
	
				notifyBlockEnd();
	
				if (mllpVersion == 2)
				{
					// The listener may change withCommit[0] before the ACK or NAK frame is chosen.
					notifyCommitResult(withCommit);
					if (withCommit[0])
					{
						logInfo("MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
						sendRaw(new byte[] { startBlock, ackChar, endBlock, eolChar });
					}
					else
					{
						logInfo("MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
						sendRaw(new byte[] { startBlock, nakChar, endBlock, eolChar });
					}
				}
	
				logInfo("Received data successfully.");
	
				// [eol] may still be at next index, but we will look for sb immediately at the start of the loop...
				receiveState = 0x00;
				break;
			} // switch
		}
	
		// The deadline is cleared only when the chunk ends between blocks; a partial block keeps
		// its timer.
		if (receiveState == 0x00)
			receiveDeadline = -1;
	}
	
	/**
	 * The output stream takes precedence over the file, and the file over OutputData. A failed
	 * file write closes the file and rethrows, and the last piece of a block closes it in the
	 * finally block.
	 */
	private void writeReceived(byte[] data, boolean isLast) throws Exception
	{
		if (getOutputStream() != null)
		{
			logInfo("Writing received data to the output stream.");
			getOutputStream().write(data);
		}
		else if (fileStream != null)
		{
			try
			{
				try
				{
					logInfo("Writing received data to the output file \"" + getOutputFileName() + "\".");
					fileStream.write(data);
				}
				catch (Exception e)
				{
					try
					{
						fileStream.close();
					}
					catch (Exception fe)
					{
						// ignore...
					}
					finally
					{
						fileStream = null;
					}
					throw e;
				}
			}
			finally
			{
				if (isLast && (fileStream != null))
				{
					try
					{
						fileStream.close();
					}
					catch (Exception e)
					{
						// ignore...
					}
					finally
					{
						fileStream = null;
					}
				}
			}
		}
		else
		{
			logInfo("Writing received data to OutputData.");
			outputData.append(data);
		}
	}
	
	@Override
	public void onConnected(int code, String message)
	{
		logInfo("Remote host connected.");
		if (listener != null)
			listener.fireConnected(code,  message);
	}
	
	@Override
	public void onPeerInfo(String peerIP, int peerPort, String targetIP, String targetHost)
	{
		if (listener != null)
			listener.firePeerInfo(peerIP, peerPort, targetIP);
	}

	@Override
	public void onError(int code, String message)
	{
		if (listener != null)
			listener.fireError(code, message);
	}
	
	@Override
	public void onDisconnected(int code, String message)
	{
		super.onDisconnected(code, message);
		logInfo("Remote host disconnected.");
	
		// A disconnect in mid-block with an open file reports 672 and closes the file.
		if ((receiveState != 0x00) && (fileStream != null))
		{
			onError(672, "A network interruption forced the closure of the file stream.");
			try
			{
				fileStream.close();
			}
			catch (Exception e)
			{
				// ignore...
			}
			finally
			{
				fileStream = null;
			}
		}
	
		if (listener != null)
			listener.fireDisconnected(code, message);
	}
	
	@Override
	public void onMessage(int type, String category, String message)
	{
		if (listener != null)
			listener.fireLog(type, category, message);
	}

	public void notifyCommit(boolean acked)
	{
		if (listener != null)
			listener.fireCommit(acked);
	}

	/**
	 * Passes an array so the listener can change the commit decision that state 3 reads back.
	 */
	public void notifyCommitResult(boolean[] acked)
	{
		if (listener != null)
			listener.fireCommitResult(acked);
	}
		
	public void notifyBlockStart()
	{
		if (listener != null)
			listener.fireBlockStart();
	}
	
	public void notifyBlockData(long index, byte[] data)
	{
		if (listener != null)
			listener.fireBlockData(index, data);
	}
		
	public void notifyBlockEnd()
	{
		if (listener != null)
			listener.fireBlockEnd();
	}
	
	/**
	 * Returns -1 for null or empty data, for a start position past the end, or when the byte is
	 * absent.
	 */
	private int indexOfByte(byte[] data, byte value, int pos)
	{
		if ((data == null) || (data.length == 0) || pos >= data.length)
			return -1;
	
		for (int i = pos; i < data.length; i++)
		{
			if (data[i] == value)
				return i;
		}
	
		return -1;
	}
	
	private byte[] ackFrame()
	{
		return new byte[] { startBlock, ackChar, endBlock, eolChar };
	}
	
	private byte[] nakFrame()
	{
		return new byte[] { startBlock, nakChar, endBlock, eolChar };
	}
	
	private void logInfo(String information)
	{
		log(1, information, "INFO");
	}
	
	private void logVerbose(String information)
	{
		log(2, information, "VERBOSE");
	}
	
	/**
	 * Levels above logLevel never reach onMessage or the listener.
	 */
	private void log(int level, String information, String category)
	{
		if (level > logLevel)
			return;
	
		onMessage(level, category, information);
	}
}
