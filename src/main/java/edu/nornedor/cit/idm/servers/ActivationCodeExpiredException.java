/*
 * Checked exception whose message always says the activation code has expired.
 */
package edu.nornedor.cit.idm.servers;

public class ActivationCodeExpiredException extends Exception {
	private static final long serialVersionUID = 7593360154721864826L;

	public ActivationCodeExpiredException() {
		super("Activation code has expired.");
	}
}
