/*
 * Pairs raw key bytes with key parameters as a KeySpec, keeping the given array.
 */
package SyriVex;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec
{
	private KeyParams  params;
	private byte[]     keyBytes;
	
	public KeyMaterialSpec(byte[] keyData, KeyParams keyParams)
	{
		params   = keyParams;
		keyBytes = keyData;
	}	
}
