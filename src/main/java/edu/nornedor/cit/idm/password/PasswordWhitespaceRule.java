/*
 * Fails a password that contains whitespace unless allowWhitespace was called, using the
 * containsWhitespace flag that PasswordInfo sets in setPassword; a null PasswordInfo also fails.
 */
package edu.nornedor.cit.idm.password;

public final class PasswordWhitespaceRule extends PasswordRule {

	private boolean allowWhitespace = false;
	
	public PasswordWhitespaceRule() {
		
	}

	public void allowWhitespace() {
		allowWhitespace = true;
	}
	
	public boolean verifyPassword(PasswordInfo password) {
		boolean success = false;
		
		if (password != null) {
			if (!allowWhitespace && password.containsWhitespace()) {
				setMessage("Password cannot contain whitespace characters");
			} else {
				success = true;
			}
		} else {
			setMessage("Password cannot be null");
		}
		
		return success;
	}
}
