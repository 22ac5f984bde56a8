/*
 * One row linking a NetID to an affiliation name with a primary flag. The static helpers reduce a
 * list of such rows for a single NetID to its distinct affiliation names or to its primary one.
 * Both throw when the list mixes NetIDs.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.List;

public class AffiliationRecord implements Comparable<AffiliationRecord>
{

	private String netID = "";
	private String affiliation = "";
	private boolean primary = false;
	
	
	public int compareTo(AffiliationRecord other) {
		// The sort key is Common.padString(netID, 10) followed by the affiliation, compared as
		// plain strings, so this ordering is case-sensitive while the list helpers match NetIDs
		// ignoring case.
		String thisComp = new StringBuilder(String.valueOf(Common.padString(getNetID(), 10))).append(getAffiliation()).toString();
		String otherComp = new StringBuilder(String.valueOf(Common.padString(other.getNetID(), 10))).append(other.getAffiliation()).toString();
		return thisComp.compareTo(otherComp);
	}

	/** GETTERS */
	public String getNetID() {
		return netID;
	}
	public String getAffiliation() {
		return affiliation;
	}
	/**
	 * Autoboxed from the primitive field, so the result is never null.
	 */
	public Boolean isPrimary() {
		return primary;
	}
	
	
	/** SETTERS */
	public void setNetID( String netID) {
		this.netID = netID ;
	}
	public void setAffiliation( String aff) {
		this.affiliation = aff ;
	}
	public void setPrimary( boolean primary) {
		this.primary = primary;
	}
	/**
	 * Only "Y" or "y" gives true; null, "N" and any other text give false.
	 */
	public void setPrimary( String primary) {
		
			if ( primary != null &&  primary.equalsIgnoreCase("Y"))
				this.primary = true;
			else
				this.primary = false;
	}
	
	/// Utilities
	
	public  String toString()
	{

		return new StringBuilder("NetID: ").append(getNetID()).append(" Affiliation: ").append(getAffiliation()).append(" isPrimary:").append(primary?"Y":"N").toString();
		
	}
	

		public static ArrayList<String> getAffiliationList(List<AffiliationRecord> userAffiliations) throws Exception
		{
			ArrayList<String> affiliationList = new ArrayList<String>();
			
			// An empty list yields an empty result. The first row's NetID is the reference and is
			// matched ignoring case, so "ab1" and "AB1" pass together. Repeated affiliations are
			// kept once, in first-seen order.
			if ( userAffiliations.size() > 0) 
			{
				String userNetID = userAffiliations.get(0).getNetID();
				for (AffiliationRecord a : userAffiliations)
				{
					if (!a.getNetID().equalsIgnoreCase(userNetID))
					{
						String msg = "List of Entitlements is not for the same NetID";
						throw new Exception(msg);
					}
					if ( !affiliationList.contains(a.getAffiliation()))
						affiliationList.add(a.getAffiliation());
				}
			}	
			return affiliationList;
		}
		public static String getPrimaryAffiliation(List<AffiliationRecord> userAffiliations) throws Exception
		{
			String primaryAffiliation = "";
			
			if ( userAffiliations.size() > 0) 
			{
				// Returns the affiliation of the first row flagged primary, or "" when none is
				// flagged or the list is empty. Because the loop breaks once one is found, rows
				// after it are never checked for a mismatched NetID.
				String userNetID = userAffiliations.get(0).getNetID();
				for (AffiliationRecord a : userAffiliations)
				{
					// stop as soon as the primary affiliation has been found
					if ( primaryAffiliation.length() != 0)
						break;
					if (!a.getNetID().equalsIgnoreCase(userNetID))
					{
						String msg = "List of Entitlements is not for the same NetID";
						throw new Exception(msg);
					}
					if ( a.isPrimary() )
						primaryAffiliation = a.getAffiliation();
				}
			}
			return primaryAffiliation;
		}


}
