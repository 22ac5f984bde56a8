/*
 * Checks up to a fixed number of people and compares the reference groups stored in the Oracle
 * database with those read from Active Directory, logging each difference. process() runs init()
 * itself, gathers netids from the org-members table through findNetids(), and runs the per-netid
 * comparison. For each mismatch it logs the worker's orgs and their superior orgs, then calls
 * finish() to close the database objects and the persistent AD connection. Both group lists pass
 * through employeeOnlyGroups() before they are compared. Counters shared across the run feed the
 * closing summary log lines.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.OrgTable;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.RefgroupDB;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extends BatchJob, from which it uses myProperties, logger, applicationCode, propertiesFileName
 * and sendEmail.
 */
public class TempTestRefGroupJob extends BatchJob {
   
	/**
	 * Caps the work in two places: findNetids() looks up at most this many emplids, and the loop
	 * in process() checks at most this many netids.
	 */
	private int numNetidsToTest = 5000;

	
	/**
	 * Used by the no-argument constructor when it hands a properties file name to BatchJob.
	 */
	public static final String DEFAULT_PROPERTIESFILE =
		"VerifyRefGroupJob.properties";	
	
	
	public static final String[] EMP_TYPES = new String[] { "staff",
			"temporary", "academic", "faculty", "pre-arrival" };

	

	/**
	 * Prefix for every log message, so the messages carry the runtime class name.
	 */
	protected String programName = this.getClass().getSimpleName();
	
	/**
	 * Reported in the final summary line together with readCnt.
	 */
	private int lineNumber = 0;
	private int readAttemptCnt = 0;
	private int readCnt = 0;
	/**
	 * Collects database-read and AD-read failures from init, process and the AD group lookups.
	 */
	private int errCnt = 0;
	
	public static int diffCnt = 0;
	public static int diffThreshold = 200;
	private IdMgtDB idMgtDB = null;
	private RefgroupDB refgroupDB = null;
	private OrgDB orgDB = null;
	
	public ProcessWDRefGroups p = new ProcessWDRefGroups();
	
	private ActiveDirectory ad = null;
	
	/**
	 * Starts as an empty OrgTable so the field is not null even if loading the table in init()
	 * fails.
	 */
	private OrgTable orgTable = new OrgTable();
	
	/**
	 * Indicates completion of init and overall validity of this class instance.
	 * No clients may use this object unless this value is true when checked.
	 */
	private boolean valid = false;
	
	/**
	 * no-args constructor uses default properties file 
	 */
	public TempTestRefGroupJob(){
		// The application code must be set here because init() passes applicationCode to each
		// database object it builds.
		super(DEFAULT_PROPERTIESFILE);
		this.setApplicationCode("VR");
	}
	
	/**
	 * Constructs a TempTestRefGroupJob with given properties file 
	 */
	public TempTestRefGroupJob(String propertiesFileName){
		super(propertiesFileName);
		this.setApplicationCode("VR");
	}
	
 	/**
	 * True when this class has been fully initialized and is available for use by clients and is not null.
	 * @return true when this class has been fully initialized and is available for use by clients and is not null
	 */
	public boolean isValid() { 
		return valid; 
	}
	
