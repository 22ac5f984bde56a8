/*
 * Checked exception whose fixed message always says the current password is not correct.
 */
package edu.nornedor.cit.idm.servers;

public class CurrentPasswordException extends Exception {
	private static final long serialVersionUID = 2833513820175131663L;
	public CurrentPasswordException() {
		super("Your current password is not correct.");
	}
}
