/*
 * Checked exception that only carries a message supplied by the caller.
 */
package edu.nornedor.cit.idm.servers;

public class AlreadyExistsException extends Exception {
	public AlreadyExistsException(String sMsg) {
		super(sMsg);
	}
}