	/**
	 * Initializes this class for use
	 */
	public boolean init() {
		// initialize this instance - read in the properties, etc, 
		// setup and authenticate to ldap, etc.
	
		String methodName = programName + ".init: ";

		// The three database objects are built only after BatchJob.init() succeeds. Each failed
		// one clears ok, but the checks continue so every failure gets logged.
		boolean ok = super.init();
		if (ok){		
			refgroupDB = new RefgroupDB(applicationCode);
			refgroupDB.setProperties(myProperties);
			
			if (!refgroupDB.isValid()){
				logger.error(methodName + "refgroupDB instantiation failed");
				ok = false;
			}
			
			idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			
			if (!idMgtDB.isValid()){
				logger.error(methodName + "IdMgtDB instantiation failed");
				ok = false;
			}
			
			orgDB = new OrgDB(applicationCode);
			orgDB.setProperties(myProperties);

			if (!orgDB.isValid()){
				logger.error(methodName + "orgDB instantiation failed");
				ok = false;
			}else{
				try {
					// A failure to load the org table is logged but leaves ok unchanged, so the
					// job still runs with the empty table built at field initialisation.
					this.orgTable = orgDB.getOrgTable();
				} catch (Exception e) {
					logger.error(methodName + "Failed to load orgInfoTable" + e.getMessage());
				}
			}
		}
		else{
			ok = false;
		}
		
		try {
			// The AD object is built even when BatchJob.init() failed. A configuration error
			// clears ok and leaves ad null.
			this.ad = new ActiveDirectory(myProperties);
		} catch (BadConfigException e) {
			logger.error("failed to initialize ActiveDirectory object: " + e);
			ok = false;
		}
		if (ad != null) {
			logger.debug("ad connect as:"+ad.getBindId()+":"+ad.getUrl()+":"+ad.getBase()+":"+ad.getUpnSuffix());
		}
		//* Open a persistent connection to AD  
		
		try {
			// A failure to connect is only logged and does not change the value init() returns.
			this.ad.persistentConnect();
		} catch (Exception e) {
			logger.error("error establishing persistent connection to AD " + e);
		} 
		
		// valid mirrors the result of this call, so it stays false until init() has been run.
		valid = ok;
		return ok;
	}
	
	
	/**
	 * Each database object is closed only if it is not null and is then set to null, so a second
	 * call skips the ones already closed. This method always returns true.
	 */
	public boolean finish() {

		String method = programName + ".finish: " ;
		boolean ok = true;
		
		if (refgroupDB != null) {
			refgroupDB.close();
			refgroupDB = null;
		}
		
		if (idMgtDB != null) {
			idMgtDB.close();
			idMgtDB = null;
		}
		
		if (orgDB != null) {
			orgDB.close();
			orgDB = null;
		}
		
		//* Close the persistent connection to AD  
		try {
			this.ad.persistentClose();
		} catch (Exception e) {
			logger.error(method + "error closing persistent connection to AD " + e);
		} 

		return ok;
	}

