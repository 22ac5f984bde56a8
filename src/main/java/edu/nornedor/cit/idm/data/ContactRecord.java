/*
 * Holds one mail contact entry: a numeric contact key and parent key, the target address, a
 * hide-from-address-lists flag string, a list name, directory naming fields and the owning netID.
 * String setters pass values through Common.noNulls, while the two long fields are stored as given
 * and default to 0. toString renders a compact pipe-separated summary.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

public class ContactRecord {
	
	private long contactKey=0;
	private String targetAddress = "";
	private String hideFromAddressLists = "";
	private String list = "";
	private long parent = 0;
	private String cn = "";
	private String displayName = "";
	private String description = "";
	private String manager = "";
	private String notes = "";
	private String netID = "";

	public ContactRecord() {
		
	}
	
	public long getContactKey() {
		return contactKey;
	}

	public String getTargetAddress() {
		return targetAddress;
	}

	public String getHideFromAddressLists() {
		return hideFromAddressLists;
	}

	public String getList() {
		return list;
	}

	public long getParent() {
		return parent;
	}

	public String getCn() {
		return cn;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getManager() {
		return manager;
	}

	public String getNotes() {
		return notes;
	}

	public String getNetID() {
		return netID;
	}

	public void setContactKey(long contactKey) {
		this.contactKey = contactKey;
	}

	public void setTargetAddress(String targetAddress) {
		this.targetAddress = Common.noNulls(targetAddress);
	}

	public void setHideFromAddressLists(String hideFromAddressLists) {
		this.hideFromAddressLists = Common.noNulls(hideFromAddressLists);
	}

	public void setList(String list) {
		this.list = Common.noNulls(list);
	}

	public void setParent(long parent) {
		this.parent = parent;
	}

	public void setCn(String cn) {
		this.cn = Common.noNulls(cn);
	}

	public void setDisplayName(String displayName) {
		this.displayName = Common.noNulls(displayName);
	}

	public void setDescription(String description) {
		this.description = Common.noNulls(description);
	}

	public void setManager(String manager) {
		this.manager = Common.noNulls(manager);
	}

	public void setNotes(String notes) {
		this.notes = Common.noNulls(notes);
	}

	public void setNetID(String netID) {
		this.netID = Common.noNulls(netID);
	}

	/**
	 * Writes six fields in the order contactKey, targetAddress, hideFromAddressLists, netID, list,
	 * parent, so netID comes before list; cn, displayName, description, manager and notes are
	 * omitted. With key 5 and everything else at its default, the result is "5|||||0".
	 */
	public String toString() {

		// 100 is only the starting capacity; longer text makes the buffer grow.
		StringBuffer sb = new StringBuffer(100);
		sb.append(this.getContactKey());
		sb.append("|");

		sb.append(this.getTargetAddress());
		sb.append("|");

		sb.append(this.getHideFromAddressLists());
		sb.append("|");

		sb.append(this.getNetID());
		sb.append("|");

		sb.append(this.getList());
		sb.append("|");

		sb.append(this.getParent());
		return sb.toString();
	}
}
