/*
 * Checked exception that only carries a message supplied by the caller.
 */
package edu.nornedor.cit.idm.servers;

public class AlreadyActivatedException extends Exception {
	public AlreadyActivatedException(String sMsg) {
		super(sMsg);
	}
}
