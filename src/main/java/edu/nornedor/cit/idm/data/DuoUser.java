package edu.nornedor.cit.idm.data;

import java.util.Date;

/**
 * A user as the Duo Admin API lists it. The status is Duo's: "active", "disabled", "locked out"...
 * lastLogin is null when the user never logged in.
 */
public class DuoUser {

	private String username = "";
	private String status = "";
	private String duoUserId = "";
	private Date lastLogin = null;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDuoUserId() {
		return duoUserId;
	}
	public void setDuoUserId(String duoUserId) {
		this.duoUserId = duoUserId;
	}
	public Date getLastLogin() {
		return lastLogin;
	}
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public boolean isDisabled() {
		return "disabled".equals(status);
	}
	public boolean isLockedOut() {
		return "locked out".equals(status);
	}

	public String toString() {
		return username + ":" + status + ":" + duoUserId + ":" + lastLogin;
	}
}
