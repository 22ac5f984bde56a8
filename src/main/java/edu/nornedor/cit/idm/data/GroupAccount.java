/*
 * Holds one group account's seven text fields for transfer between the database layer and the
 * directory code. Setters store values as given, so null can be set over the "" defaults, and
 * toString joins all seven fields, the state included, into one labeled line for logs.
 */
package edu.nornedor.cit.idm.data;

/**
 * A group (shared) account request: an email special mailbox kept in the directory under
 * ou=cuEmailSpecialMailboxes. Fields start as "" and the state as "A" (active).
 */
public class GroupAccount {

	private String name = "";
	private String displayName = "";
	private String sponsor = "";
	private String description = "";
	private String primaryAddress = "";
	private String specialMailbox = "";
	/**
	 * IdMgtDB.getGroupAccounts also turns a null state column into "A", so a row read from
	 * ga_master and a new object agree on this default.
	 */
	private String state = "A";

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getSponsor() {
		return sponsor;
	}
	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPrimaryAddress() {
		return primaryAddress;
	}
	public void setPrimaryAddress(String primaryAddress) {
		this.primaryAddress = primaryAddress;
	}
	public String getSpecialMailbox() {
		return specialMailbox;
	}
	public void setSpecialMailbox(String specialMailbox) {
		this.specialMailbox = specialMailbox;
	}
	/**
	 * State has no getter; toString is the only way it leaves the object.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		return "name: " + name + " displayName: " + displayName + " sponsor: " + sponsor + " description: " + description
				+ " primaryAddress: " + primaryAddress + " specialMailbox: " + specialMailbox + " state: " + state;
	}
}
