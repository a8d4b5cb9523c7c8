package SyriVex;

/** The events of an MllpClient, implemented by its owner. */
public interface MllpEvents
{
	void fireConnected(int code, String message);

	void firePeerInfo(String peerIP, int peerPort, String targetIP);

	void fireError(int code, String message);

	void fireDisconnected(int code, String message);

	void fireLog(int level, String category, String message);

	void fireCommit(boolean acked);

	/** acked[0] may be set to false to answer the block with a NAK. */
	void fireCommitResult(boolean[] acked);

	void fireBlockStart();

	void fireBlockData(long index, byte[] data);

	void fireBlockEnd();
}
