/*
 * Builds the employee cleanup list in one batch run. init loads its supporting data once and
 * caches whether that worked: a Workday connection checked by ping, the EmplIDs of people in
 * layoff status, University leave status and retired faculty from three Workday report services,
 * the trustee list, and several reference dates. process then runs a fixed chain of database
 * steps, each only if every earlier one succeeded, with generateCleanupList in the middle.
 * generateCleanupList groups candidate rows by NetID and hands each person's affiliations to
 * checkAndGenerateCleanupListEntry. That method applies the exclusions, checks Workday for today
 * and for a future date, and inserts a cleanup_list row for whatever affiliations remain.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WdRaasLayoffStatus;
import edu.nornedor.cit.idm.servers.WdRaasRetiredFaculty;
import edu.nornedor.cit.idm.servers.WdRaasUniversityLeaveStatus;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Prepares the employee cleanup list by marking old records historical, then generates a list
 * of cleanup candidates. Trustees, employees in layoff or University leave status in Workday, and
 * NetIDs in the cleanup exception list are excluded; alumni and students are marked.
 * Entries to be cleaned up will be inserted into table cleanup_list.
 */
public class StaffCleanupPrelim extends Deprovision {
    public static final String UseWorkdayMockKey = "useWorkdayMock";
    
    /**
     * Worker-data service created in init from myProperties; checkAndGenerateCleanupListEntry
     * calls lookupWorkerData on it once for today and possibly once more for a future date.
     */
    protected WorkdayInterface workday;
    
    /**
     * Report clients set up in init; after init only the EmplID lists they fill are read.
     */
    protected WdRaasLayoffStatus layoffStatus;
    protected WdRaasUniversityLeaveStatus leaveStatus;
    protected WdRaasRetiredFaculty retiredFaculty;
    
    /**
     * EmplIDs loaded once in init and matched with List.contains against candidate.getEmplID(), so
     * each exclusion check is a linear scan of the list.
     */
    protected ArrayList<String> layoffEmplIDs = new ArrayList<String>();
    protected ArrayList<String> leaveEmplIDs = new ArrayList<String>();
    protected ArrayList<String> retiredFacultyEmplIDs = new ArrayList<String>();
        
    /**
     * Reference dates fixed once in init from the clock at that moment, so every candidate in a
     * run is judged against the same dates; todayPlus90 is the fallback date for the second
     * Workday lookup.
     */
    protected Date oneYearAgo = null;
    protected Date todayPlus90 = null;    
    protected Date todayMinus30 = null;
    protected Date todayMinus45 = null;
    protected Date todayMinus60 = null;
    /**
     * Run counters, increased during generation and checking and logged at the end of process;
     * recordCnt counts every candidate row read, not every person.
     */
    protected int recordCnt = 0;
    protected int numberOfIndividuals = 0;
    protected int cleanupCnt = 0;
    protected int excludedTrustees = 0;
    protected int excludedExceptions = 0;
    protected int excludedLayoffs = 0;
    protected int excludedLeaves = 0;
    protected int excludedRecentlyDeceased = 0;
    
