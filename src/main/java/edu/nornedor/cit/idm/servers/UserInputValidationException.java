/*
 * Checked exception for rejected user input, built either from a message or by wrapping another
 * exception.
 */
package edu.nornedor.cit.idm.servers;

public class UserInputValidationException extends Exception {
	public UserInputValidationException(String message) {
		super(message);
	}

	public UserInputValidationException(Exception e) {
		super(e);
	}
}
