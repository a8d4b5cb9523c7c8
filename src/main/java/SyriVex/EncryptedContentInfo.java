package SyriVex;

/**
 * The content type and algorithm of CMS encrypted content; the content itself is not kept.
 */
class EncryptedContentInfo
{
	AsnObjectId contentType;
	AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
}
