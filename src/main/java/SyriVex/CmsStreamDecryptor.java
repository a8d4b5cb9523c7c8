/*
 * Reads a CMS enveloped-data message from a stream only until its recipient list is decoded, and
 * reports each recipient to a listener. It never decrypts the content. decryptFromStream passes
 * each 4096-byte read through ChunkFilter and, when the input is chunked or encoded, through a
 * StreamDechunker. bufferChunk then feeds the bytes to an AsnStreamDecoder and keeps the undecoded
 * leftovers in pendingBytes between reads. Once the decoder's current value is EnvelopedData with
 * complete recipient infos, processRecipients reports every recipient and reading stops.
 */
package SyriVex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class CmsStreamDecryptor
{
	private RecipientListener listener = null;
	private AsnStreamDecoder decoder = null;
	/**
	 * Holds the bytes the decoder did not consume on the last call; they are put in front of the
	 * next read.
	 */
	private byte[] pendingBytes = new byte[0];
	/**
	 * Maps attribute-type OIDs to the short labels used in recipient names. An OID not in the map
	 * is shown as the dotted OID itself.
	 */
	protected Hashtable oidNames = new Hashtable();
	private ChunkFilter chunkFilter = new ChunkFilter();
	/**
	 * When true, the content-encryption algorithm is reported as its OID instead of the name from
	 * CmsUtil.algorithmName.
	 */
	private boolean rawValues = false;

	CmsStreamDecryptor(RecipientListener listener)
	{
		this.listener = listener;
		this.decoder = new AsnStreamDecoder();

		PlatformUtil.mapPut(this.oidNames, "1.2.840.113549.1.9.1", "E");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.3", "CN");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.6", "C");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.7", "L");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.8", "S");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.9", "STREET");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.10", "O");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.11", "OU");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.12", "T");
		PlatformUtil.mapPut(this.oidNames, "2.5.4.17", "PostalCode");
	}

	public void setRawValues(boolean rawValues)
	{
		this.rawValues = rawValues;
	}

	public void decryptFromStream(String certPass, InputStream inputStream)
	{
		StreamDechunker dechunker = null;
		boolean headerChecked = false;
		int offset = 0;
		byte[] readBuffer = new byte[4096], buffer;

		try {
			int readBytes;

			// Reading stops at end of stream. If the envelope header never completes, the method
			// returns without calling the listener.
			while ((readBytes = inputStream.read(buffer = readBuffer)) > 0) {
				// When ChunkFilter recognizes the input, its buffer, offset and length replace the
				// raw read for the rest of this pass.
				if (this.chunkFilter.filter(buffer, 0, readBytes)) {
					buffer = this.chunkFilter.getBuffer();
					offset = this.chunkFilter.getOffset();
					readBytes = this.chunkFilter.getLength();

					if (dechunker == null && this.chunkFilter.isChunked()) {
						headerChecked = true;
						dechunker = new StreamDechunker();
					}
				}

				// Only the first block is tested for encoding. The flag is already set when
				// ChunkFilter chose chunked mode, so CmsUtil.isEncoded is skipped in that case.
				if (!headerChecked) {
					headerChecked = true;
					if (CmsUtil.isEncoded(buffer, offset, readBytes)) {
						dechunker = new StreamDechunker();
					}
				}

				if (dechunker != null) {
					buffer = dechunker.process(buffer, offset, readBytes);
					readBytes = buffer.length;
				}

				bufferChunk(buffer, 0, readBytes);

				// Stop reading once the enveloped data header with all recipients is decoded
				if (decoder.current.value instanceof EnvelopedData
								&& ((EnvelopedData) decoder.current.value).recipientInfos.complete) {
					processRecipients();
					return;
				}
			}
		} catch (IOException exp) {
			throw new ExportException(exp);
		}
	}

	/**
	 * Sends each recipient to the listener as its issuer name, serial number and encrypted key
	 * (both in upper-case hex) and its algorithm. Any failure becomes a CryptoException with code
	 * 0xC0, for example an unexpected content type, an empty recipient list or a recipient that is
	 * not KeyTransRecipientInfo. When the cause is an ExportException, the message ends with its
	 * code.
	 */
	private void processRecipients()
	{
		String recipientsList;

		try {
			EnvelopedData envelopedData = (EnvelopedData) decoder.current.value;

			if (!envelopedData.encryptedContentInfo.contentType.id.equals("1.2.840.113549.1.7.1")) {
				throw new ExportException(0xC1, "Unrecognized encrypted content type.");
			}

			if (envelopedData.recipientInfos.count() == 0) {
				throw new ExportException(0xC0, "No RecipientInfos specified!");
			}

			for (int j = 0; j < envelopedData.recipientInfos.count(); j++) {

				KeyTransRecipientInfo recipientInfo = (KeyTransRecipientInfo) envelopedData.recipientInfos.get(j);

				byte[] encryptedKey = recipientInfo.encryptedKey.data;

				String serialHex = StringUtils.toHex(recipientInfo.issuerAndSerialNumber.serialNumber.data).toUpperCase();

				Vector rdnSequence = recipientInfo.issuerAndSerialNumber.issuer.rdnSequence.items;

				// The list is reset for each recipient, so each listener call carries only that
				// recipient's issuer.
				recipientsList = "";

				for (int i = 0; i < rdnSequence.size(); i++) {
					Vector attributes = ((RelativeDistinguishedName) rdnSequence.get(i)).attributes;
					for (int l = 0; l < attributes.size(); l++) {
						String oid = ((AttributeTypeAndValue) attributes.get(l)).type.id;
						String value;
						// Tag 30 (BMPString) is read as UTF-16BE and tag 12 (UTF8String) as UTF-8.
						// Any other tag goes through decodeString.
						if (((AttributeTypeAndValue) attributes.get(l)).value.tag == 30) {
							value = StringUtils.fromBytes(((AttributeTypeAndValue) attributes.get(l)).value.data, "UTF-16BE");
						} else if (((AttributeTypeAndValue) attributes.get(l)).value.tag == 12) {
							value = StringUtils.decodeUtf8(((AttributeTypeAndValue) attributes.get(l)).value.data);
						} else {
							value = StringUtils.decodeString(((AttributeTypeAndValue) attributes.get(l)).value.data);
						}

						if (PlatformUtil.mapGet(this.oidNames, oid) != null) {
							oid = (String) PlatformUtil.mapGet(this.oidNames, oid);
						}

						// Each attribute is put in front of the earlier ones, so the lines come
						// out in reverse of the encoded order. For example, C=US followed by
						// CN=Test gives "CN=Test\r\nC=US".
						recipientsList = oid + "=" + value
										+ (recipientsList.length() > 0 ? "\r\n" + recipientsList : recipientsList);
					}
				}

				String alg = envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.id;

				if (!rawValues) {
					AsnValue algorithmParams = envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
					int keyLength = 0;
					// The key length stays 0 unless the parameters hold a value and are
					// KeyLengthParameters.
					if (algorithmParams.hasValue() && algorithmParams instanceof KeyLengthParameters) {
						keyLength = ((KeyLengthParameters) algorithmParams).getKeyLength();
					}

					alg = CmsUtil.algorithmName(envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.id, keyLength);
				}

				listener.onRecipient(recipientsList, serialHex, StringUtils.toHex(encryptedKey).toUpperCase(), alg);
			}
		} catch (Exception exp) {
			recipientsList = "Unable to decrypt message: get recipient info - " + ExportException.describe(exp);

			if (exp instanceof ExportException) {
				recipientsList += " (Code " + ((ExportException) exp).getCode() + ")";
			}

			throw new CryptoException(0xC0, recipientsList);
		}
	}

	/**
	 * Joins pendingBytes and the new chunk, lets the decoder consume what it can from the start,
	 * and keeps the rest for the next call. For example, 10 pending bytes plus 4096 new ones with
	 * 4000 consumed leaves 106 pending.
	 */
	private int bufferChunk(byte[] chunk, int offset, int chunkLength)
	{
		byte[] inputArray = new byte[pendingBytes.length + chunkLength];
		System.arraycopy(pendingBytes, 0, inputArray, 0, pendingBytes.length);
		System.arraycopy(chunk, offset, inputArray, pendingBytes.length, chunkLength);
		int bytesConsumed = decoder.decode(inputArray, 0);

		pendingBytes = new byte[inputArray.length - bytesConsumed];
		System.arraycopy(inputArray, bytesConsumed, pendingBytes, 0, inputArray.length - bytesConsumed);

		return bytesConsumed;
	}
}
