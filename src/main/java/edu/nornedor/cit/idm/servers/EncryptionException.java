/*
 * Checked exception with a message, which Encryption throws for a bad password or missing input.
 */
package edu.nornedor.cit.idm.servers;

public class EncryptionException extends Exception {
	private static final long serialVersionUID = -7644870963616872816L;
	public EncryptionException(String sMsg){
		super(sMsg);
	}

}
