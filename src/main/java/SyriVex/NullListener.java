/*
 * Data listener whose event and data callbacks do nothing, leaving the valid array untouched.
 */
package SyriVex;

class NullListener implements DataListener
{
	@Override
	public void onEvent(String key)
	{
	}

	@Override
	public void onData(byte[] data, String key, String srcId, String eventId, boolean[] valid)
	{
	}
}
