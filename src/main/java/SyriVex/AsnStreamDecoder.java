package SyriVex;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;

/**
 * Decodes a CMS ContentInfo holding EnvelopedData (DER or BER) as far as the algorithm of the
 * encrypted content, using BouncyCastle's ASN.1 stream parser. The encrypted content is not read.
 */
class AsnStreamDecoder
{
	/**
	 * Its value becomes the EnvelopedData once that part of the stream is decoded.
	 */
	AsnValue current = new AsnValue();

	/**
	 * Decodes from data[offset] on and returns how many bytes were used: 0 while the bytes given do
	 * not yet hold every recipient and the content algorithm, so the caller offers them again with
	 * more.
	 */
	public int decode( byte[] data, int offset )
	{
		// Nothing before offset is read; the count returned is relative to offset.
		ByteArrayInputStream in = new ByteArrayInputStream( data, offset, data.length - offset );
		try
		{
			ASN1SequenceParser contentInfo = (ASN1SequenceParser) new ASN1StreamParser( in, Integer.MAX_VALUE ).readObject();
			// ContentInfo's contentType is skipped, not checked.
			contentInfo.readObject();
			// The [0] EXPLICIT content holds the EnvelopedData SEQUENCE.
			ASN1SequenceParser enveloped = (ASN1SequenceParser) ( (ASN1TaggedObjectParser) contentInfo.readObject() ).parseExplicitBaseObject();
			// The EnvelopedData version is skipped.
			enveloped.readObject();
			ASN1Encodable next = enveloped.readObject();
			// originatorInfo is optional and is the only tagged element allowed here; without it,
			// next is already the recipientInfos SET.
			if ( next instanceof ASN1TaggedObjectParser )
			{
				// originatorInfo is read past
				next.toASN1Primitive();
				next = enveloped.readObject();
			}
			// The whole SET is loaded here, so every recipient must be within the bytes given or
			// this throws.
			ASN1Set recipients = (ASN1Set) ( (ASN1SetParser) next ).toASN1Primitive();
			ASN1SequenceParser contentPart = (ASN1SequenceParser) enveloped.readObject();
			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) contentPart.readObject();
			// The parser stops after the algorithm, so the encrypted content that follows is never
			// read.
			ASN1Sequence algorithm = (ASN1Sequence) contentPart.readObject().toASN1Primitive();

			EnvelopedData envelopedData = new EnvelopedData();
			for ( int i = 0; i < recipients.size(); i++ )
			{
				envelopedData.recipientInfos.items.add( toRecipient( recipients.getObjectAt( i ) ) );
			}
			// Safe to mark complete because the whole SET was loaded above.
			envelopedData.recipientInfos.complete = true;
			envelopedData.encryptedContentInfo.contentType = new AsnObjectId( contentType.getId() );
			AlgorithmIdentifier alg = envelopedData.encryptedContentInfo.contentEncryptionAlgorithm;
			alg.algorithm = new AsnObjectId( ( (ASN1ObjectIdentifier) algorithm.getObjectAt( 0 ) ).getId() );
			if ( algorithm.size() > 1 )
			{
				ASN1Encodable params = algorithm.getObjectAt( 1 );
				// A parameter SEQUENCE that starts with an INTEGER is kept as KeyLengthParameters
				// with that integer as version; a value outside int range throws and gives 0.
				if ( params instanceof ASN1Sequence && ( (ASN1Sequence) params ).getObjectAt( 0 ) instanceof ASN1Integer )
				{
					KeyLengthParameters keyParams = new KeyLengthParameters();
					keyParams.version = ( (ASN1Integer) ( (ASN1Sequence) params ).getObjectAt( 0 ) ).intValueExact();
					alg.parameters = toValue( params, keyParams );
				}
				else
				{
					alg.parameters = toValue( params, new AsnValue() );
				}
			}
			// Set only on success; a failed attempt keeps the previous value.
			current.value = envelopedData;
			// Counts what the parser took: data.length 100, offset 10, 40 bytes left unread gives
			// 50.
			return data.length - offset - in.available();
		}
		catch ( Exception e )
		{
			// too few bytes yet (or none that decode)
			return 0;
		}
	}

	private static Object toRecipient( ASN1Encodable element ) throws java.io.IOException
	{
		// A recipient that is not a SEQUENCE, such as a tagged alternative, is kept as its raw tag
		// and octets.
		if ( !( element instanceof ASN1Sequence ) )
		{
			return toValue( element, new AsnValue() );
		}
		ASN1Sequence seq = (ASN1Sequence) element;
		KeyTransRecipientInfo info = new KeyTransRecipientInfo();
		// In KeyTransRecipientInfo the fields are version, rid, keyEncryptionAlgorithm,
		// encryptedKey; index 3 is the key.
		info.encryptedKey = toValue( seq.getObjectAt( 3 ), new AsnValue() );
		// rid is either issuerAndSerialNumber (a SEQUENCE) or a tagged subjectKeyIdentifier; in
		// the latter case issuerAndSerialNumber stays null.
		if ( seq.getObjectAt( 1 ) instanceof ASN1Sequence )
		{
			ASN1Sequence issuerAndSerial = (ASN1Sequence) seq.getObjectAt( 1 );
			info.issuerAndSerialNumber = new IssuerAndSerialNumber();
			info.issuerAndSerialNumber.serialNumber = toValue( issuerAndSerial.getObjectAt( 1 ), new AsnValue() );
			// The issuer Name is a SEQUENCE of SETs, each set holding type/value SEQUENCEs.
			ASN1Sequence name = (ASN1Sequence) issuerAndSerial.getObjectAt( 0 );
			for ( int i = 0; i < name.size(); i++ )
			{
				ASN1Set set = (ASN1Set) name.getObjectAt( i );
				RelativeDistinguishedName rdn = new RelativeDistinguishedName();
				for ( int j = 0; j < set.size(); j++ )
				{
					ASN1Sequence pair = (ASN1Sequence) set.getObjectAt( j );
					AttributeTypeAndValue attribute = new AttributeTypeAndValue();
					attribute.type = new AsnObjectId( ( (ASN1ObjectIdentifier) pair.getObjectAt( 0 ) ).getId() );
					attribute.value = toValue( pair.getObjectAt( 1 ), new AsnValue() );
					rdn.attributes.add( attribute );
				}
				info.issuerAndSerialNumber.issuer.rdnSequence.items.add( rdn );
			}
		}
		return info;
	}

	/**
	 * Fills value with the element's tag number and content octets, from its DER encoding.
	 */
	private static AsnValue toValue( ASN1Encodable element, AsnValue value ) throws java.io.IOException
	{
		// Re-encoded as DER, so a BER element of indefinite length gets a definite length before
		// the header is skipped.
		byte[] der = element.toASN1Primitive().getEncoded( ASN1Encoding.DER );
		int start = 2;
		// Long-form length: the low bits count the length bytes that follow, so 0x82 gives content
		// from byte 4; a short form starts at byte 2.
		if ( ( der[1] & 0x80 ) != 0 )
		{
			start += der[1] & 0x7F;
		}
		// Low five bits of the first byte; the class and constructed bits are dropped.
		value.tag = der[0] & 0x1F;
		value.data = Arrays.copyOfRange( der, start, der.length );
		return value;
	}
}
