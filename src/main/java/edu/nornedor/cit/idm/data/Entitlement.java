package edu.nornedor.cit.idm.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of an entitlement table (entitlements, entitlements opt-in, mail delivery): a netID, an
 * entitlement name and the date it was added.
 */
public class Entitlement {

	private String netID = "";
	private String entitlement = "";
	private Date addDate = null;

	/** GETTERS */
	public String getNetID() {
		return netID;
	}
	public String getEntitlement() {
		return entitlement;
	}
	public Date getAddDate() {
		return addDate;
	}

	/** SETTERS */
	public void setNetID(String netID) {
		this.netID = netID;
	}
	public void setEntitlement(String entitlement) {
		this.entitlement = entitlement;
	}
	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	/**
	 * True for the entitlements that decide where a person's email goes: "cmail", "exchange" and
	 * "mailforwarding" (Common.ENTITLEMENT_*). All others, e.g. "box" or "lync", are not.
	 */
	public boolean isEmailRelated() {
		return "cmail".equals(entitlement) || "exchange".equals(entitlement)
				|| "mailforwarding".equals(entitlement);
	}

	public String toString() {
		return new StringBuilder("NetID: ").append(getNetID()).append(" Entitlement: ").append(getEntitlement()).toString();
	}

	/**
	 * The entitlement names of the records, duplicates dropped, first-seen order kept. All records
	 * must carry the first record's netID, compared case-insensitively, or an exception is thrown.
	 * An empty list gives an empty list.
	 */
	public static ArrayList<String> getEntitlementList(List<? extends Entitlement> userEntitlements) throws Exception {
		ArrayList<String> entitlementList = new ArrayList<String>();

		if (userEntitlements.size() > 0) {
			String userNetID = userEntitlements.get(0).getNetID();
			for (Entitlement e : userEntitlements) {
				if (!e.getNetID().equalsIgnoreCase(userNetID)) {
					throw new Exception("List of Entitlements is not for the same NetID");
				}
				if (!entitlementList.contains(e.getEntitlement()))
					entitlementList.add(e.getEntitlement());
			}
		}
		return entitlementList;
	}
}
