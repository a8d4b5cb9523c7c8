package SyriVex;

/**
 * The parts of a CMS EnvelopedData (RFC 5652) up to the encrypted content's algorithm.
 */
class EnvelopedData
{
	/**
	 * KeyTransRecipientInfo items; other recipient kinds stay undecoded AsnValues.
	 */
	AsnSequence recipientInfos = new AsnSequence();
	EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();
}