    /**
     * Both constructors set the same application code and type; deprovisioningType "employee" is
     * what process passes to prepareCleanupList, markAlumni and markStudents.
     */
    public StaffCleanupPrelim() {
        super("Deprovisioning.properties");
        applicationCode = "DE";
        deprovisioningType = "employee";
    }
    public StaffCleanupPrelim(String propertiesFile) {
        super(propertiesFile);
        applicationCode = "DE";
        deprovisioningType = "employee";
    }
    /**
     * Initialize this object
     */
    @Override
    public boolean init() {
        String method = programName + ".init: ";
        boolean ok = true;
        // The guard makes init do its work only once; later calls, including the one inside
        // process after main has already called init, just return the cached valid flag.
        if(!objectInitialized) {
            ok = super.init();
            if(ok) {
                try {
                    // cleanupDate is the value deprovisioningDB.addBusinessDays(10) returns, and
                    // it is stored on every row this run inserts into cleanup_list.
                    cleanupDate = deprovisioningDB.addBusinessDays(10);
                } catch (Exception e) {
                    logger.error(method + "Exception from deprovisioningDB.addBusinessDays", e);
                    ok = false;
                }
            }
            // Initialize connection to Workday            
            if(ok) {
            	logger.info(method + "Instantiating Workday object");
                try {
        			// Both a BadConfigException from the constructor and any exception from ping
        			// fail init; the ping result is only logged as elapsed time.
        			workday = new Workday(myProperties);            
                    int result = 0;
                    logger.info(method + "Invoking Workday.ping()");
                    try {
                        result = workday.ping();
                        logger.info(method + "Workday.ping elapsed time is " + result);
                    } catch (Exception e) {
                        logger.error(method + "Exception from Workday.ping", e);
                        ok = false;
                    }
                }catch (BadConfigException e) {
                    logger.error(method + "Instantiation of Workday object failed", e);
                    ok = false;
                }
            }
            if(ok) {
            	logger.info(method + "Looking up layoff status employees in Workday");
            	// The three Workday report lookups share one pattern: the domain, a
            	// report-specific endpoint property, and a username built as wd.username + '@' +
            	// wd.tenant, so user "svc" and tenant "t1" give "svc@t1". A failure in any lookup
            	// fails init and skips the lookups after it.
            	layoffStatus = new WdRaasLayoffStatus();
            	layoffStatus.setDomain(myProperties.getProperty("wd.domain"));
            	layoffStatus.setEndpoint(myProperties.getProperty("wd.layoff_status.endpoint_soap"));
            	layoffStatus.setUsername(myProperties.getProperty("wd.username") + '@' + myProperties.getProperty("wd.tenant"));
            	layoffStatus.setPassword(myProperties.getProperty("wd.password"));
            	try {
            		List<WdDelayedDeprovInfo> layoffInfo = layoffStatus.lookupLayoffStatus();
            		for(final WdDelayedDeprovInfo rec : layoffInfo) {
            			layoffEmplIDs.add(rec.getEmplid());
            		}
            		logger.info(method + "There are " + layoffEmplIDs.size() + " employees in layoff status");
            	} catch(Exception e) {
            		logger.error(method + "layoffStatus lookup threw Exception", e);
            		ok = false;
            	}
            }
            if(ok) { 
                logger.info(method + "Looking up leave status employees in Workday");
                leaveStatus = new WdRaasUniversityLeaveStatus();
                leaveStatus.setDomain(myProperties.getProperty("wd.domain"));
                leaveStatus.setEndpoint(myProperties.getProperty("wd.university_leave_status.endpoint_soap"));
                leaveStatus.setUsername(myProperties.getProperty("wd.username") + '@' + myProperties.getProperty("wd.tenant"));
                leaveStatus.setPassword(myProperties.getProperty("wd.password"));
                try {
                	List<WdDelayedDeprovInfo> leaveInfo = leaveStatus.lookupUniversityLeaveStatus();
                	for(final WdDelayedDeprovInfo rec : leaveInfo) {
                		leaveEmplIDs.add(rec.getEmplid());
                	}
                	logger.info(method + "There are " + leaveEmplIDs.size() + " employees in University leave status");
                } catch(Exception e) {
                	logger.error(method + "leaveStatus lookup threw Exception", e);
                	ok = false;
                }
            }
            if(ok) { 
                logger.info(method + "Looking up retired faculty in Workday");
                retiredFaculty = new WdRaasRetiredFaculty();
                retiredFaculty.setDomain(myProperties.getProperty("wd.domain"));
                retiredFaculty.setEndpoint(myProperties.getProperty("wd.retired_faculty.endpoint_soap"));
                retiredFaculty.setUsername(myProperties.getProperty("wd.username") + '@' + myProperties.getProperty("wd.tenant"));
                retiredFaculty.setPassword(myProperties.getProperty("wd.password"));
                try {
                	List<WdRetiredFacultyInfo> recs = retiredFaculty.lookupRetiredFaculty();
                	for(WdRetiredFacultyInfo rec : recs) {
                		retiredFacultyEmplIDs.add(rec.getEmplid());
                	}
                	logger.info(method + "There are " + retiredFacultyEmplIDs.size() + " retired faculty in Workday");
                } catch(Exception e) {
                	logger.error(method + "retiredFaculty lookup threw Exception", e);
                	ok = false;
                }
            }            
            if(ok) {
                try {
                    trustees = getTrustees();
                    // An empty trustee list is treated as an error rather than as "no trustees",
                    // so the run stops instead of checking candidates with no trustee exclusion at
                    // all.
                    if(trustees.size()==0) {
                        logger.error(method + "Looking up trustees returned none - aborting");
                        ok = false;
                    }
                } catch (Exception e) {
                    logger.error(method + "Looking up trustees threw Exception", e);
                    ok = false;
                }
            }
            // These dates are computed even when an earlier step failed; each one uses a fresh
            // Calendar so that one offset does not carry into the next.
            Calendar cal = Calendar.getInstance();
            cal.roll(Calendar.YEAR, -1);
            oneYearAgo = cal.getTime();
            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 90);
            todayPlus90 = cal.getTime();
            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);
            todayMinus30 = cal.getTime();
            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -45);
            todayMinus45 = cal.getTime();
            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -60);
            todayMinus60 = cal.getTime();
            logger.info(method + "90 days from now is " + todayPlus90);
            logger.info(method + "30 days ago was " + todayMinus30);
            logger.info(method + "45 days ago was " + todayMinus45);
            logger.info(method + "60 days ago was " + todayMinus60);
            logger.info(method + "One year ago was " + oneYearAgo);
            // valid records the outcome and objectInitialized is set either way, so a failed init
            // is not retried on a later call; it just returns false again.
            valid = ok;
            objectInitialized = true;
        } else {
            ok = valid;
        }
        
        return ok;
    }
    /**
     * Runs init, prepareCleanupList, the Alumni_PS refresh, generation, exception exclusion,
     * alumni and student marking, then the former-department and new-role steps; each step runs
     * only while ok is still true, so the first failure skips every later step but not the summary
     * logging and closing at the end.
     */
    @Override
    public boolean process() {
        String method = programName + ".process: ";
        // Do the work of the class
        long startTime = System.currentTimeMillis();
        // The formatted timestamp goes only to standard output and is not used again.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        System.out.println("Current timestamp is " + sdf.format(date));
        // Initialization
        boolean ok = init();
        // When main has already called init, the call just above returns the cached result rather
        // than contacting Workday again.
        if(ok) {
            logger.info(method + "Preparing cleanup list by marking old records historical");
            try {
                // prepareCleanupList returns the step's success flag directly, so a false result
                // stops the chain just as an exception does.
                ok = deprovisioningDB.prepareCleanupList(deprovisioningType);
            } catch (Exception e1) {
                logger.error(method + "Exception from deprovisioningDB.prepareCleanupList", e1);
                ok = false;
            }
        }
        if(ok) {
            logger.info(method + "Refreshing Alumni_PS table");
            try {
                // Alumni_PS is refreshed before generation and before markAlumni; the row count it
                // returns is only logged.
                int total = idMgtDB.refreshAlumniPS();
                logger.info(method + "There are " + total + " alumni in table Alumni_PS");
            } catch (Exception e) {
                logger.error(method + "Exception from idMgtDB.refreshAlumniPS", e);
                ok = false;
            }
        }
        if(ok) {
            // Generate list
            logger.info(method + "Generating cleanup list");
            // generateCleanupList does its own logging and returns false at the first person whose
            // check fails, which also stops every later step here.
            ok = generateCleanupList();
        }
        // Exclude any netids in the exception list.
        if(ok) {
            logger.info(method + "Excluding netids in cleanup_exception_list");
            try {
                excludedExceptions = deprovisioningDB.excludeExceptions();
                logger.info(method + "Excluded exceptions: " + excludedExceptions);
            } catch (Exception e) {
                logger.error(method + "Exception from deprovisioningDB.excludeExceptions", e);
                ok = false;
            }
        }
        // Mark alumni
        if(ok) {
            logger.info(method + "Marking alumni");
            try {
                int alumni = deprovisioningDB.markAlumni(deprovisioningType);
                logger.info(method + "Marked as alumni: " + alumni);
            } catch (Exception e) {
                logger.error(method + "Exception from deprovisioningDB.markAlumni", e);
                ok = false;
            }
        }
        // Mark students
        if(ok) {
            logger.info(method + "Marking students");
            try {
                int students = deprovisioningDB.markStudents(deprovisioningType);
                logger.info(method + "Marked as student: " + students);
            } catch (Exception e) {
                logger.error(method + "Exception from deprovisioningDB.markStudents", e);
                ok = false;
            }
        }        
        // Add former department info for those to be deprovisioned
        if(ok) {
            logger.info(method + "Adding former dept. info");
            try {
                int updates = deprovisioningDB.addFormerDept();
                logger.info(method + "Added former department for " + updates + " employees to be deprovisioned");
            } catch (Exception e) {
                logger.error(method + "Exception from deprovisioningDB.addFormerDept", e);
                ok = false;
            }
        }
        // Calculate new roles for those to be deprovisioned
        if(ok) {
            logger.info(method + "Calculating new roles");
            try {
                // Any value calculateNewRoles might return is ignored; only an exception fails
                // this step.
                deprovisioningDB.calculateNewRoles();
            } catch (Exception e) {
                logger.error(method + "Exception from deprovisioningDB.calculateNewRoles", e);
                ok = false;
            }
        }
        // The summary runs whatever ok is, so the counts show how far the run got before any
        // failure.
        logger.info(method + "Number of rows returned from database search: " + recordCnt);
        logger.info(method + "Number of individuals found: " + numberOfIndividuals);
        logger.info(method + "Number of trustees excluded: " + excludedTrustees);
        logger.info(method + "Number of laid off employees excluded: " + excludedLayoffs);
        logger.info(method + "Number of on leave employees excluded: " + excludedLeaves);
        logger.info(method + "Number of recently deceased excluded: " + excludedRecentlyDeceased);
        logger.info(method + "Number of entries to be cleaned up: " + cleanupCnt);
        deprovisioningDB.persistentClose();
        idMgtDB.persistentClose();
        ldapDB.persistentClose();
        logger.info(method + "Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
        return ok;
    }
    /**
     * Loops through list of individuals and determines which 
     * employee/retiree Directory affiliations need to be removed
     * from the Directory.
     * Note, this discovers those eligible for staff cleanup but
     * does not actually perform the removal, it only adds entries
     * to table cleanup_list.
     * @return true on success, else false
     */
    protected boolean generateCleanupList() {
        String method = programName + ".generateCleanupList: ";
        boolean ok = true;
        ArrayList<CleanupCandidate> searchResult = null;
        try {
            // Each CleanupCandidate carries one affiliation to remove, so a person with several
            // affiliations to remove appears on several rows.
            searchResult = deprovisioningDB.getInitialEmployeeCleanupList();
            logger.info(method + "Search returned " + searchResult.size() + " employee/retiree affiliations to remove");
            System.out.println(method + "Search returned " + searchResult.size() + " employee/retiree affiliations to remove");
        } catch (Exception e) {
            logger.error(method + "Failed to obtain initial employee cleanup list from database", e);
            ok = false;
        }
        if(ok) {
            // Sort results so that subsequent NetIds are grouped together
            Collections.sort(searchResult);
            // The loop below ends a person's group when the NetID changes, so it relies on the
            // sort, using CleanupCandidate's natural ordering, placing equal NetIDs next to each
            // other.
            Iterator<CleanupCandidate> it = searchResult.iterator();
            CleanupCandidate lastRec = null;
            ArrayList<String> affilsToRemove = new ArrayList<String>();
            // The loop stops as soon as ok turns false, so a failure for one person ends the run
            // without checking anyone after them. Example: rows A/x, A/y, B/z give group A with
            // [x, y] and group B with [z]; the third row triggers the check for A, and B is
            // checked after the loop.
            while(it.hasNext() && ok) {
                recordCnt++;
                // Console progress every 100 rows, e.g. "Processing row 200 of 950".
                if(recordCnt%100==0) {
                    System.out.println("Processing row " + recordCnt + " of " + searchResult.size());
                }
                CleanupCandidate nextRec = it.next();
                // On the first row lastRec becomes that row, so the NetID comparison below matches
                // and the row starts the first group.
                if(lastRec==null) {
                    lastRec = nextRec;
                }
                if(nextRec.getNetID().equals(lastRec.getNetID())) {
                    // NetID value matches, so just add affiliation to removal list
                    numberOfIndividuals++;
                    affilsToRemove.add(nextRec.getAffiliationToRemove());
                } else {
                    // New NetID, time to make the list entry
                    numberOfIndividuals++;
                    try {
                        // The check runs for the previous group and may remove entries from
                        // affilsToRemove before the list is cleared for the next person.
                        boolean checkOK = checkAndGenerateCleanupListEntry(lastRec,affilsToRemove);
                        if(!checkOK) {
                        	logger.error(method + "Call to checkAndGenerateCleanupListEntry failed for NetID " + lastRec.getNetID() + " - ending run");
                        	ok = false;
                        }
                    } catch (Exception e1) {
                        logger.error(method + "checkAndGenerateCleanupListEntry failed for NetID " + lastRec.getNetID(), e1);
                        ok = false;
                    }
                    // Reset for next individual
                    lastRec = nextRec;
                    // One list is reused for every person; the new group starts with the row whose
                    // NetID differed.
                    affilsToRemove.clear();
                    affilsToRemove.add(nextRec.getAffiliationToRemove());
                }
            }
            // The last group never meets a NetID change, so it is checked here; lastRec is null
            // only when the search returned no rows.
            if(ok && lastRec!=null) {
                // Handle last one in list
                try {
                    boolean checkOK = checkAndGenerateCleanupListEntry(lastRec,affilsToRemove);
                    if(!checkOK) {
                    	logger.error(method + "Call to checkAndGenerateCleanupListEntry failed for NetID " + lastRec.getNetID() + " - ending run");
                    	ok = false;
                    }
                } catch (Exception e1) {
                    logger.error(method + "checkAndGenerateCleanupListEntry failed for NetID " + lastRec.getNetID(), e1);
                    ok = false;
                }
            }
        }        
        return ok;
    }
    
    /**
     * Checks current employee
     * status for NetID; if not a current employee then an entry will
     * be added to table cleanup_list.
     * @param candidate the cleanup candidate to check
     * @param affilsToRemove affiliations proposed for removal; those still held in Workday are taken out
     * @return true on success, else false
     * @throws Exception if the Directory lookup fails
     */
    private boolean checkAndGenerateCleanupListEntry(CleanupCandidate candidate, ArrayList<String> affilsToRemove) throws Exception {
        // Returns false only for a Workday service error or a failed insert; exclusions and
        // deferrals return true with no row added, and an exception from the Directory lookup is
        // thrown to the caller.
        String method = programName + ".checkAndGenerateCleanupListEntry: ";
        boolean ok = true;
        // cleanupThisRecord starts true and is only ever cleared. Exclusions are tested in order:
        // trustee by NetID, then layoff, then University leave, both by EmplID; a person matching
        // several is counted only under the first match.
        boolean cleanupThisRecord = true;
        if(trustees.contains(candidate.getNetID())) {
            // Trustee - don't cleanup
            cleanupThisRecord = false;
            logger.info(method + "Excluding " + candidate.getNetID() + " who is a trustee");
            excludedTrustees++;
        } else if(layoffEmplIDs.contains(candidate.getEmplID())) {
        	// In layoff status in Workday
        	cleanupThisRecord = false;
        	logger.info(method + "Excluding " + candidate.getNetID() + " who is in layoff status in Workday");
        	excludedLayoffs++;
        } else if(leaveEmplIDs.contains(candidate.getEmplID())) {
        	// In University leave status in Workday
        	cleanupThisRecord = false;
        	logger.info(method + "Excluding " + candidate.getNetID() + " who is on University leave status in Workday");
        	excludedLeaves++;
        } else if((candidate.getDateOfDeath()==null) || (Common.isDateWithin1Year(candidate.getDateOfDeath()))) {
        	// No date of death, or date of death within one year
            logger.info(method + "Checking " + candidate.getNetID() + " with current Directory type " + candidate.getType());
            // Do not cleanup if any affiliation is active employee type
            boolean hasCurrentEmployeeAffiliation = false;
            // Query Directory
            ArrayList<AffiliationRecord> currentAffils = idMgtDB.lookupCurrentAffiliations(candidate.getNetID());
            // hasCurrentEmployeeAffiliation is read only in the future-date lookup, so it matters
            // only when the person has an EmplID and some affiliation survives the check for
            // today.
            for(final AffiliationRecord affRec : currentAffils) {
            	if(Common.isActiveEmployeeType(affRec.getAffiliation())) {
                    hasCurrentEmployeeAffiliation = true;
                } else {
                	// Retired faculty in Workday count as having a current employee affiliation
                	if (retiredFacultyEmplIDs.contains(candidate.getEmplID())) {
                	  // A retired-faculty EmplID counts only when the Directory holds at least one
                	  // affiliation that is not an active employee type; with no Directory
                	  // affiliations the flag stays false.
                	  hasCurrentEmployeeAffiliation = true;
                	}
                }
            }

            // With an empty EmplID both Workday checks are skipped and affilsToRemove stays as the
            // Directory rows gave it.
            if(candidate.getEmplID().length()>0) {
                logger.debug(method + candidate.getNetID() + " is a cleanup candidate - checking Workday for today");
                // Check Workday for today
                PersonInfo info = null;
                Date futureHireDate = null;
                List<Affiliation> affils = null;
                try {
                    // First lookup, as of today: every affiliation type the person still holds in
                    // Workday is taken off the removal list.
                    info = workday.lookupWorkerData(candidate.getEmplID());
                    affils = info.getAffiliations();
                    for(final Affiliation affil : affils) {
                        if(affilsToRemove.contains(affil.getType())) {
                            // Still an active employee so don't remove
                            logger.info(method + candidate.getNetID() + " has position with affilation " + affil.getType() + " in Workday as of today - not removing that affiliation");
                            // List.remove(Object) takes out one occurrence, so a type listed twice
                            // loses only one entry for each matching Workday affiliation.
                            affilsToRemove.remove(affil.getType());
                        }
                    }
                    // The second lookup uses the Workday Hire Date when Common.isFutureDate
                    // accepts it, otherwise todayPlus90; a hire date 20 days ahead is used as is,
                    // while a past or missing one gives 90 days ahead.
                    futureHireDate = info.getDate("Workday Hire Date");
                    if(futureHireDate==null || !Common.isFutureDate(futureHireDate)) {
                        futureHireDate = todayPlus90;
                    }
                } catch (NotFoundException nfe) {
                    logger.info(method + candidate.getNetID() + " not found in Workday as of today");
                    // Not being found today still leads to the future check at todayPlus90, so
                    // someone with a later start can keep affiliations.
                    futureHireDate = todayPlus90;
                } catch (WebServiceException e) {
                    logger.error(method + "Error attempting to look up " + candidate.getNetID() + "/" + candidate.getEmplID() + " in Workday", e);
                    // A service error, unlike not found, fails this person and with it the whole
                    // run.
                    ok = false;
                }
                // The future check is skipped once nothing is left to remove.
                if(ok && affilsToRemove.size()>0) {
                    logger.debug(method + candidate.getNetID() + " is still a cleanup candidate - checking Workday for future date of " + futureHireDate);
                    try {
                        info = workday.lookupWorkerData(candidate.getEmplID(), futureHireDate);
                        affils = info.getAffiliations();
                        for(final Affiliation affil : affils) {
                            // We need to ensure this person has at least one currently active employee/retiree affiliation
                            if(!hasCurrentEmployeeAffiliation && Common.isActiveEmployeeType(affil.getType())) {
                                logger.info(method + candidate.getNetID() + " has no current employee affiliation but has future affiliation " + affil.getType() + " - deferring cleanup");
                                // A person with no active employee affiliation in the Directory
                                // but an active employee type at the future date gets no row, even
                                // when some affiliations would still be left to remove.
                                cleanupThisRecord = false;
                            }
                            if(affilsToRemove.contains(affil.getType())) {
                                // Still an active employee so don't remove
                                logger.info(method + candidate.getNetID() + " has position with affilation " + affil.getType() + " in Workday as of " + futureHireDate + " - not removing that affiliation");
                                affilsToRemove.remove(affil.getType());
                            }
                        }
                    } catch (NotFoundException nfe) {
                        // Not being found at the future date leaves the list as the check for
                        // today left it.
                        logger.info(method + candidate.getNetID() + " not found in Workday as of " + futureHireDate, nfe);
                    } catch (WebServiceException e) {
                        logger.error(method + "Error attempting to look up " + candidate.getNetID() + "/" + candidate.getEmplID() + " in Workday as of " + futureHireDate, e);
                        ok = false;
                    }
                }
            }
            // An emptied list means every proposed affiliation is still held in Workday, so no row
            // is added.
            if(affilsToRemove.size()==0) {
                cleanupThisRecord = false;
            }
        } else {
        	// Has a date of death that fails the one-year check, so no Workday checks
        	logger.info(method + candidate.getNetID() + " has date of death " + Common.toYYYYMMDD(candidate.getDateOfDeath()) + " - not checking Workday for affiliations");
        	// Candidates on this branch keep cleanupThisRecord true and their full affiliation
        	// list, so they go on to the insert below without any Workday check.
        	excludedRecentlyDeceased++;
        }
        // A row is inserted only when no Workday service error occurred for this person;
        // cleanupCnt counts successful inserts only.
        if(ok && cleanupThisRecord) {
            // Add to list
            logger.info(method + "Adding " + candidate.getNetID() + " to cleanup list removing affiliations " + Common.listToString(affilsToRemove));
            try {
                // queryDate is inherited from the base class; cleanupDate was set in init.
                deprovisioningDB.addToCleanupList(candidate, queryDate, cleanupDate, affilsToRemove);
                cleanupCnt++;
            } catch (Exception e) {
                logger.error(method + "Failed to insert row into cleanup_list for " + candidate.getNetID(), e);
                ok = false;
            }
        }
        return ok;
    }
    /**
     * Exit status 16 means init or process failed, and 0 means success.
     */
    public static void main(String[] args) {
        System.out.println("Start time: " + (new Date()));
        StaffCleanupPrelim me = new StaffCleanupPrelim();        
        boolean ok = me.init();
        // Calling init here first ends the program before any database step when configuration or
        // a lookup fails; process then reuses this cached result.
        if(!ok) {
            System.err.println("Terminating because initialization failed - see log");
            System.exit(16);
        }        
        ok = me.process();
        System.out.println("End time: " + (new Date()));
        System.out.println("All done, ok=" + ok);
        if(ok) {
            System.exit(0);
        } else {
            System.exit(16);
        }
    }
}
