package edu.nornedor.cit.idm.password;

/**
 * Base for a single password check. The message is null until a failure sets it, and it is not
 * cleared on a later success.
 */
public abstract class PasswordRule {

	/**
	 * A rule has a message to indicate which rule the password failed during
	 * verification.
	 */
	private String message;

	/** Default constructor */
	public PasswordRule() {}
	
	/**
	 * This method must be overridden and is the workhorse of the class. It
	 * should return <code>false</code> if the specific rule cannot be met and
	 * return <code>true</code> if the rule is met. The message should be set to
	 * the failed rule.
	 * 
	 * @param password
	 *            the password to be verified
	 * @return <code>true</code> if the rule is observed, <code>false</code>
	 *         otherwise
	 */
	public abstract boolean verifyPassword(PasswordInfo password);

	/**
	 * Returns the message for the rule
	 * 
	 * @return the message for the rule
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message for the rule
	 * 
	 * @param msg
	 *            the message to set for the rule
	 */
	public void setMessage(String msg) {
		message = msg;
	}

}
