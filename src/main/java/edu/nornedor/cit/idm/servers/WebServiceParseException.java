/*
 * Thrown by getSingleOptionalEntry when a list holds more than one element.
 */
package edu.nornedor.cit.idm.servers;

public class WebServiceParseException extends WebServiceException {
	
	public WebServiceParseException(String message){
		super(message);
	}
	
	public WebServiceParseException(Exception e) {
		super(e);
	}
	
}
