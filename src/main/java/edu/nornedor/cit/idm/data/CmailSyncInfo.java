package edu.nornedor.cit.idm.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Snapshot of a mail account's name, privacy flag and aliases, used to detect
 * whether the mail service is out of sync with the upstream record.
 */
public class CmailSyncInfo {
	
	private String netid = ""; 
	private String familyName = "";  // last name
	private String givenName = ""; // first name
	/**
	 * Getter and setter share this list object with the caller, so changes on either side show up
	 * here.
	 */
	private List<String> aliasesLeftOfAtSign = new ArrayList<>();
	private boolean ferpaFlag = false;  // true for privacy flag, false for no privacy desired.
	
	private static final Log l = LogFactory.getLog( CmailSyncInfo.class );
	
	public CmailSyncInfo() {
		
	}

	public String getNetid() {
		return netid;
	}

	/**
	 * Setters store values as given. A null name makes the equals checks in the sync test throw.
	 */
	public void setNetid(String netid) {
		this.netid = netid;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public List<String> getAliasesLeftOfAtSign() {
		return aliasesLeftOfAtSign;
	}
	
	public void addAliasLeftOfAtSign(String alias) {
		aliasesLeftOfAtSign.add(alias);
	}

	public void setAliasesLeftOfAtSign(List<String> aliasesLeftOfAtSign) {
		this.aliasesLeftOfAtSign = aliasesLeftOfAtSign;
	}
	
	public boolean isFerpaFlag() {
		return ferpaFlag;
	}

	public void setFerpaFlag(boolean ferpaFlag) {
		this.ferpaFlag = ferpaFlag;
	}


	
	/**
	 * @param upstreamRecord The upstream record that might need to be updated in the downstream service
	 * @param cmailRecord The mail account record that might be out of sync with the upstream record
	 * @return true if a cmail change needs to be made to match the upstream record
	 */
	public static boolean cmailIsOutOfSyncWithWithUpstream(CmailSyncInfo upstreamRecord, CmailSyncInfo cmailRecord) {
		boolean outOfSync=false;
		
		// check privacy flags first
		if( upstreamRecord.isFerpaFlag() != cmailRecord.isFerpaFlag() ) {
			outOfSync = true;
			l.debug( upstreamRecord.netid+" cmail ferpa out of sync: "+cmailRecord+" -> "+upstreamRecord );
		}
		
		// check name vars
		if( ! upstreamRecord.givenName.equals(cmailRecord.givenName) || ! upstreamRecord.familyName.equals(cmailRecord.familyName) ) {
			outOfSync = true;
			l.debug( upstreamRecord.netid+" cmail name out of sync: "+cmailRecord+" -> "+upstreamRecord );
		}
		
		// check each upstream alias for membership in cmail list
		for( String upstreamAlias: upstreamRecord.getAliasesLeftOfAtSign()) {
			if( ! cmailRecord.getAliasesLeftOfAtSign().contains(upstreamAlias)){
				outOfSync = true;
				l.debug( upstreamRecord.netid+" cmail alias/coea out of sync: "+cmailRecord+" -> "+upstreamRecord );
				// A single missing alias is enough, so the rest are not scanned.
				break;
			}
		}
		return outOfSync;
	}

	public String toString() {
		return "CmailSyncInfo:"+netid+":"+givenName+":"+familyName+":ferpa-"+ferpaFlag+":"+aliasesLeftOfAtSign;
	}


}
