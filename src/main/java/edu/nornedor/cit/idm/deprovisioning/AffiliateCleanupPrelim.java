/*
 * Builds the preliminary affiliate cleanup list from Active Directory outgoing groups. init runs
 * the parent setup once and stores the cleanup date (first business day of next month), so it must
 * succeed before process is called. process prepares the cleanup_list table, then for each
 * outgoing group reads each member's directory entry. Members whose primary affiliation is
 * affiliate are saved with their directory attributes, outgoing group name and dates. Other
 * members are removed from the matching permit and from the outgoing group, then counted as
 * skipped.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.util.Escaper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.directory.Attributes;

public class AffiliateCleanupPrelim extends Deprovision {
	
	// get list of outgoing groups
	private String [] affiliate_out_groups = {"CIT-outgoing-cu.affiliate.bti","CIT-outgoing-cu.affiliate.curw"};

	private static String outgoingGroupPrefix = "CIT-outgoing-";
	private static String permitPrefix = "cu.affiliate.";
	
	private ArrayList<String> affilateOutGroupList = new ArrayList<String>();
	/**
	 * These counters are fields and process does not reset them, so repeated process calls on one
	 * object add to the same totals.
	 */
	private int addCnt=0;
	private int skipCnt=0;
	
	public AffiliateCleanupPrelim() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "affiliate";
	}
	public AffiliateCleanupPrelim(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "DE";
		deprovisioningType = "affiliate";
	}
	
	/**
	 * The parent init and the cleanup date lookup run only on the first call; later calls just
	 * return the stored valid flag, so a failed first init stays failed.
	 */
	public boolean init() {
		final String method = programName+".init: ";
		boolean ok = true;
		
		for (String group : affiliate_out_groups) {
			affilateOutGroupList.add(group);
		}
		
		// valid is set before objectInitialized, so main can check valid even when the date lookup
		// fails.
		if (!objectInitialized) {
			ok = super.init();
			if (ok) {			
				try {
					cleanupDate = deprovisioningDB.getFirstBusinessDayNextMonth();			
					logger.info(method+"Cleanup date (first business day of next month) is "+cleanupDate);			
				}
				catch(Exception e){
					logger.error(method+"Failed to obtain first business day of next month from database");
					ok = false;
				}
			}	
			valid = ok;
			objectInitialized = true;
		}
		else {
			ok = valid;
		}
		return ok;
	}
	
	public boolean process() {
		/**
		 * Identifies affiliates whose access is to be terminated.
		 * 
		 * Reads the affiliate_out_groups and adds those members whose primary affiliation is affiliate to the 
		 * cleanup_list table. Lists of members are obtained from Active Directory. Members with another primary 
		 * affiliation are removed from the permit and the outgoing group and skipped.<br><br>
		 * 
		 * @return boolean indicating success or failure
		 */
		final String method = programName+".process: ";
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date() ;
		System.out.println("Current timestamp is "+sdf.format(date) );
		logger.info("Current timestamp is "+sdf.format(date) );	
		String netID = "";
		Set<String> candidates = new TreeSet<String>();
		boolean ok = true;	
		
		logger.info(method+"Preparing cleanup list");
		try {
			// ok takes the value prepareCleanupList returns, so a false return skips all group
			// processing without an exception being logged.
			ok = deprovisioningDB.prepareCleanupList(deprovisioningType); 
			logger.info(method+"Cleanup list has been prepared");
		}
		catch(Exception e) {
			logger.error(method+"DeprovisioningDB.prepareCleanupList("+deprovisioningType+") threw Exception", e);
			ok = false;
		}
	
		if (ok) {
			
			logger.info(method+"Processing affiliate_out_groups");

			try {
				// Any exception rethrown inside this loop reaches the outer catch, which stops
				// processing of all remaining members and groups, not just the current one.
				for (int i=0; i<affiliate_out_groups.length; i++) {

					String group = affiliate_out_groups[i];
					logger.info(method+"Group #"+i+" is "+group);
					
					// The member set from the lookup replaces the empty TreeSet, and the loop
					// below walks the netIDs in that set's order.
					candidates = activeDirectory.lookupMembersOfGroupByCn(group);			
					logger.info(method+"Group contains "+candidates.size()+" members");
					
					// if any members found, process them
					if (candidates.size()>0) {
						// retrieve needed ldap attributes and save values to database 
						Iterator <String> it = candidates.iterator();
						while (it.hasNext()) {
							
							netID = it.next();
							String name = "";
							String mailrouting = "";
							String emplID = "";
							String sponsor = "";
							String sponsorRenewalDt = "";
							String first_name = "";
							String last_name = "";
							String middle_name = "";
							String dirType = "";
							String primaryAff = "";
							Attributes attrs = null;
							
							try {
								attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
								emplID = ldapDB.getAttributeValue(attrs, "cornelleduemplid");
								name = Escaper.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "cn"));
								sponsor = ldapDB.getAttributeValue(attrs, "cornelleduproxy");
								sponsorRenewalDt = ldapDB.getAttributeValue(attrs, "cornelledurenewaldt");
								mailrouting = ldapDB.getAttributeValue(attrs, "mailRoutingAddress");
								
								// if no mailrouting but exchange mailbox, set mailrouting value accordingly											
								if(mailrouting==null || mailrouting.length()==0) {
									List<String> maildelivery = ldapDB.getAttributeValues(attrs, "cornelledumaildelivery");
									if (maildelivery.contains("exchange")) {
										logger.debug(method+netID+" has no mailrouting but Exchange delivery - adding "+netID+"@university.example to mailrouting value");
										mailrouting = netID+"@university.example";
									}
								}
								
								dirType = ldapDB.getAttributeValue(attrs, "cornelledutype");
								primaryAff = ldapDB.getAttributeValue(attrs, "edupersonprimaryaffiliation");
								first_name = Escaper.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "givenName"));
								middle_name = Escaper.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "cornelledumiddlename"));
								last_name = Escaper.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "sn"));
							}
							catch(Exception e) {
								logger.error(method+"LdapDB.getEntry for "+netID+" threw Exception", e);
								ok = false;
								// A failed directory read is rethrown rather than skipped, because
								// the record could not be saved without these attributes.
								throw e;
							}
							
							// The comparison ignores case, so "Affiliate" matches
							// deprovisioningType, while "student" or "staff" sends the member down
							// the removal path.
							if (!primaryAff.equalsIgnoreCase(deprovisioningType)) {
								logger.info(method+"NetID "+netID+" is in group "+group+ " but primary affiliation is "+primaryAff+" - removing from permits and skipping");
								
								// derive current permit name from group name
								String permitToDelete= group.substring(outgoingGroupPrefix.length());
								
								// If the permit removal throws, the group removal is not
								// attempted; the member is still counted as skipped and the loop
								// moves on, with ok left false.
								try {

									activeDirectory.removeNetIdFromPermit(netID, permitToDelete);
									logger.info(method+"Removed "+netID+" from permit "+permitToDelete);
									
									activeDirectory.removeNetIdFromGroup(netID, group);
									logger.info(method+"Removed "+netID+" from outgoing group "+group);
								}
								catch(Exception e) {
									logger.error(method+"ActiveDirectory.removeNetIdFromPermit(" +netID+","+permitToDelete+ ") threw Exception", e);
									ok = false;
								}
								
								skipCnt++;
								continue;
								
							}

							
							try {
								// queryDate comes from the parent class and cleanupDate from init;
								// both are stored with every record added in this run.
								deprovisioningDB.addToAffiliateCleanupList(
										netID,emplID,name, first_name, middle_name, last_name, mailrouting,
										sponsor, sponsorRenewalDt, dirType, group, queryDate, cleanupDate
								);
								addCnt++;
								logger.info(method+"Added "+netID+" to cleanup list");
							}
							catch(Exception e) {
								logger.error(method+"DeprovisioningDB.addToAffiliateCleanupList("+netID +") threw Exception", e);
								ok = false;
								throw e;
							}
						

							
						} // end while			
					} // end if at least one candidate netid
					
				} // end for each group
			} // end try
			
			catch(Exception e) {
				logger.error(method+"Exception processing candidates for deprovisioning", e);
				ok = false;
			}

		} // end cleanup_list prep succeeded
		
		logger.info(method+"Records added to affiliate cleanup list: "+addCnt);
		logger.info(method+"Records skipped because primary affiliation not "+deprovisioningType+": "+skipCnt);
		long elapsedTime = System.currentTimeMillis() - startTime;
		logger.info(method+"Elapsed time: "+elapsedTime+" ms.");
		System.out.println(method+"Elapsed time: "+elapsedTime+" ms.");
		return ok;
		
	}

	 /**
	  * main exits with status 16 when init leaves the object invalid or process returns false, and
	  * returns normally only on success.
	  */
	 public static void main(String[] args) {
		 AffiliateCleanupPrelim me = new AffiliateCleanupPrelim();
		 boolean ok = me.init();
		 if (!me.valid) {
			 System.err.println("Initialization falied - terminating");
			 System.exit(16);
		 }
		 ok = me.process();
		 if (ok) {
			 System.out.println("All done, success="+ok);
			 me.logger.info(me.programName+" completed successfully at "+new Date().toString());
		 }
		 else {
			 System.err.println("Processing failed - terminating");
			 me.logger.error(me.programName+" processing failed");
			 System.exit(16);
		 }
	 }

}
