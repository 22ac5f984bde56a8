package edu.nornedor.cit.idm.password;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the rules it was given, in the order they were added, and throws at the first one the
 * password fails; later rules are not run.
 */
public class PasswordChecker {

	private List<PasswordRule> rules = new ArrayList<PasswordRule>();

	public PasswordChecker() {
	}

	public void addPasswordRule(PasswordRule rule) {
		rules.add(rule);
	}

	/**
	 * @throws PasswordException carrying the failed rule's message
	 */
	public void checkPassword(PasswordInfo password) throws PasswordException {
		for (PasswordRule rule : rules) {
			if (!rule.verifyPassword(password)) {
				throw new PasswordException(rule);
			}
		}
	}
}
