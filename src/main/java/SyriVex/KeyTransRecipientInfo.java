package SyriVex;

/**
 * A recipient whose content key is encrypted with its public key.
 */
class KeyTransRecipientInfo
{
	/**
	 * Null when the recipient is named by a subject key identifier instead.
	 */
	IssuerAndSerialNumber issuerAndSerialNumber;
	/**
	 * The content key, encrypted with the recipient's public key.
	 */
	AsnValue encryptedKey;
}
