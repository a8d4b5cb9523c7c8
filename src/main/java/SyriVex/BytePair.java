package SyriVex;

/**
 * Stores references to a pair of two byte arrays
 */
class BytePair
{
	public byte[] first;
	public byte[] second;
}
