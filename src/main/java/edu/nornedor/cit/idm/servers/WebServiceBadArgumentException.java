/*
 * Subtype of WebServiceException, so any catch of WebServiceException also catches it.
 */
package edu.nornedor.cit.idm.servers;

public class WebServiceBadArgumentException extends WebServiceException {

	public WebServiceBadArgumentException(String message){
		super(message);
	}
	
	public WebServiceBadArgumentException(Exception e){
		super(e);
	}
	
}
