package SyriVex;

/**
 * Algorithm parameters that carry an effective key length, as RC2-CBC's do (RFC 3370): the
 * parameter version 160, 120 or 58 stands for 40, 64 or 128 bits, and a version of 256 or more is
 * the length itself.
 */
class KeyLengthParameters extends AsnValue
{
	int version;

	public int getKeyLength()
	{
		switch ( version )
		{
			case 160: return 40;
			case 120: return 64;
			case 58: return 128;
			// A version below 256 that is not listed gives 0.
			default: return version >= 256 ? version : 0;
		}
	}
}
