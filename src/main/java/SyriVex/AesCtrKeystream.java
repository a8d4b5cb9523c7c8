package SyriVex;

import java.io.IOException;

// This class handles the generation of AES-CTR keystream blocks
class AesCtrKeystream 
{
	/**
	 * Produces AES-CTR keystream by encrypting a 16-byte counter that starts at 1.
	 */
	BlockCipher  cipher    = null;
	CipherParams keyParams = null;

	byte[] counter    = new byte[16];
	int    blockSize  = 16;

	public AesCtrKeystream(byte[] key) throws CryptoException
	{

		cipher = CryptoRegistry.getCipher("aes");
		CryptoRegistry.setMode(cipher, 2);

		
		keyParams = cipher.init(key, new byte[blockSize]);

		for (int x = 1; x < counter.length; x++) {
			counter[x] = (byte)0x00;
		}
        
		// The counter starts at 1 with byte 0 as the lowest byte, so the first block encrypts 01
		// 00 ... 00.
		counter[0] = (byte)0x01;
	}

	/**
	 * Returns the AES block size in bytes.
	 * @return int representing the block size
	 */
	public int getBlockSize() {
		return blockSize;
	}

	// *** PRIVATE FUNCTIONS ***

	/**
	 * Increments the counter, least significant byte first.
	 */
	private void incrementCounter() {
		// Little-endian increment: a byte wrapping to zero carries into the next; all 0xFF wraps
		// to all zeros.
		for (int x = 0; x < counter.length; x++) {
			counter[x] = (byte)((counter[x] + 1) & 0xFF);
			if (counter[x] != (byte)0x00) {
				return;
			}
		}
	}

	// *** PUBLIC FUNCTIONS ***

	/**
	 *	Generates a keystream block.
	 *
	 *  @return byte array containing the keystream block. Array size matches the block size.
	 */
	public byte[] nextKeyBlock() throws Exception {
		byte[] block = new byte[counter.length];

		this.keyParams.processBlock(counter, 0, blockSize, block, 0);

		incrementCounter();
		return block;
	}

	/**
	 * Encrypts the given data one block at a time. 
	 *
	 * @param data      - Byte array to encrypt.
	 */
	public void encrypt(byte[] data) throws IOException {
		encrypt(data, 0, data.length);
	}

	/**
	 * Encrypts the given data one block at a time. 
	 * 
	 * @param data      - Byte array to encrypt.
	 * @param offset    - Offset to start encrypting.
	 * @param length    - Length of data to encrypt. Must be a multiple of blockSize.
	 */
	public void encrypt(byte[] data, int offset, int length) throws IOException {
		// Only whole blocks are accepted; 20 bytes fail while 32 bytes use two keystream blocks.
		if ((length % blockSize) != 0) {
			throw new IOException("EncryptData: Block size mismatch.");
		}
		try {
			while (length > 0) {            
				byte[] block = nextKeyBlock();

				// encrypt data
				for (int i = 0; i < block.length; i++) {
					// XOR with the keystream; calling this again with a fresh counter decrypts.
					data[offset + i] = (byte)(data[offset + i] ^ block[i]);
				}
				offset += blockSize;
				length -= blockSize;
			}
		}
		catch (Exception ex) {
			throw new IOException("EncryptData: Unable to encrypt data.");
		}
	}
}
