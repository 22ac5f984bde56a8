/*
 * Subclass of NotFoundException carrying a caller-supplied message, so handlers of
 * NotFoundException also catch it.
 */
package edu.nornedor.cit.idm.servers;

public class ActiveDirectoryAccountNotFoundException extends NotFoundException {
	private static final long serialVersionUID = -8454596270344540568L;

	public ActiveDirectoryAccountNotFoundException(String sMsg) {
		super(sMsg);
	}
}
