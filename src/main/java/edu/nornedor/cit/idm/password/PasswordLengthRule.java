/*
 * Checks a password's length against a configured range, recording through setMessage which bound
 * failed or that the password was null; a pass sets no message.
 */
package edu.nornedor.cit.idm.password;

/**
 * Passes a password whose length lies between the minimum and the maximum, both inclusive.
 */
public final class PasswordLengthRule extends PasswordRule {

	private int minLength;
	private int maxLength;

	public PasswordLengthRule(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public boolean verifyPassword(PasswordInfo password) {
		boolean success = false;

		if (password != null) {
			int len = password.length();
			// Example with 8 and 64: length 7 fails here, 65 fails below, and 8 and 64 pass.
			if (len < minLength) {
				setMessage("Password must be at least " + minLength + " characters long");
			} else if (len > maxLength) {
				setMessage("Password must be no more than " + maxLength + " characters long");
			} else {
				success = true;
			}
		} else {
			setMessage("Password cannot be null");
		}

		return success;
	}
}
