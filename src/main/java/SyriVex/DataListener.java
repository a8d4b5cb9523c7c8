package SyriVex;

/**
 * Receives the events and the data blocks of a source.
 */
interface DataListener
{
	void onEvent(String key);

	/**
	 * Gets each data block with its key and the ids of its source and event.
	 */
	void onData(byte[] data, String key, String srcId, String eventId, boolean[] valid);
}
