/*
 * Wraps the admin web service's user endpoints. Each operation builds a fresh DuoAdminApiCall from
 * the stored ikey, skey, host and timeout, sends it, and reads the JSON reply with a streaming
 * Jackson parser. Lookups go from lookupDuoUsersInternal to extractUserList, which walks the token
 * stream and hands each user object to extractDuoUser. Create and delete only check the reply's
 * "stat" field through checkStatusAndMaybeThrow. Transport and parse failures are logged and
 * rethrown as WebServiceException. Credentials must be set, through the setters or setProperties,
 * before any request is made.
 */
package edu.nornedor.cit.idm.servers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import edu.nornedor.cit.idm.data.DuoUser;
import edu.nornedor.cit.idm.servers.DuoAdminApiCall.Method;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuoAdminApi {
	
	/**
	 * The first-level json node in the response to 2factor 
	 * auth API calls is "stat". It generally should 
	 * return "ok" if all is well.
	 */
	public static final String DUO_RESPONSE_KEY_STATUS = "stat";

	/**
	 * The second-level json node in the response to 2factor 
	 * auth API calls is "response". The value of this
	 * node is what we are actually looking to retrieve.
	 * It varies based on which API call was made.
	 */
	public static final String DUO_RESPONSE_KEY_RESPONSE = "response";

	/**
	 * The logger is keyed to the runtime class, so a subclass logs under its own name.
	 */
	protected final Log l = LogFactory.getLog(getClass());

	/**
	 * The credentials and host are copied into each new call by initializeCall. The empty defaults
	 * stay in force until set, and a later change affects only calls made after it.
	 */
	private String ikey = "";
	private String skey = "";
	private String host = "";
	/**
	 * Used as both the connect and the read timeout of each call; it is 60000 unless configured.
	 */
	private int timeoutMs = 60000;

	public DuoAdminApi() {}
	
	/**
	 * Same as the no-arg constructor followed by setProperties, so any BadConfigException from
	 * Config propagates out of construction.
	 */
	public DuoAdminApi(Properties p) throws BadConfigException {
		this();
		setProperties(p);
	}
	
	public String getIkey() {
		return ikey;
	}

	public void setIkey(String ikey) {
		this.ikey = ikey;
	}

	public String getSkey() {
		return skey;
	}

	public void setSkey(String skey) {
		this.skey = skey;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public int getTimeoutMs() {
		return timeoutMs;
	}
	
	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * The timeout key is optional and falls back to the current timeoutMs, so on a fresh object a
	 * missing key keeps 60000. The other three keys go through Config.getProperty.
	 */
	public void setProperties(Properties p) throws BadConfigException {
		Config c = new Config(p);
		this.setIkey(c.getProperty("idm.duo.admin.ikey"));
		this.setSkey(c.getProperty("idm.duo.admin.skey"));
		this.setHost(c.getProperty("idm.duo.admin.host"));
		this.setTimeoutMs(c.getOptionalIntegerPropertyWithDefault("idm.duo.admin.timeout", this.getTimeoutMs()));
	}
	
	/**
	 * Exactly one match is required. An empty list throws NotFoundException, and two or more throw
	 * MultipleRecordsException after the count is logged. Transport or parse errors arrive as
	 * WebServiceException from lookupDuoUsersInternal.
	 */
	public DuoUser lookupUser(String username) 
			throws NotFoundException, MultipleRecordsException, WebServiceException {
		List<DuoUser> list = lookupDuoUsersInternal(username);
		if (list.size() == 0) {
			throw new NotFoundException("Duo user not found: " + username);
		} else if (list.size() > 1) {
			l.error("Expected to find one Duo use with username " + username + ", but we found " + list.size() + ". That's weird!");
			throw new MultipleRecordsException("More than one Duo user found with username: " + username);
		}
		return list.get(0);
	}
	
	/**
	 * Passing null leaves out the username parameter, so the GET on "users" carries no filter.
	 */
	public List<DuoUser> lookupAllUsers()
			throws WebServiceException {
		return lookupDuoUsersInternal(null);
	}
	
	/**
	 * Sends any request and returns the body as one string. Because readLine strips line breaks, a
	 * body of "a\nb" comes back as "ab". params must be non-null, and exceptions here are not
	 * wrapped into WebServiceException.
	 */
	public String doCallAndReturnRawResultForDebuggingPurposes(Method method, 
			String path, Map<String, String> params) 
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		DuoAdminApiCall call = initializeCall(method, path);
		for (Map.Entry<String, String> param : params.entrySet()) {
			call.addParam(param.getKey(), param.getValue());
		}
		try {
			call.sendRequest();
			BufferedReader reader = call.getReader();
			StringBuilder buf = new StringBuilder("");
			String thisLine = null;
			while((thisLine = reader.readLine()) != null) {
				buf.append(thisLine);
			}
			return buf.toString();
		} finally {
			// Runs whether reading succeeds or throws, releasing the reader and the connection.
			call.close();
		}
	}
		
	/**
	 * Percent-encodes in UTF-8 and then adjusts URLEncoder's form-style output: '+' for a space
	 * becomes %20, a literal '*' becomes %2A, and %7E goes back to '~'. For example, "a b*~" first
	 * encodes to "a+b*%7E" and then to "a%20b%2A~".
	 */
	public static String pickyDuoUrlEncode(String raw) 
			throws UnsupportedEncodingException {
		final String encoding = "UTF-8";
		String encoded = URLEncoder.encode(raw, encoding);
		encoded = encoded.replace("+", "%20");
		encoded = encoded.replace("*", "%2A");
		encoded = encoded.replace("%7E", "~");
		return encoded;
	}

    /**
     * Returns true if the token this jsonparser is stopped at is the 
     * given nodeName */
    private static boolean currentTokenIs(JsonParser json, String nodeName) 
    		throws JsonParseException, IOException  {
    		// Calling equals on nodeName means a null current name, as on tokens with no field
    		// name, gives false instead of throwing.
    		return nodeName.equals(json.getCurrentName());
    }	

	/**
	 * Issues a GET on "users", adding a username filter only when one is given. Any exception from
	 * sending or parsing, including a WebServiceException from extractUserList, is logged and
	 * replaced by a new WebServiceException that keeps only the message text.
	 */
	private List<DuoUser> lookupDuoUsersInternal(String usernameOrNullToGetEverybody) 
			throws WebServiceException {
		DuoAdminApiCall call = initializeCall(Method.GET, "users");
		if (usernameOrNullToGetEverybody != null) {
			call.addParam("username", usernameOrNullToGetEverybody);
		}
		try {
			call.sendRequest();
			
			JsonParser json = call.getJsonParser();
			return extractUserList(json);
    		
    	} catch (Exception e) {
    		l.error("While looking up Duo user list: " + e, e);
    		throw new WebServiceException("Error while looking up Duo user list: " + e);
		} finally {
			// extractUserList has already read the whole stream by the time this runs, so closing
			// here cannot cut parsing short.
			call.close();
		}
	}
	
	/**
	 * The user is looked up before the try block, so NotFoundException and
	 * MultipleRecordsException from lookupUser propagate unwrapped. Only later failures are
	 * wrapped in WebServiceException.
	 */
	public void deleteUser(String username)
			throws NotFoundException, WebServiceException, MultipleRecordsException {
		// Stays null when the id check fails before initializeCall, which is why the finally block
		// tests it.
		DuoAdminApiCall call = null;  
		DuoUser deleteMe = lookupUser(username);
		try {
			String duoUserId = deleteMe.getDuoUserId();
			// An id of zero or one character stops the delete before any request is sent. This
			// exception is caught below and rewrapped, and a null id throws NullPointerException,
			// which is wrapped the same way.
			if (duoUserId.length() < 2) {
				l.error("While deleting user " + deleteMe + ", duo user id is missing or malformed? that's weird. Aborting...");
				throw new WebServiceException("Could not determine user's Duo UserID");
			}
			// The id is encoded as a path segment, so a reserved character becomes a percent
			// escape; for example, "a/b" becomes "a%2Fb".
			call = initializeCall(Method.DELETE, 
				"users/" + pickyDuoUrlEncode(duoUserId));

			call.sendRequest();
			
			JsonParser json = call.getJsonParser();
			// Only the status is checked; the rest of the reply body is ignored.
			checkStatusAndMaybeThrow(json);
    		
    	} catch (Exception e) {
    		l.error("While deleting Duo user (" + deleteMe + "): " + e, e);
    		throw new WebServiceException("Error while deleting Duo user: " + e);
		} finally {
			if (call != null) {
				call.close();
			}
		}
	}

	/**
	 * For a POST the username travels in the form-encoded body rather than the URL, and success is
	 * judged only by the reply's status.
	 */
	public void createUser(String username)
			throws WebServiceException {
		DuoAdminApiCall call = initializeCall(Method.POST, "users");
		call.addParam("username", username);
		try {
			call.sendRequest();
			
			JsonParser json = call.getJsonParser();
			checkStatusAndMaybeThrow(json);
    		
    	} catch (Exception e) {
    		l.error("While creating Duo user (" + username + "): " + e, e);
    		throw new WebServiceException("Error while creating Duo user: " + e);
		} finally {
			call.close();
		}
	}

    /**
     * Scans the whole token stream instead of assuming a fixed layout. A "stat" field is checked
     * wherever it appears, and a non-ok value throws at once. The value after "response" must open
     * an array, and each object element in it becomes a DuoUser. Missing pieces are reported in a
     * fixed order: status, then response, then array, then array end. An empty array gives an
     * empty list.
     */
    public List<DuoUser> extractUserList(JsonParser json)
    		throws WebServiceException, JsonParseException, NumberFormatException, IOException {
    	List<DuoUser> list = new ArrayList<DuoUser>();
    	boolean gotStatus = false;
    	boolean gotResponse = false;
    	boolean gotArray = false;
    	boolean gotEndOfArray = false;
    	
    	// Go through all the tokens looking for "stat" and "response" json nodes.
    	while (json.nextToken() != null) {
    		if (currentTokenIs(json, DuoAdminApi.DUO_RESPONSE_KEY_STATUS)) {
    			gotStatus = true;
    			readStatusAndMaybeThrow(json);
    		} else if (currentTokenIs(json, DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE)) {
    			gotResponse = true;
    			// Next token should be START_ARRAY. If not, no go.
    			if (JsonToken.START_ARRAY.equals(json.nextToken())) {
    				gotArray = true;
    				// We don't know how many tokens it will take to describe the 
    				// array so just loop till we hit END_ARRAY or the 
    				// parser runs out of tokens.
    				JsonToken outerToken = null;
    				// extractDuoUser returns with the parser on the element's END_OBJECT, so the
    				// next token here is the following element or END_ARRAY. Elements that are not
    				// objects, such as strings or numbers, are skipped without error.
    				while (!gotEndOfArray  &&  (outerToken = json.nextToken()) != null) {
    					if (JsonToken.END_ARRAY.equals(outerToken)) {
    						gotEndOfArray = true;
    					} else if (JsonToken.START_OBJECT.equals(outerToken)) {
    						// start parsing dudes!
    						list.add(extractDuoUser(json));
    					}
     				}
    			}
    		}
    	}
    	
    	if (!gotStatus) {
    		l.error("Failed to extract Duo user list; response from Duo did not have a \"" + DuoAdminApi.DUO_RESPONSE_KEY_STATUS + "\" element.");
    		throw new WebServiceException("Response from Duo did not have a \"" + 
    				DuoAdminApi.DUO_RESPONSE_KEY_STATUS + "\" element.");
    	}
    	if (!gotResponse) {
    		l.error("Failed to extract Duo user list; response from Duo did not have a \"" + DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element.");
    		throw new WebServiceException("Response from Duo did not have a \"" + 
    				DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element.");
    	}
    	if (!gotArray) {
    		l.error("Failed to extract Duo user list; \"" + DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element from Duo did not contain an array.");
    		throw new WebServiceException("\"" + 
    				DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element from Duo did not contain an array.");
    	}
    	// Reached when the stream ends inside the array, as with a truncated reply.
    	if (!gotEndOfArray) {
    		l.error("Failed to extract Duo user list; array in \"" + DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element from Duo did not contain an end.");
    		throw new WebServiceException("Array in \"" + 
    				DuoAdminApi.DUO_RESPONSE_KEY_RESPONSE + "\" element from Duo did not contain an end.");
    	}
    	
    	return list;
    }
    
    /**
     * Reads the entire stream and validates each "stat" field it finds. A reply with no such field
     * throws.
     */
    public void checkStatusAndMaybeThrow(JsonParser json)
    		throws JsonParseException, IOException, WebServiceException {
    	boolean gotStatus = false;
    	// Go through all the tokens looking for the "stat" json node.
    	while (json.nextToken() != null) {
    		if (currentTokenIs(json, DuoAdminApi.DUO_RESPONSE_KEY_STATUS)) {
    			gotStatus = true;
    			readStatusAndMaybeThrow(json);
    		}
    	}
    	if (!gotStatus) {
    		l.error("Failed to extract status; response from Duo did not have a \"" + DuoAdminApi.DUO_RESPONSE_KEY_STATUS + "\" element.");
    		throw new WebServiceException("Response from Duo did not have a \"" + 
    				DuoAdminApi.DUO_RESPONSE_KEY_STATUS + "\" element.");
    	}
    }
    
    /**
     * Requires the parser on a user's START_OBJECT and leaves it on the matching END_OBJECT.
     * Nested objects are tracked by depth: in {"user_id":"U1","x":{"a":1}} the inner START_OBJECT
     * raises the count to 1 and its END_OBJECT lowers it to 0, so only the outer END_OBJECT
     * finishes. Arrays are not counted, and fields that are not recognized are passed over token
     * by token.
     */
    private DuoUser extractDuoUser(JsonParser json)
    		throws JsonParseException, NumberFormatException, IOException, WebServiceException {
    	if (!JsonToken.START_OBJECT.equals(json.getCurrentToken())) {
    		l.error("Programming error. extractDuoUser() should not have been called on a json that is not sitting on a START_OBJECT token.");
    		throw new WebServiceException("Internal error.");
    	}
    	DuoUser thisUser = new DuoUser();
    	boolean objectDone = false;
    	JsonToken thisToken = null;
    	
    	// There's a json object we don't care about embedded in these objects. 
    	// Keep track of how many objects we're inside of so we can stop when 
    	// it's appropriate.
    	int nestedObjectsWeDontCareAboutCount = 0;
    	while (!objectDone && (thisToken = json.nextToken()) != null) {
    		if (JsonToken.START_OBJECT.equals(thisToken)) {
    			nestedObjectsWeDontCareAboutCount++;
    		} else if (JsonToken.END_OBJECT.equals(thisToken)) {
    			if (nestedObjectsWeDontCareAboutCount > 0) {
    				nestedObjectsWeDontCareAboutCount--;
    			} else {
    				objectDone = true;
    			}
    		} else if (JsonToken.FIELD_NAME.equals(thisToken)) {
    			String fieldName = json.getCurrentName();
    			// Each recognized field moves one token forward to its value. getText returns
    			// string values as they are, and the literal text, such as "null", for other
    			// scalars.
    			if ("username".equals(fieldName)) {
    				json.nextToken(); // Move into value
    				thisUser.setUsername(json.getText());
    			} else if ("status".equals(fieldName)) {
    				json.nextToken(); // Move into value
    				thisUser.setStatus(json.getText());
    			} else if ("user_id".equals(fieldName)) {
    				json.nextToken(); // Move into value
    				thisUser.setDuoUserId(json.getText());
    			} else if ("last_login".equals(fieldName)) {
    				json.nextToken(); // Move into value
    				String lastLoginTimestampAsString = json.getText();
    				Date d = null;
    				// Duo gives the last login as seconds since the epoch
    				if (lastLoginTimestampAsString.matches("^[0-9]+$")) {
    					// Only plain digit strings are converted; for example, "1500000000"
    					// becomes Date(1500000000000L), and the long 1000L keeps the product from
    					// overflowing. Text such as "null" leaves the date null, while digits
    					// above 2147483647 make parseInt throw NumberFormatException.
    					d = new Date(1000L * Integer.parseInt(lastLoginTimestampAsString));
    				}
    				thisUser.setLastLogin(d);
    			}
    		}
    	}
    	
    	// objectDone is false only when the stream ran out before the user's closing brace.
    	if (objectDone) {
    		return thisUser;
    	} else {
    		l.error("While parsing Duo User (" + thisUser+ ") from a list, expected to find "
    				+ JsonToken.END_OBJECT + " but we never found it. bad json? or programming bug?");
    		throw new WebServiceException("Error parsing Duo users list.");
    	}
	}
	
	/**
	 * Pings duo to determine that our connectivity is available. 
	 * Throws an exception if we can't reach Duo or some other error occurs. Otherwise, returns 
	 * the time it took to complete the ping request in ms.
	 */
	public int ping() 
            throws Exception {

            Stopwatch timer = new Stopwatch();
            timer.tic();
            try {
		// A lookup that finds no such user still shows the round trip worked, so NotFoundException
		// is ignored. MultipleRecordsException and WebServiceException still propagate.
		lookupUser("pingcheckuser");
    	    } catch (NotFoundException e) {
        	// Who cares?    
            }
    	    return timer.toc();
	}

    /**
     * Expects the parser to be on the "stat" field name. It reads the next token as the value and
     * accepts "ok" in any case, so "OK" passes and "FAIL" throws. Parser errors, and the
     * internal-error exception thrown inside the try, are caught and rethrown as a new
     * WebServiceException.
     */
    public void readStatusAndMaybeThrow(JsonParser json) throws WebServiceException {
	String status = null;
	try {
		if (!currentTokenIs(json, DuoAdminApi.DUO_RESPONSE_KEY_STATUS)) {
			l.error("Programming error. readStatusAndMaybeThrow() should not have been called on a json that is not sitting on the status node.");
			throw new WebServiceException("Internal error.");
		}
		json.nextToken(); // Move into value
		status = json.getText();
	} catch (Exception e) {
		l.error("Error while attempting Duo web service call: " + e, e);	
		throw new WebServiceException("Error while attempting Duo web service call: " + e);	
	}
	if (!"ok".equalsIgnoreCase(status)) {
		l.error("Duo web service call returned non-OK status: " + status);	
		throw new WebServiceException("Duo web service call returned non-OK status: " + status);	
	}
    }
	
	
	/**
	 * Each call is built from the settings current at this moment and serves a single request.
	 */
	private DuoAdminApiCall initializeCall(Method method, String path) {
		return new DuoAdminApiCall(this.ikey, this.skey, this.host, method, path, this.timeoutMs);
		
	}
}
