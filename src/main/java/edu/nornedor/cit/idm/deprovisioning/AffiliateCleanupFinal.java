package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * This class finalizes the table of expired affiliates whose access is to be terminated.<br><br>
 **/   

public class AffiliateCleanupFinal extends Deprovision {
	/**
	 * Maps each outgoing group name to its member set. It is rebuilt on every process() call, so
	 * Active Directory is queried at most once per group per run.
	 */
	HashMap<String, Set<String>> outGroups = null;
	
	public AffiliateCleanupFinal() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "affiliate";
	}
	public AffiliateCleanupFinal(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "DE";
		deprovisioningType = "affiliate";
	}
	
	public boolean process() {
		/**
		 * Compares current values in affiliate deprovisioning list with info from the directory and updates the database.
		 * <br><br>
		 * Excludes records no longer in their outgoing group and marks alumni, students and employees. Then checks records 
		 * for the essential info; fields which have changed are updated to the values in the directory. Finally the 
		 * cleanup list is marked as final.<br><br>
		 *  
		 * @return ok - boolean indicating success or failure
		 */
		
		final String method = programName+".process: ";
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date() ;
		
		logger.info(method+"Running with config="+config);
		logger.info(method+"Current timestamp is "+sdf.format(date));
		
		// This is a fresh cache for this run, so group membership is never carried over from an
		// earlier call.
		outGroups = new HashMap<String,Set<String>>();
	
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		String netID = "";
		int groupExcludeCnt = 0;
		int typeExcludeCnt = 0;
		int updateCnt = 0;
		int finalCnt = 0;
		boolean ok = true;
		
		// get the current query date from the database
		try {
			// If this fails, ok becomes false and every later step is skipped, but the summary
			// counts are still logged.
			queryDate = deprovisioningDB.getQueryDate();
			logger.info(method+"Current date is "+queryDate);
		}
		catch(Exception e) {
			logger.error(method+"Failed to obtain first business day of next month from database", e);
			ok = false;
		}
		
		// count cleanup list candidates
		int totalCleanupCandidates = 0;
		try {
			totalCleanupCandidates = deprovisioningDB.getCandidateCount(deprovisioningType);
		}
		catch(Exception e) {
			logger.error(method+"Failed to obtain cleanup candidate count from database", e);
			ok = false;
		}
		
		// ping ldap 
		try {
			int dirTime = ldapDB.ping();
			logger.debug(method+"ldapDB.ping time is "+dirTime);
		}
		catch (Exception e) {
			logger.error( method+"ldapDB.ping failed", e);
			ok = false;
		}
		
		// validate candidate list vs ActiveDirectory group, discard any no longer in group
		if (ok) {
			logger.info(method+"Going to validate "+totalCleanupCandidates+" records in cleanup_list table");
		
			// Any exception, even from a single candidate, stops validation of the remaining
			// candidates and skips all later steps. Exclusions already written stay in the
			// database.
			try {
				candidates = deprovisioningDB.getCleanupList(deprovisioningType); 
				Iterator <CleanupCandidate> it = candidates.iterator();
				while (it.hasNext()) {
					CleanupCandidate candidate = it.next();
					netID = candidate.getNetID();
					
					// get out-group for candidate
					String outGroupName = candidate.getOutgoingGroup();
					
					// lookup members of out-group if needed
					boolean stillInOutGroup = false;
					Set<String> outGroupMembers;
					// Only the first candidate of each group triggers a lookup. For example, 500
					// candidates spread over two groups cause two directory queries.
					if (outGroups.containsKey(outGroupName)) outGroupMembers = outGroups.get(outGroupName);
					else {
						outGroupMembers = activeDirectory.lookupMembersOfGroupByCn(outGroupName); 
						logger.info(method+"Group "+outGroupName+" has "+outGroupMembers.size()+" members" );
						outGroups.put(outGroupName, outGroupMembers);
					}
					
					// is netid still in this group?
					stillInOutGroup = outGroupMembers.contains(netID);
					if (!stillInOutGroup) {
						logger.info(method+"NetID "+netID+" is not in group "+outGroupName+" any more. Excluded.");
						deprovisioningDB.excludeNetid(netID, deprovisioningType);
						groupExcludeCnt++;
					}	
				}
				
			}
			catch(Exception e) {
				logger.error(method+"Validation of cleanup list failed", e);
				ok = false;
			}
		}
		
		// refresh alumni_ps table
		if (ok) {
			// Alumni_PS is refreshed before alumni are marked. A refresh failure skips all marking
			// and the final step.
			logger.info(method+"Refreshing Alumni_PS table");
			try {
				int total = idMgtDB.refreshAlumniPS();
				logger.info(method+"There are "+total+" alumni in table Alumni_PS");
			}
			catch(Exception e) {
				logger.error(method+"Exception from idMgtDB.refreshAlumniPS", e);
				ok = false;
			}
		}
		
		// mark alumni
		if (ok) {
			try {
				int total = deprovisioningDB.markAlumni(deprovisioningType);
				logger.info(method+"Marked as alumni: "+total);
			}
			catch(Exception e){
				logger.error(method+"DeprovisioningDB.markAlumni threw Exception", e);
				ok = false;
			}
		}
		
		// mark students
		if (ok) {
			try {
				int total = deprovisioningDB.markStudents(deprovisioningType);
				logger.info(method+"Marked as students: "+total);
			}
			catch(Exception e){
				logger.error(method+"DeprovisioningDB.markStudents threw Exception", e);
				ok = false;
			}
		}
		
		// mark employee
		if (ok) {
			try {
				int total = deprovisioningDB.markEmployeeForAffiliate();
				logger.info(method+"Marked as employee: "+total);
			}
			catch(Exception e){
				logger.error(method+"DeprovisioningDB.markEmployeeForAffiliate threw Exception", e);
				ok = false;
			}
		}
		
		// process candidates 
		if (ok) { // retrieve again after the updates above
			
			try {
				candidates = deprovisioningDB.getCleanupList(deprovisioningType);	
			}
			catch(Exception e) {
				ok = false;
				logger.error(method+"Failed to retrieve cleanup list from database", e);
				// This is the only early return, so the summary counts below are not logged on
				// this path.
				return ok;
			}
			
			// set up to process the candidates
			String dbType = "", dbRenewDt = "", dbSponsor = "";
			Attributes attrs = null;
			boolean inDirectory;
			String dirType = "", dirSponsor = "", dirRenewalDt = "";
			
			int total = candidates.size();
			logger.info(method+"total cleanup candidates:"+total);
				
			Iterator <CleanupCandidate> it = candidates.iterator();
			while (it.hasNext()) { // process each candidate
				
				CleanupCandidate candidate = it.next();
				netID = candidate.getNetID();
				dbType = candidate.getType();
				dbSponsor = candidate.getSponsor();
				dbRenewDt = candidate.getRenewalDt();
				inDirectory = false;
				
				// A NamingException counts as "not in directory"; any other exception propagates
				// out of process().
				try {					
					// verify exists in directory
					attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
					if (attrs!=null) inDirectory = true;
				}
				catch(NamingException ne) {
					inDirectory = false;
				}
					
				if (inDirectory) {
					// get saved info from directory entry
					dirType = ldapDB.getAttributeValue(attrs, "cornelledutype");
					dirSponsor = ldapDB.getAttributeValue(attrs, "cornelleduproxy");
					dirRenewalDt = ldapDB.getAttributeValue(attrs, "cornelledurenewaldt");
				}
				else {
					// When the entry is absent, all three values are empty, so any non-empty
					// database value is overwritten with empty strings.
					dirType = "";
					dirSponsor = "";
					dirRenewalDt = "";
				}
				
				// if info changed in directory, update the database record
				if (!(dirType.equalsIgnoreCase(dbType) && dirRenewalDt.equalsIgnoreCase(dbRenewDt) && dirSponsor.equalsIgnoreCase(dbSponsor)) ) {
					try {
						deprovisioningDB.updateAffiliateInfo(netID, dirSponsor, dirRenewalDt, dirType);
						updateCnt++;
						logger.info(method+"Updated deprovisioningType/sponsor for " + netID + " new type: " + dirType + ", former type: " + dbType );
					}
					catch(Exception e) {
						logger.error(method+"DeprovisioningDB.updateAffiliateInfo threw Exception", e);
						// A failed update marks the run as failed but the loop continues with the
						// remaining candidates. The list is then not marked final.
						ok = false;
					}	
				}
						
			}
		}
		
		// mark the cleanup list as final 
		if (ok) {
			// This is reached only when every preceding step succeeded.
			try {
				finalCnt = deprovisioningDB.markCleanupListFinal(deprovisioningType);
			}
			catch(Exception e) {
				logger.error(method+"DeprovisioningDB.markCleanupListFinal threw Exception", e);
				ok = false;
			}
		}
		
		logger.info(method+"Records excluded because no longer in deprovisioning group: "+groupExcludeCnt);
		logger.info(method+"Records excluded because new primary affiliation not "+deprovisioningType+": "+typeExcludeCnt);
		logger.info(method+"Number of records updated because of info changes: "+updateCnt);
		logger.info(method+"Records marked in cleanup_list as final: "+finalCnt);
		logger.info(method+"Elapsed time: "+(System.currentTimeMillis() - startTime)+" ms.");
		return ok;
	}
	
	 /**
	  * Exits with 16 only if initialisation fails. A failed process() is printed but the program
	  * still exits normally.
	  */
	 public static void main(String[] args) {
		 AffiliateCleanupFinal me = new AffiliateCleanupFinal();
		 me.init();
		 if (!me.valid) {
			 System.err.println("Terminating because object is not valid");
			 System.exit(16);
		 }
		 boolean success = me.process();
		 System.out.println("All done, success="+success);
	 }
	
}
