/*
 * Checked exception that carries only a message string.
 */
package edu.nornedor.cit.idm.util;

public class RecoverableException extends Exception {

	public RecoverableException(String message) {
		super(message);
	}

}
