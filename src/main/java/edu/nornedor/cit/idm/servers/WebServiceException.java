/*
 * Checked exception the lookups throw, built from either a message or a wrapped cause.
 */
package edu.nornedor.cit.idm.servers;

public class WebServiceException extends Exception {

	public WebServiceException(String message){
		super(message);
	}
	
	public WebServiceException(Exception e){
		super(e);
	}
	
}
