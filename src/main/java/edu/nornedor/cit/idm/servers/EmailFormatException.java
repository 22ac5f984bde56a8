/*
 * Signals a failed check on an email value, carrying either a message or a wrapped cause.
 */
package edu.nornedor.cit.idm.servers;

public class EmailFormatException extends UserInputValidationException {

	public EmailFormatException(String message) {
		super(message);
	}

	public EmailFormatException(Exception e) {
		super(e);
	}

}