	/**
	 * Calls init() itself and calls finish() at the end even when init() failed.
	 */
	public boolean process() {
		
		// for every netid/emplid in the ORGMEMBERS table
		// compare the list of AD ref groups (feedgroups) for that
		// netid with the list of ref groups (feedgroups) in the Oracle db
		// and report if there are differences.
		boolean rs = true;
		int mismatchCnt = 0;
		String method = programName + ".process: " ;
		
		Set<String> netidSet = new HashSet<String>(); 
		
		logger.info(method + "Started processing WD refgroup job verification at " + Common.getTimeStamp(new Date()) 
				+ " for config=" + propertiesFileName);
	
		boolean ok = init();

		if ( !ok ) {
			logger.error(method + "Initialization failed - processing terminated");
		}		
				
		if(ok){
		
			// get all the org members from the DB
			ArrayList<OrgMemberRecord> omrs = new ArrayList<OrgMemberRecord>();
		
			try {
				// If the read fails, omrs stays an empty list, so findNetids() returns an empty
				// set and the comparison loop does nothing.
				omrs = this.orgDB.getOrgMembers();
			} catch (Exception e) {
				logger.error(method + " exception reading in orgMember table ", e);
				errCnt++;
			}

			netidSet = findNetids(omrs);		
			logger.debug(method + "found " + netidSet.size() + " emplids in org members table");
	
			Iterator<String> netidit = netidSet.iterator();
	
			int counter = numNetidsToTest;
			
			// These groups are removed from the Oracle list before the subset check below, so
			// their absence from AD alone never triggers the detailed org logging.
			ArrayList<String> nodesMissing = new ArrayList<String>();
			nodesMissing.add("svpcfo.employee");
			nodesMissing.add("svpcfo.employee.staff");
			nodesMissing.add("svpcfo.employee.temporary");
			
			nodesMissing.add("ag-acad.employee");
			nodesMissing.add("ag-acad.employee.staff");
			nodesMissing.add("ag-acad.employee.temporary");
			nodesMissing.add("ag-acad.employee.faculty");
			nodesMissing.add("ag-acad.employee.academic");
			
			nodesMissing.add("en-acad.employee");
			nodesMissing.add("en-acad.employee.staff");
			nodesMissing.add("en-acad.employee.temporary");
			nodesMissing.add("en-acad.employee.faculty");
			nodesMissing.add("en-acad.employee.academic");
			
			nodesMissing.add("athticket.employee");
			nodesMissing.add("athticket.employee.staff");
			nodesMissing.add("athticket.employee.temporary");
			
			nodesMissing.add("cns.employee");
			nodesMissing.add("cns.employee.staff");
			nodesMissing.add("cns.employee.temporary");
			nodesMissing.add("cns.employee.faculty");
			nodesMissing.add("cns.employee.academic");
			
			nodesMissing.add("ip.employee");
			nodesMissing.add("ip.employee.staff");
			nodesMissing.add("ip.employee.temporary");
			nodesMissing.add("ip.employee.faculty");
			nodesMissing.add("ip.employee.academic");
			
			nodesMissing.add("archrom.employee");
			nodesMissing.add("archrom.employee.staff");
			nodesMissing.add("archrom.employee.temporary");
			nodesMissing.add("archrom.employee.faculty");
			nodesMissing.add("archrom.employee.academic");
			
			nodesMissing.add("as-adm.employee");
			nodesMissing.add("as-adm.employee.staff");
			nodesMissing.add("as-adm.employee.temporary");
			nodesMissing.add("as-adm.employee.faculty");
			nodesMissing.add("as-adm.employee.academic");
			
			nodesMissing.add("ath-physed.employee");
			nodesMissing.add("ath-physed.employee.staff");
			nodesMissing.add("ath-physed.employee.temporary");
			
			nodesMissing.add("en-admin.employee");
			nodesMissing.add("en-admin.employee.staff");
			nodesMissing.add("en-admin.employee.temporary");
			
			nodesMissing.add("gnva.employee");
			nodesMissing.add("gnva.employee.staff");
			nodesMissing.add("gnva.employee.temporary");
			
			
						
			// counter drops once for each netid taken from the set, including a null one.
			while(netidit.hasNext() && counter > 0){
	
				String netid = netidit.next();
				
				ArrayList<String> oragroups = new ArrayList<String>();
	
				ArrayList<String> adrefgroups = new ArrayList<String>();
				
				
				// The set can hold null because getNetid() results are added to a HashSet without
				// a check.
				if(netid != null){
					
	
					boolean same = true;
					boolean oracleexists = true;

					try{
						this.refgroupDB.lookupRefGroupRecords(netid, oragroups);
					}catch(SQLException e){
						int retc = e.getErrorCode();
						// Error code 20000 is taken to mean no Oracle groups, and the netid is
						// skipped. Any other failure is counted as an error and the netid is
						// skipped as well.
						if(retc == 20000){
							logger.debug("no groups found in oracle for: " + netid);
							oracleexists = false;
						}else{
							logger.error("problem reading oracle ref groups for: " + netid, e);
							errCnt++;
							oracleexists = false;
						}

					}catch(Exception e){
						
						logger.error("problem reading oracle ref groups: ", e);
						errCnt++;
						oracleexists = false;
					
					}
					
					// Only netids whose Oracle lookup succeeded are compared.
					if(oracleexists){
						
					
						if(oragroups.size() >  0){
							oragroups = employeeOnlyGroups(oragroups);
							
						}
		
						
						// A one-element array serves as an out-parameter, so getADRefGroups() can
						// report how many errors it hit while still returning the group list.
						int[] errs = {0};
						
						//Get the ref groups we would provision into AD
						
						adrefgroups = RefGroupUtils.getADRefGroups(this.ad, netid, errs);
						errCnt += errs[0];
						
						// When AD holds no groups for the netid, no comparison is made and no
						// mismatch is counted.
						if(adrefgroups == null || adrefgroups.size() == 0){
							// nothing in AD to compare against
						}else{
						
							
							if(adrefgroups.size() > 0){
								adrefgroups = employeeOnlyGroups(adrefgroups);
							}
							
		
							// The difference count from getFeedADDiffs() is added to the run
							// total, and any count above zero triggers the detailed logging below.
							int mismatch = RefGroupUtils.getFeedADDiffs(netid, oragroups, adrefgroups);
							mismatchCnt += mismatch;
							
							if (mismatch > 0){
								Collections.sort(oragroups, String.CASE_INSENSITIVE_ORDER);
								Collections.sort(adrefgroups, String.CASE_INSENSITIVE_ORDER);
								
								ProvisioningRecord p = new ProvisioningRecord();
		
								try{
									p = this.idMgtDB.getProvisioningRecord(netid);
									String emplid = p.getEmplID();
									
									ArrayList<OrgRecord> o = this.orgDB.getWorkerOrgs(emplid);
			
									// getUniqueValues() removes duplicates before the excluded
									// groups are dropped and the list is sorted.
									ArrayList<String> sortedoragroups = RefGroupUtils.getUniqueValues(oragroups);
	
									sortedoragroups.removeAll(nodesMissing);
									
									Collections.sort(sortedoragroups, String.CASE_INSENSITIVE_ORDER);
									
									ArrayList<String> sortedadrefgroups = RefGroupUtils.getUniqueValues(adrefgroups);
									
									Collections.sort(sortedadrefgroups, String.CASE_INSENSITIVE_ORDER);
									
									// Org details are logged when AD lacks any remaining Oracle
									// group or when either list is empty. For example, Oracle
									// [cns.employee.staff, x] becomes [x] after removeAll; with AD
									// [y], containsAll is false, so the details are logged.
									if(!sortedadrefgroups.containsAll(sortedoragroups) || sortedadrefgroups.size() == 0 || sortedoragroups.size() == 0){
										
										Iterator<OrgRecord> orgit = o.iterator();
										
										
										while(orgit.hasNext()){
											
											OrgRecord or = orgit.next();
											
											ArrayList<String> supers = new ArrayList<String>();
											
											// Fills supers with the refids of the worker org's
											// superior orgs from the org table loaded in init().
											this.orgTable.getSuperiorOrgs(or.getRefid(),supers);
													
											Iterator<String> sit = supers.iterator();
											
											// For the "benefits billing" org, only the two group
											// lists are logged, without the superior-org chain.
											if(!or.getRefid().equalsIgnoreCase("benefits billing")){
												logger.debug("* netid: " + netid + " emplid: " + emplid + " oldgroups: " + sortedoragroups);
												logger.debug("* netid: " + netid + " newgroups: " + sortedadrefgroups);
												logger.debug("* orgrecord for worker: " + netid + or);
												
												while(sit.hasNext()){
													String rid = sit.next();
													
													// Each superior org is read from the database again
													// so that its name, unit code, refgroup id and level
													// can be logged.
													OrgRecord orgrec = this.orgDB.getOrg(rid);
													
													logger.debug("* superior org for netid: " + netid + " refid: " + rid + " name: " + orgrec.getName() + " unitcode: " + orgrec.getUnit_code() + " refgroupid: " + orgrec.getRefgroup_id() + " level from top: " + orgrec.getLevel_from_top());
												}
													
											}else{
												logger.debug("!!!! netid is OHRBLLRS: " +  netid + " oldgroups: " + sortedoragroups);
												logger.debug("!!!! netid is OHRBLLRS: " +  netid + " newgroups: " + sortedadrefgroups);
											}
											
											
											
										}
									
									}else{
										logger.debug("!!!! " + netid + " all old groups present!!!!");
										logger.debug("!!!! netid: " +  netid + " oldgroups: " + sortedoragroups);
										logger.debug("!!!! netid: " +  netid + " newgroups: " + sortedadrefgroups);
									}
									
								}catch(Exception e){
									// Any failure in the provisioning or org lookups is logged at
									// debug level only, and the loop moves on to the next netid.
									logger.debug("problem reading orgrecords for worker " + netid + e.getMessage());
								}
								
								
							}
						}
					}
				
				}
	
				counter--;
	
			}
		}
		
		// Runs whether or not init() succeeded, because finish() skips the database objects that
		// are null.
		finish();
		
		if ( mismatchCnt > 0 ){
			
			String subject = programName + " detected mismatches between the orgmembers table and AD ref groups. ";
			
			StringBuffer body = new StringBuffer();
			
			body.append(programName + ": Job ran at " + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName);
			body.append("\n\n");
			body.append("Please check the log file.");
			body.append("\n\n");
			body.append("Number of mismatches " + mismatchCnt);
			
		}
		
		logger.info("Total db read, and AD read errors=" + errCnt);

		logger.info("Total mismatches between orgmember table and AD=" + mismatchCnt);

			
		logger.info(method + "Finished at " + Common.getTimeStamp(new Date()));
	
		
		logger.info(method + "Batch completed at " + Common.getTimeStamp(new Date()) 
			+ ", " + lineNumber + " records read, " + readCnt  + " records written with " + errCnt + " errors");
	
		// Returns the init result, not whether any mismatches were found.
		return ok;
		
	}
	
