/*
 * Subtype of WebServiceException, built from either a message or a wrapped cause.
 */
package edu.nornedor.cit.idm.servers;

public class WebServiceIoException extends WebServiceException {

	public WebServiceIoException(String message){
		super(message);
	}

	public WebServiceIoException(Exception e) {
		super(e);
	}

}
