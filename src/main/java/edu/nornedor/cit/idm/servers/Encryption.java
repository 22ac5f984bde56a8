package edu.nornedor.cit.idm.servers;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Password-based encryption using PBEWITHSHA1ANDDESEDE.
 */
public class Encryption {

	private String encryptionPwd;	
	private String ENCRYPTION_ALGORITHM = "PBEWITHSHA1ANDDESEDE";
	private int ITERATIONS = 1000;
	
	/**
	 * Encrypts the text with the encryptionPwd value that has been set.
	 * Returns a 8 byte salt prepended to the resulting ciphertext, all Base64
	 * encoded.
	 */
	public String encrypt(String sText) throws Exception {
		byte[] salt = new byte[8];
		SecureRandom randomNumber = new SecureRandom();
		randomNumber.nextBytes(salt);

		if (encryptionPwd == null){
			throw new EncryptionException("Password used for encrypting and decrypting is null");
		}
		else if (encryptionPwd.length() < 8){
			throw new EncryptionException("Password used for encrypting and" +
					" decrypting is too short (less than 8 characters");
		}
		else if ((sText == null) ||(sText.length() == 0)){
			throw new EncryptionException("No text supplied to encrypt");
		}
		
		PBEKeySpec keySpec = new PBEKeySpec(encryptionPwd.toCharArray());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
		SecretKey key = keyFactory.generateSecret(keySpec);

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
		
		Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		c.init(Cipher.ENCRYPT_MODE, key, paramSpec);
		byte[] ciphertext = new byte[0];		
		ciphertext = c.doFinal(sText.getBytes());
		
		String sSalt = new String(Base64.encodeBase64(salt));
		String sCiphertext = new String(Base64.encodeBase64(ciphertext));

		return sSalt + sCiphertext;
	}

	/**
	 * Decrypts a value produced by encrypt() into the original plaintext. You must use 
	 * the same encryptionPwd that you used to encrypt the original 
	 * plaintext.
	 * @param sText 
	 * 			  the base64 encoded string to be decrypted.
	 * @return
	 * 			the plaintext
	 * @throws Exception
	 * 			if the encryptionPwd is null, if the encryptionPwd length is < 8, if 
	 * 			sText is null or zero length string 
	 */
	public String decrypt(String sText) throws Exception{
		if (encryptionPwd == null){
			throw new EncryptionException("Password used for encrypting and decrypting is null");
		}
		else if (encryptionPwd.length() < 8){
			throw new EncryptionException("Password used for encrypting and" +
					" decrypting is too short (less than 8 characters");
		}
		else if ((sText == null) ||(sText.length() == 0)){
			throw new EncryptionException("No text supplied to decrypt");
		}
		
		// The Base64 form of the 8 byte salt takes the first 12 characters
		String salt = sText.substring(0, 12);
		String sCiphertext = sText.substring(12, sText.length());

		byte[] saltArray = new byte[0];
		saltArray = Base64.decodeBase64(salt.getBytes());

		byte[] textArray = new byte[0];
		textArray = Base64.decodeBase64(sCiphertext.getBytes());

		PBEKeySpec keySpec = new PBEKeySpec(encryptionPwd.toCharArray());
		SecretKeyFactory keyFactory = null;
		keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);

		SecretKey key = keyFactory.generateSecret(keySpec);
		PBEParameterSpec paramSpec = new PBEParameterSpec(saltArray, ITERATIONS);
		Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		c.init(Cipher.DECRYPT_MODE, key, paramSpec);
		byte[] plaintextArray = new byte[0];
		plaintextArray = c.doFinal(textArray);

		return new String(plaintextArray);
	}

	public String getEncryptionPwd() {
		return encryptionPwd;
	}

	public void setEncryptionPwd(String sEncryptionPwd) {
		this.encryptionPwd = sEncryptionPwd;
	}
}
