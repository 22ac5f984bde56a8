/*
 * Checked exception whose fixed message always says the activation code was not found.
 */
package edu.nornedor.cit.idm.servers;

public class ActivationCodeNotFoundException extends Exception {
	private static final long serialVersionUID = -5159938983033471077L;

	public ActivationCodeNotFoundException() {
		super("Activation code not found.");
	}
}
