/*
 * Checked exception for a Gmail account that could not be unsuspended, with a caller-supplied
 * message.
 */
package edu.nornedor.cit.idm.servers;

public class CannotUnsuspendGmailAccountException extends Exception {
	private static final long serialVersionUID = -6683694046597475320L;

	public CannotUnsuspendGmailAccountException(String msg) {
		super(msg);
	}
}
