package lk.dialog.wifi.Util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto {
	private static final String TAG = "OM.SharedKeyCrypto";
	/**
	 * A bare "AES" leaves mode and padding to the provider defaults; both ends must resolve them
	 * the same way.
	 */
	private static final String ALGORITHM = "AES";
	private Cipher mCipher;
	/**
	 * Null marks a failed setup; encrypt and decrypt then return null.
	 */
	private byte[] mSecretKey;
	private SecretKeySpec mKeySpec;
	
	/**
	 * contruct using an existing secret key
	 * @param secretKey
	 */
	public SharedKeyCrypto(byte[] secretKey)
	{
		mSecretKey = secretKey;
		// Runs outside the try, so a null or empty key throws here. A wrong key length surfaces
		// only at cipher init and gives null output.
		mKeySpec = new SecretKeySpec(mSecretKey, ALGORITHM);

		try {
			mCipher = Cipher.getInstance(ALGORITHM);
		} catch (Exception e) {
			Log.e(TAG, "SharedKeyCryto(byte []) failed " + e.getMessage());
			mSecretKey = null;
		}
	}
	
	public SharedKeyCrypto()
	{
		try {
			KeyGenerator kgen;
			kgen = KeyGenerator.getInstance(ALGORITHM);
			// 128 bits gives a 16-byte key.
			kgen.init(128);
			
			// Generate the secret key specs.
			SecretKey skey = kgen.generateKey();
			mSecretKey = skey.getEncoded();
			mKeySpec = new SecretKeySpec(mSecretKey, ALGORITHM);

			// Instantiate the cipher
			mCipher = Cipher.getInstance(ALGORITHM);

		} catch (Exception e) {
			Log.e(TAG, "SharedKeyCryto() failed " + e.getMessage());
			mSecretKey = null;
		}
	}

	public byte[] getSecretKey()
	{
		return mSecretKey;
	}
	
	/**
	 * Encrypt byte array using member key
	 * @param plainText
	 * @return
	 */
	public byte[] encrypt(byte[] plainText)
	{
		byte [] output = null;
		if (mSecretKey == null) return null;
	    try {
			// Re-initialized on every call, so one instance can serve both directions.
			mCipher.init(Cipher.ENCRYPT_MODE, mKeySpec);
			output = mCipher.doFinal(plainText);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return output;
	}
	
	/**
	 * Decrypt byte array using member key
	 * @param cipherText
	 * @return
	 */
	public byte[] decrypt(byte[] cipherText)
	{
		byte [] output = null;
		if (mSecretKey == null) return null;
	    try {
			mCipher.init(Cipher.DECRYPT_MODE, mKeySpec);
			output = mCipher.doFinal(cipherText);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	    return output;
	}
	
	/**
	 * Encrypt string using member key
	 * @param plainText
	 * @return
	 */
	public String encrypt(String plainText)
	{
		String strOut = null;
		// getBytes and new String use the platform default charset; round trips depend on it
		// matching at both ends.
		byte [] output = encrypt(plainText.getBytes());
		if (output != null) strOut = Base16.encode(output);
	    return strOut;
	}
	
	/**
	 * Decrypt string using member key
	 * @param cipherText
	 * @return
	 */
	public String decrypt(String cipherText)
	{
		String strOut = null;
		byte [] cipher = Base16.decode(cipherText);
		byte [] output = decrypt(cipher);
		if (output != null) strOut = new String(output);
	    return strOut;
	}
}
