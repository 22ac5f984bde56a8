package edu.nornedor.cit.idm.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issues short-lived security tokens and checks submitted tokens against the
 * list of active ones, dropping expired tokens along the way.
 */
public class NonceManager {
	private static Log log = LogFactory.getLog(NonceManager.class);
	private static int MAX_NONCES = 2000;
	private static SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * In minutes
	 */
	private int lifetimeMinutes = 30;
	private LinkedList<Nonce> activeNonces = new LinkedList<Nonce>();

	public NonceManager() {
	}

	/**
	 * Generates and returns a new token.  Stores it along with its expiration time so it can
	 * later be cycled out.
	 * 
	 */
	public String newToken() {
		// Expiry is absolute epoch milliseconds. With the default of 30 minutes, it is now + 60000
		// * 30 = now + 1,800,000 ms.
		Nonce n = new Nonce(generateTokenString(), (new Date()).getTime() + 60000 * lifetimeMinutes);
		activeNonces.add(n);
		return n.getToken();
	}

	public void attemptToUseToken(String candidate) throws NonceInvalidException {
		long now = (new Date()).getTime();
		boolean foundIt = false;
		// This is decided once on entry. The trimming below only runs when the list was already
		// over MAX_NONCES at the start of the call.
		boolean needToCleanUp = activeNonces.size() > MAX_NONCES;
		
		if (needToCleanUp) {
			log.warn("Number of nonces (" + activeNonces.size() + ") is over max (" + MAX_NONCES + "); cleaning some out. (This wasn't supposed to come up.)");
		}

		Iterator<Nonce> i = activeNonces.iterator();

		// clean up expired tokens while searching for a match
		while (i.hasNext()) {
			Nonce thisNonce = i.next();
			// Expired entries are dropped whether or not they match. An expired candidate is
			// therefore rejected.
			if (thisNonce.getExpires() < now) {
				// expired; clean it up
				i.remove();
				continue;
			}

			// The candidate must be non-null. A match stops the scan and leaves the token in the
			// list until it expires.
			if ( candidate.equals(thisNonce.getToken()) ) {
				foundIt = true;
				break;
			}
			
			// over the limit: drop older tokens until below 90% of the maximum
			if (needToCleanUp) {
				// New tokens are appended, so the oldest unexpired tokens that don't match are
				// dropped first.
				i.remove();
				
				// For example, 2000 * 0.90 = 1800.0, so trimming stops once the size is at most
				// 1800.
				needToCleanUp = activeNonces.size() > (MAX_NONCES * 0.90);
			}
		}

		// An empty list, or one holding only expired tokens, always ends here.
		if (!foundIt) {
			throw new NonceInvalidException("The security token was invalid, possibly as a result of session expiration. Please try again.");
		}
	}

	public static String generateTokenString() {
		String randomString = "dew832j" + (new Date()).getTime() + "22nd;932" + secureRandom.nextLong();

		String ans = "";

		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(randomString.getBytes());
			ans = new String(Hex.encodeHex(hash));
		} catch (NoSuchAlgorithmException ex) {
			log.warn("while generating nonce: " + ex);

			// no MD5 available; fall back to an unhashed token
			ans = "foo" + Integer.toString(randomString.hashCode()) + secureRandom.nextLong();
		}

		return ans;
	}

	public void setLifetimeMinutes(int m) { lifetimeMinutes = m; }
	public int getLifetimeMinutes() { return lifetimeMinutes; }

}
