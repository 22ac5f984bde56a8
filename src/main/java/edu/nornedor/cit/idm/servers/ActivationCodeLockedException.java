/*
 * Checked exception whose fixed message always says the activation code is locked.
 */
package edu.nornedor.cit.idm.servers;

public class ActivationCodeLockedException extends Exception {
	private static final long serialVersionUID = 72559862003559834L;

	public ActivationCodeLockedException() {
		super("Activation code is locked.");
	}
}
