package SyriVex;

/**
 * An algorithm's object identifier and its parameters (absent parameters have no value).
 */
class AlgorithmIdentifier
{
	AsnObjectId algorithm;
	/**
	 * Starts as an empty AsnValue, so parameters is not null unless replaced.
	 */
	AsnValue parameters = new AsnValue();
}
