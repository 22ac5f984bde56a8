package edu.nornedor.cit.idm.data;

/**
 * A Shibboleth identity provider (vendor) through which students activate their NetID: its id
 * (e.g. "COLLEGENET"), its SAML entity ID, and the path of its activation page, which is appended
 * to the NetID activation base URL.
 */
public class ShibNetidActivationIdentityProvider {

	private String id = "";
	private String entityID = "";
	private String activationURL = "";

	public ShibNetidActivationIdentityProvider() {
	}

	public ShibNetidActivationIdentityProvider(String id, String entityID, String activationURL) {
		this.id = id;
		this.entityID = entityID;
		this.activationURL = activationURL;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEntityID() {
		return entityID;
	}
	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}
	public String getActivationURL() {
		return activationURL;
	}
	public void setActivationURL(String activationURL) {
		this.activationURL = activationURL;
	}

	public String toString() {
		return id + " (" + entityID + ", " + activationURL + ")";
	}
}
