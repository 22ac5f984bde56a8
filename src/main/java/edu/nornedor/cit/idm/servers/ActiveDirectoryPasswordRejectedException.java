/*
 * Subclass of PasswordRejectedException whose fixed message always blames Active Directory's
 * password complexity requirements.
 */
package edu.nornedor.cit.idm.servers;

public class ActiveDirectoryPasswordRejectedException extends PasswordRejectedException {
	private static final long serialVersionUID = 344388768903965235L;
	public ActiveDirectoryPasswordRejectedException() {
		super("Password does not meet Active Directory's complexity requirements.");
	}
}
