/*
 * Adds or removes a member of a permit group through an HTTP update service. Before any update,
 * the caller must set the service URL, the credentials and the ActiveDirectory object through the
 * setters; setUsernameAndPasswordFromAdObject can supply the credentials. addPermit and
 * deletePermit resolve both names to DNs through ad. questUpdatePermit then sends a GET carrying
 * action, group and member parameters, using basic authentication. Success is reported only when
 * the response message equals OK, ignoring case, and any exception is logged and turned into
 * false.
 */
package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class PermitUpdateHandler {

	 protected String arsURL;
   protected String updaterID;
   protected String updaterPassword;
   protected ActiveDirectory ad;

  static Logger myLogger = Logger.getLogger( PermitUpdateHandler.class );

  // looks up the DNs of the member and the permit group, then requests the add
  public boolean addPermit (String netid, String permit) throws Exception {
	  String netidDN = ad.getDnForCn(netid);
	  String permitDN = ad.getDnForCn(permit);
	  myLogger.debug("addPermit permitDN:"+permitDN);
	  myLogger.debug("addPermit netidDN:"+netidDN);
	  return questUpdatePermit("add", netidDN, permitDN);
  }

  // looks up the DNs of the member and the permit group, then requests the delete
  public boolean deletePermit (String netid, String permit) throws Exception {
	  String netidDN = ad.getDnForCn(netid);
	  String permitDN =ad.getDnForCn(permit);
	  myLogger.debug("delPermit permitDN:"+permitDN);
	  myLogger.debug( "delPermit netidDN:"+netidDN);
	  return questUpdatePermit("delete", netidDN, permitDN);
  }

  /**
   * Sends a GET request with HTTP basic authentication and returns the response message.
   *
   * @param url
   * @param id - user id
   * @param password - password
   * @return
   * @throws IOException
   */
  private String getAuthenticatedResponse( String url, String id, String password ) throws IOException {
  	StringBuilder response = new StringBuilder();

  	myLogger.debug("updaterID: "+id );
  	// This installs a JVM-wide default Authenticator, replacing any other one already set. The
  	// credentials are read from the updaterID and updaterPassword fields at the moment the server
  	// asks for authentication.
  	Authenticator.setDefault( new Authenticator() {
  		@Override
  		public PasswordAuthentication getPasswordAuthentication() {
  			return new PasswordAuthentication( updaterID, updaterPassword.toCharArray() );
  		}
  	} );

  	// create the connection
  	URL urlRequest = new URL( url );
  	HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
  	conn.setDoOutput( true );
  	conn.setDoInput( true );
  	conn.setRequestMethod( "GET" );

  	// start the connection
  	myLogger.debug( "response code:" + conn.getResponseCode() );
  	// The getResponseCode call on the line above sends the request. The message and body reads
  	// below use that same connection.
  	myLogger.debug( "response:"  + conn.getResponseMessage() );
  	
  	InputStream stream = conn.getInputStream() ;
  	BufferedReader in = new BufferedReader( new InputStreamReader( stream ) );
  	try {
  		String str = "";
  		while ( (str = in.readLine()) != null ) {
  			response.append( str );
  		}
  	} finally {
  		in.close();
  		conn.disconnect();
  	}
   	// The result is the HTTP status message, such as OK for a 200 response, not the body text.
   	return conn.getResponseMessage();
  }
  
  private boolean questUpdatePermit(String operation, String netid, String permit) {
  	boolean result = false;
  	try {
    	// get the request url
    	String operationURL = arsURL + "?action=" + operation + "&group=" + URLEncoder.encode( permit, "UTF-8" ) + "&member=" + URLEncoder.encode( netid, "UTF-8" );
    	// Only the group and member values are URL-encoded. The operation is passed through
    	// unencoded, and this class only ever passes add or delete.
    	myLogger.debug( operationURL );
    	
    	// send it
    	String returnStr = getAuthenticatedResponse( operationURL, updaterID, updaterPassword );
    	myLogger.debug( returnStr );
    	if (returnStr.equalsIgnoreCase( "OK" )) result = true;
    	
  	} catch ( Exception e ) {
		// An HTTP error status makes getInputStream throw, so that case also ends here as false.
		myLogger.error(e, e);
    	result = false;
  	}
  	return result;
    
  }

	public String getArsURL() {
		return arsURL;
	}

	public void setArsURL(String arsURL) {
		this.arsURL = arsURL;
	}

	public String getUpdaterID() {
		return updaterID;
	}

	public void setUpdaterID(String updaterID) {
		this.updaterID = updaterID;
	}

	public String getUpdaterPassword() {
		return updaterPassword;
	}

	public void setUpdaterPassword(String updaterPassword) {
		this.updaterPassword = updaterPassword;
	}

	public void setUsernameAndPasswordFromAdObject(ActiveDirectory ad) throws Exception {
	  // This reads the sAMAccountName of the account the ActiveDirectory object binds as. It then
	  // forms suffix, backslash, account name; for example, suffix CAMPUS and name ab12 give
	  // CAMPUS\ab12.
	  String samAccountName = (String) ad.lookupAttributesByDn(ad.getLdapPrincipal()).get("sAMAccountName").get();
	  String username = ad.getUpnSuffix() + "\\" + samAccountName;
	  myLogger.debug("extracted username from active directory object: " + username);
	
	  this.setUpdaterID(username);
	  // The update password is the same credential the ActiveDirectory object uses for its LDAP
	  // bind.
	  this.setUpdaterPassword(ad.getLdapCredential());
 	}

	public ActiveDirectory getAd() {
		return ad;
	}

	public void setAd(ActiveDirectory ad) {
		this.ad = ad;
	}
	
	
	
}
