package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;

/**
 * Convenience methods for handling reference groups in Active Directory.
 *
 */
public class RefGroupUtils {
	
    protected static Logger logger = Logger.getLogger(RefGroupUtils.class);
	protected static String programName = "RefGroupUtils:";
	/**
	 * This base is relative. It is passed as-is to createEntryGroup.
	 */
	public static String refGroupBase = "OU=ReferenceGroups,OU=CUniv";
    // Static Utility methods
		
	/**
	 * findNetids  Takes a multivalued map of information and returns a HashSet of netids
	 */

public static Set findNetids(MultiValueMap feed) {
	
    String netid = new String();
	Set netidSet = new HashSet();
			
	Iterator it = feed.keySet().iterator();
		
	while (it.hasNext()) {
		netid=it.next().toString();
    	// Only these two spellings are skipped, so "disable..." is kept. The check runs before
    	// trimming, so " Disable" is also kept.
    	if((netid.startsWith("Disable")) ||  (netid.startsWith("DISABLE"))) continue;
    	netidSet.add(netid.trim());
	} //end while
	return netidSet;
}

/**
 * getADRefGroups  retrieves the list of refgroups one is in..    still needs error checkin
 */

public static ArrayList<String> getADRefGroups(ActiveDirectory ad,String netid, int[] errCnt) {

   	String method = programName + "getADRefGroups: ";
	ArrayList<String> adgroups = new ArrayList<String>();
	ArrayList<String> adrefgroups = new ArrayList<String>();
    logger.debug(method + " adurl is " + ad.getUrl());
   	
	// When the account is not found, the result is an empty list. Other failures are logged,
	// counted in errCnt[0], and also give an empty list.
	try {
		adgroups = ad.listGroupsByNetId(netid);
	} catch (ActiveDirectoryAccountNotFoundException e){
	} catch (Exception e) {
			logger.error(method + "Failed to lookup ref group record in Active Directory for " + netid, e);
			errCnt[0]++;
	} 

	Iterator<String> adgrpit = adgroups.iterator();
	while (adgrpit.hasNext()) {		
		String group = adgrpit.next().toString();
		// Only names starting with "rg." count as reference groups.
		if (group.startsWith("rg.")) {
			adrefgroups.add(group);
		}
	}
	logger.debug(method + "Found these ref groups in AD for " + netid + ":" + adrefgroups.toString());
	return adrefgroups;
}

/* getFeedADDiffs
 * this function compares the list of reference groups from Active Directory to the list of 
 * reference groups based on the data in a person's feed and logs the differences.
 */
	 
public static int getFeedADDiffs(String netid, ArrayList<String> feedgroups,  ArrayList<String> adrefgroups) {

	String method = programName + "getFeedADDiffs: ";
	// Duplicates are removed from the feed list only. isEqualCollection compares counts, so a
	// duplicated AD entry is a mismatch. The result is 0 or 1, not the number of differing groups.
	ArrayList<String> ufeedgroups = getUniqueValues(feedgroups);
	int mismatchCnt = 0;

	// Sorting affects only the log output, since isEqualCollection ignores order. The caller's
	// adrefgroups list is sorted in place.
	Collections.sort(ufeedgroups);
	logger.debug(method + "based on feed, groups should be: " + netid + ":" + ufeedgroups.toString());	
	Collections.sort(adrefgroups);
	logger.debug(method + "AD groups for " + netid + ":" + adrefgroups.toString());

	if(org.apache.commons.collections.CollectionUtils.isEqualCollection(ufeedgroups,adrefgroups)) {
		logger.debug(method + "for " + netid + " groups in feed match groups in AD");
	} else {
		mismatchCnt++;
		String msg = "Not in AD Group: ";
		printMissing(msg, netid, ufeedgroups,adrefgroups);
		msg = "In AD Groups but not in feed: ";
		printMissing(msg, netid, adrefgroups,ufeedgroups);
	}
	return mismatchCnt;
}

public static ArrayList getUniqueValues(Collection<String> values) {
   			
	if (values != null) {
		// A null input gives an empty list. The order follows hash iteration.
		return new ArrayList<String>(new HashSet(values));
	} else {
		return new ArrayList<String>();
    }
}

public static void printMissing(String msg, String netid, ArrayList<String> agroups, ArrayList<String> bgroups) {
  
	
	// subtract removes one occurrence for each element of bgroups, so extra duplicates in agroups
	// are reported.
	Collection<String> missinggrps = org.apache.commons.collections.CollectionUtils.subtract(agroups,bgroups);
	Iterator jit =missinggrps.iterator();
		while (jit.hasNext()) { 
			logger.info(msg + " " + jit.next() + "|" + netid);
		}
}

public static boolean writeADGroups( String netid, ArrayList<RefGroupRecord> rgrs, ActiveDirectory ad, int aderrcount) {
	
	boolean ok = true;
	String method = programName + ".writeADGroups ";

	for (RefGroupRecord rgr : rgrs) {
		try {
			// A missing group is created under refGroupBase before the member is added.
			if (!ad.groupExist(rgr.getRefgroupid())) {
				ad.createEntryGroup(rgr.getRefgroupid(), rgr.getDesc(), rgr.getDisplayname(), refGroupBase);
				logger.debug(method + "creating  AD group: " + rgr.getRefgroupid());
			}
			try {
				logger.debug(method+"writing group to AD for " + netid + " " + rgr.getRefgroupid());
				ad.addNetidToRefGroup(netid, rgr.getRefgroupid());
			} catch (NamingException e) {
				logger.debug("membership already exists. that is ok.");
			} catch (Exception e) {
				logger.error("error talking to AD " + e);
				ok = false;
				return ok;
			} 
		} catch (Exception e) {
			aderrcount++;
			logger.error(method +"problem writing to AD.", e);
			ok = false;
		}
	}
	return ok;
}

/* deleteADGroups
 *  removes the netid from each of the given reference groups
 */

public static boolean deleteADGroups( String netid, ArrayList<String> rgs, ActiveDirectory ad, int aderrcount) {
	
	boolean ok = true;
	String method = programName + ".deleteADGroups";

	for (String rg : rgs) {
		try {
			logger.debug(method+ "deleting group from AD for " + netid + " " + rg);
			// Removals are independent. A failure is logged at error level and the remaining
			// groups are still processed.
			ad.removeNetidFromRefGroup(netid, rg ); 

		} catch (Exception e) {
			aderrcount++;
			logger.error(method + "problem writing to AD.", e);
			ok = false;
		}
	}
	return ok;
}


public static void syncReferenceGroupMembershipTo(String refGroupCn, Set<String> members, ActiveDirectory ad) throws NotFoundException, Exception {
	Set<String> oldMembers = null;
	
	// A missing group is created and looked up once more. A second NotFoundException propagates.
	try {
		oldMembers = ad.lookupMembersOfRefGroupByCn(refGroupCn);
	} catch (NotFoundException nfe) {
		logger.warn("reference group [" + refGroupCn + "] not found; will create it and retry. - " + nfe);
		ad.createEntryGroup(refGroupCn, refGroupCn, refGroupCn, refGroupBase);
		oldMembers = ad.lookupMembersOfRefGroupByCn(refGroupCn);
	}
	
	// Removals run before additions. Netids are compared by exact string equality, so a difference
	// in case causes both a remove and an add.
	for (String oldNetid: oldMembers) {
		if (!members.contains(oldNetid)) {
			// we need to REMOVE this netid from the ref group
			logger.info("Syncing reference group ["+refGroupCn+"] - remove: " + oldNetid);
			ad.removeNetidFromRefGroup(oldNetid, refGroupCn);
		}
	}

	// An exception from AD propagates here, so the group can be left partly synced.
	for (String newNetid: members) {
		if (!oldMembers.contains(newNetid)) {
			// we need to ADD this netid to the ref group
			logger.info("Syncing reference group ["+refGroupCn+"] - add: " + newNetid);
			ad.addNetidToRefGroup(newNetid, refGroupCn);
		}
	}
}

}
