/*
 * Holds a token string with a long expiry value, both settable after construction; nothing here
 * checks the expiry.
 */
package edu.nornedor.cit.idm.util;

class Nonce {

	private String token;
	private long expires;
	
	public Nonce(String tok, long exp) {
		this.token = tok;
		this.expires = exp;
	}
	
	public void setToken(String tok) {
		this.token = tok;
	}
	
	public String getToken() {
		return this.token;
	}
	
	public void setExpires(long exp) {
		this.expires = exp;
	}
	
	public long getExpires() {
		return this.expires;
	}
	
}
