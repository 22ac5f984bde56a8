/*
 * Checked exception for password failures; one constructor takes its text from a rule's current
 * message.
 */
package edu.nornedor.cit.idm.password;

public class PasswordException extends Exception {

	private static final long serialVersionUID = -2189576673449047859L;

	public PasswordException() {
        super();
    }

    public PasswordException(String msg) {
        super(msg);
    }
	
	public PasswordException(PasswordRule rule) {
		this(rule.getMessage());
    }
}