	/**
	 * Drops groups whose names contain .student, .alum, .trustee, .emeritus-trustee, .associate or
	 * .outbound, and keeps the rest in their original order.
	 */
	public ArrayList<String> employeeOnlyGroups(ArrayList<String> groups){
		
		ArrayList<String> weeded = new ArrayList<String>();
		
		Iterator<String> grpit = groups.iterator();
		
		while(grpit.hasNext()){
			
			String group = grpit.next().toString();
			
			if(!group.contains(".student") && !group.contains(".alum") && !group.contains(".trustee") && !group.contains(".emeritus-trustee") && !group.contains(".associate") && !group.contains(".outbound")){
				// replaceFirst treats "rg." as a regular expression, so it removes the first "rg"
				// followed by any character. For example, "rg.cns.employee" becomes
				// "cns.employee".
				weeded.add(group.replaceFirst("rg.", ""));
			}
			
		}
		return weeded;
	}

	/**
	 * Maps each org-member emplid to a netid through IdMgtDB. Duplicate netids collapse in the
	 * set, so the result can be smaller than the number of emplids read.
	 */
	public Set<String> findNetids(ArrayList<OrgMemberRecord> omrs){
		
		Set<String> netids = new HashSet<String>();
		
		Iterator<OrgMemberRecord> it = omrs.iterator();
		
		int counter = numNetidsToTest;
		
		String emplid = null;
		
		// The limit counts emplids read, not distinct netids found.
		while(it.hasNext() && counter > 0){	
			emplid = it.next().getEmplid();
			try{
				// A lookup failure is logged at debug level and that emplid is skipped. It is not
				// added to errCnt.
				netids.add(this.idMgtDB.getNetid(emplid));
			}catch(Exception e){
				logger.debug("exception trying to read netid for emplid " + emplid);
			}
			
			counter--;
		}
		
		
		Set<String> uniqueValues = new HashSet<String>(netids);
		return uniqueValues;

		
	}
	
	

	/***
	 * Runs the verification job: compares the Oracle ref groups of each netid with its AD ref groups and logs the differences.
	 */
	public static void main(String[] args) {
		
		// The constructor only loads settings through BatchJob; the database and AD connections
		// are opened later, when process() calls init().
		TempTestRefGroupJob me = new TempTestRefGroupJob();

	
		if ( ! me.valid) {
            // valid is still false right after construction, so this branch runs, and process()
            // performs init() and finish() on its own.
            me.process();
        } 
        else {
            String message = "VerifyWDRefGroupJob: Batch terminated because of failure to initialize successfully";
            System.err.println(message);
            me.sendEmail(message);
        }
        System.out.println("All done.");

	}


}
