/*
 * Extends Exception directly, so catching WebServiceException does not catch it.
 */
package edu.nornedor.cit.idm.servers;

public class WorkdayAccountMissingException extends Exception {

	public WorkdayAccountMissingException(String sMsg) {
		super(sMsg);
	}

}
