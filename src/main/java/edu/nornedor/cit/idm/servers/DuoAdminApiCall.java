/*
 * Carries out one signed HTTPS request to the admin API. Parameters must be added with addParam
 * before sendRequest, because the sorted, encoded parameter string goes both into the URL or body
 * and into the HMAC-SHA1 signature in the Authorization header. The timestamp is fixed at
 * construction so the Date header matches the signed text. After sending, the reply is read
 * through getReader or getJsonParser, and close releases the parser, reader and connection.
 */
package edu.nornedor.cit.idm.servers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuoAdminApiCall {
	/**
	 * The constant's name is used as the HTTP method and is also placed in the signed text.
	 */
	public enum Method { GET, DELETE, POST }
	protected final Log l = LogFactory.getLog(getClass());

	private static final String API_NAME = "admin";
	private static final String API_VERSION = "v1";

	private String ikey = "";
	private String skey = "";
	private String host = "";
	private Date date;
	private SimpleDateFormat dateFormatter;
	private String formattedDateString;

	private int timeoutMs = 60000;
	private Method method = null;
	private String path = "";
	/**
	 * Kept sorted by key, so the query string, the POST body and the signed text list parameters
	 * in the same order whatever the insertion order.
	 */
	private Map<String, String> params = new TreeMap<String, String>();
	/**
	 * These three are set by sendRequest and getJsonParser and set back to null by close.
	 */
	private HttpURLConnection conn = null;
	private BufferedReader reader = null;
	private JsonParser jsonParser = null;
	

	/**
	 * Formats the current time in GMT with US English names as day, date, month, year, time and
	 * numeric offset. The host is lowercased so the Host header, URL and signature all use one
	 * spelling.
	 */
	public DuoAdminApiCall(String ikey, String skey, String host, Method method, String path) {
		this.date = new Date();
		this.dateFormatter = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.formattedDateString = dateFormatter.format(date);
		this.ikey = ikey;
		this.skey = skey;
		this.host = host.toLowerCase();
		this.path = path;
		this.method = method;
	}
	
	public DuoAdminApiCall(String ikey, String skey, String host, Method method, String path, int timeoutMs) {
		this(ikey, skey, host, method, path); 
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Can be called more than once or before sendRequest. Each resource is closed only if present
	 * and then set to null, and errors on close are logged as warnings instead of thrown.
	 */
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				l.warn("While closing BufferedReader: " + e);
			}
			reader = null;
		}
		if (jsonParser != null) {
			try {
				jsonParser.close();
			} catch (IOException e) {
				l.warn("While closing JsonParser: " + e);
			}
			jsonParser = null;
		}
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}
	
	public void addParam(String key, String value) {
		// Keys are normalized, so " Username " and "username" are the same entry and the later
		// value replaces the earlier one.
		params.put(key.toLowerCase().trim(), value);
	}
	
	/**
	 * Joins encoded key=value pairs with '&' in key order; for example, {b:"x y", a:"1"} gives
	 * "a=1&b=x%20y". With no params it returns an empty string.
	 */
	public String getUrlEncodedParamString() throws UnsupportedEncodingException {
		boolean first = true;
		StringBuilder buf = new StringBuilder("");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!first) {
			  buf.append('&');
			}
			buf.append(DuoAdminApi.pickyDuoUrlEncode(param.getKey()));
			buf.append('=');
			buf.append(DuoAdminApi.pickyDuoUrlEncode(param.getValue()));
			first = false;
		}
		return buf.toString();
	}

	public String getPathPart() {
		// For path "users" this gives "/admin/v1/users".
		return "/" + API_NAME + "/" + API_VERSION + "/" + this.path;
	}
	
	public String getFullUrl() throws UnsupportedEncodingException {
		String url = "https://" + host + getPathPart(); 
		// GET and DELETE carry their params in the query string. POST leaves them out here because
		// sendRequest writes them as the body.
		if ((Method.GET.equals(this.method) || Method.DELETE.equals(this.method))
				&& params.size() > 0) {
			url += "?" + getUrlEncodedParamString();
		}
		return url;
	}

		
	public void signAndAddAuthHeader(HttpURLConnection conn)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		// The credentials are ikey and the hex signature joined by a colon, Base64-encoded.
		conn.addRequestProperty("Authorization", "Basic " + getBasicAuthToken());
	}
	
	public String getBasicAuthToken()
			throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// The signed text has five newline-separated lines: date, method, lowercased host, path
		// and encoded params. The params line is empty when there are none and is present for POST
		// as well.
		String computeHashOfMe = formattedDateString + "\n" 
				+ this.method.name() + "\n" 
				+ this.host + "\n" 
				+ getPathPart() + "\n" 
				+ getUrlEncodedParamString();
		String ikeyColonHash = ikey + ":"+ computeHmacSignatureStringOf(computeHashOfMe);
		// Passing false turns off chunking, so the token has no line breaks inside it.
		byte[] base64 = Base64.encodeBase64(ikeyColonHash.getBytes(), false);
		return new String(base64, "UTF-8");
	}
	
	public String computeHmacSignatureStringOf(String msg) 
			throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] keyBytes = this.skey.getBytes(); 
		byte[] msgBytes = msg.getBytes();
		Mac hmacSha1 = null;
		try {
			// If the provider does not know this name, the catch below tries a second name for the
			// same algorithm.
			hmacSha1 = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException nsae) {
			// fall back to the alternate algorithm name
			hmacSha1 = Mac.getInstance("HMAC-SHA-1"); 
		}
		// Create a new secret key
		SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");

		// ...let the provider form a HMAC SHA1 message authentication code 
		// algorithm from this secret key
		// and apply it to the binary data object
		hmacSha1.init(macKey);
		byte[] sigBytes = hmacSha1.doFinal(msgBytes);
		// The 20 signature bytes become 40 lowercase hex characters.
		return bytesToAsciiHexString(sigBytes);
	}

	
	/**
	 * Each byte becomes two lowercase hex digits, with a negative byte read as unsigned; for
	 * example, {10, -1} gives "0aff".
	 */
	public static String bytesToAsciiHexString(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		for (byte b : bytes) {
			buf.append(String.format("%02x", b));
		}
		return buf.toString();
	}

	public void sendRequest() 
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		URL url = new URL(getFullUrl());
		
		conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod(this.method.name());
		// The same value bounds both connecting and reading.
		conn.setReadTimeout(this.timeoutMs);
		conn.setConnectTimeout(this.timeoutMs);
		conn.setUseCaches(false);
		
		// Duo specifics
		conn.addRequestProperty("Host", this.host);
		conn.addRequestProperty("Date", formattedDateString);
		// Signing happens before any POST body is written and uses the same param string that the
		// body will carry.
		signAndAddAuthHeader(conn);
		
		// But if it's a POST, we need to write out parameters and whatnot
		if (Method.POST.equals(this.method)) {
			String postParamString = getUrlEncodedParamString();
			conn.setDoOutput(true);
			
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the byte count of the encoded string, which is all ASCII after
			// percent-encoding, so it matches what writeBytes sends.
			conn.setRequestProperty("Content-Length", Integer.toString(postParamString.getBytes().length)); 
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postParamString);
			wr.flush();
			wr.close();		
		}
		
		// getInputStream throws IOException for error statuses of 400 and above, so a rejected
		// request fails here. Otherwise the body becomes available to getReader and getJsonParser.
		reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));  
		
    }
	
	
    /**
     * Created lazily from the reader, so sendRequest must come first. Later calls return the same
     * parser, keeping its position in the stream.
     */
    public JsonParser getJsonParser() throws JsonParseException, IOException {
    	if (jsonParser == null) {
    		jsonParser = new JsonFactory().createParser(reader); 
    	}
    	return jsonParser;
    }
    
    public BufferedReader getReader() {
    	return reader;
    }
    
    /**
     * Replaces the timestamp used in the Date header and the signature, so tests get a fixed
     * signature. The string must match the formatter's pattern; otherwise ParseException is thrown
     * after formattedDateString has already been changed.
     */
    public void setDateForTestingOnly(String s) throws ParseException {
    	this.formattedDateString = s;
    	this.date = dateFormatter.parse(s);
    }

    
}
