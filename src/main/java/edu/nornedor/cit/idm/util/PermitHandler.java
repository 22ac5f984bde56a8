/*
 * Queries a local permit web service over HTTP. checkPermit and listMembers each build a GET URL
 * with URL-encoded query parameters, pass it to sendRequest and read the returned text.
 * sendRequest joins all response lines with no separator, so both callers parse one flat string.
 */
package edu.nornedor.cit.idm.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Makes requests to the CUWA for permit information
 */
public class PermitHandler {

  static Logger myLogger = Logger.getLogger( PermitHandler.class );

  public static boolean checkPermit (String permitName, String netID) throws Exception {
	  String requestUrl = "http://localhost/CUWAPortal/Permit?netid="+ URLEncoder.encode(netID, "UTF-8") + "&permits=" + URLEncoder.encode(permitName, "UTF-8");
	  boolean status = false;
	  String result = sendRequest( requestUrl);
	  if (result.indexOf( permitName)>0) status = true;
	  myLogger.debug("check permit " + permitName + " for " + netID + " return " + status);
	  return status;
  }

  public static String listMembers (String permitName) throws Exception {
	  
	  String requestUrl = "http://localhost/CUWAPortal/Permit?netid=all&permits=" + URLEncoder.encode(permitName, "UTF-8");
	  String netids = null;
	  String result = sendRequest( requestUrl);
	  // listMembers expects the response to begin with the permit name. The text after that prefix
	  // is returned as is, with no splitting, and null is returned when the prefix is absent.
	  if (result.startsWith( permitName)) { 
		  netids = result.substring( permitName.length());  
	  }
	  
	  return netids;
}

static String sendRequest(String requestUrl) throws Exception {
	StringBuffer sb = new StringBuffer();
	String result = "";
	myLogger.debug( "going to send request:" + requestUrl);
    URL url = new URL( requestUrl.toString() );
	BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	myLogger.debug("RESPONSE START");
	String inputLine;
	try {
		while ((inputLine = in.readLine()) != null) {
			sb.append( inputLine);
		}
	} finally {
		// The reader is closed even if a read fails. An exception from openStream is thrown before
		// this try and reaches the caller directly.
		in.close();
	}
	result = sb.toString();
	myLogger.debug( result);
	return result;
}


}
