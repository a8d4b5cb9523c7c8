/*
 * RC4 stream cipher: setKey runs the key schedule over a 256-entry permutation and resets both
 * indices. transform XORs each byte in place with the next keystream byte. Because the indices are
 * saved after each call, consecutive calls continue one keystream, and encrypting and decrypting
 * are the same call.
 */
package SyriVex;

public class Rc4Cipher extends CipherBase
{
	/**
	 * state[0] is the counter index and state[1] is the accumulating index of the keystream
	 * generator.
	 */
	private int[] sBox = new int[256]; private int[] state = new int[2]; {state[1] = 0; state[0] = 0;}
	
	public Rc4Cipher() { }
	
	public void setKey(byte[] key)
	{
		state[1] = 0; state[0] = 0;
		if (key == null || key.length == 0)
			throw new CryptoException(0xC3, "RC4 needs a key of at least one byte.");
		
		for (int i = 0; i < 256; ++i)
			sBox[i] = i;
		
		int j2 = 0;
		for (int i = 0; i < 256; ++i) 
		{
			// Key bytes are signed, but masking with 0xFF still yields the right sum mod 256; -1
			// acts as 255.
			j2 = ((j2 + sBox[i]) + key[i % key.length]) & 0xFF;
			int swap = sBox[i];
			sBox[i] = sBox[j2];
			sBox[j2] = swap;
		}
	}
	
	public int[] getSBox()
	{
		// Returns the live permutation, so changes made by a caller alter later keystream output.
		return sBox;
	}
	
	public void process(byte[] dataBytes)
	{
		transform(dataBytes);
	}
	
	@Override
	public void transform(byte[] dataBytes)
	{
		if (dataBytes == null || dataBytes.length <= 0)
			return;
			
		int j1 = state[0], j2 = state[1], t = 0;
		for (int i = 0; i < dataBytes.length; ++i)
		{
			j1 = (j1 + 1) & 0xFF;
			j2 = (j2 + sBox[j1]) & 0xFF;
			
			int swap = sBox[j1];
			sBox[j1] = sBox[j2];
			sBox[j2] = swap;
			
			t = (sBox[j1] + sBox[j2]) & 0xFF;
			
			// the buffer byte is combined with the key stream byte
			dataBytes[i] =(byte)((dataBytes[i] ^ sBox[t]) & 0xFF);
		}
		
		state[0] = j1; state[1] = j2;
	}
}
