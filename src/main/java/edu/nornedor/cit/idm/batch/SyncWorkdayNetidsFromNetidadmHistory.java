/*
 * Copies netids from IdM into Workday account names for emplids that changed in Workday since the
 * last recorded run. process() reads the last run time from JobControl, gathers emplids from both
 * the emplid-change and worker-data-change lookups into one set, resolves each emplid to a netid
 * through IdMgtDB, and writes it to Workday only when the current account name differs.
 * Per-outcome counters are kept on the instance and reset by init(). JobControl is advanced to
 * this run's start time only when numErrors is zero, so a run with errors leaves the same window
 * to be covered again next time.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayAccountMissingException;
import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/*
 * collects the emplids touched in workday (emplid changes and business process events) since the
 * last JobControl run time, looks up each one's netid in IdM, and writes it out to the workday
 * account name where that differs.  JobControl is only updated when the run had no errors.
 */

public class SyncWorkdayNetidsFromNetidadmHistory extends BatchJob {

	private IdMgtDB idm;
	private Workday workday;
	/**
	 * Start of the change window, read from JobControl in process().
	 */
	private Date lastRun;

	private Date startTime = null;
	private int numNetids = 0;
	private int numNotInWorkday = 0;
	private int numNullWorkdayAcct = 0;
	private int numAlreadySetInWorkday = 0;
	private int numWritten = 0;
	private int numErrors = 0;
	/**
	 * Only numErrors decides whether JobControl is updated; the other counters are just logged.
	 */
	private int numDupes = 0;
	
	private Set<String> emplidsToProcess = new HashSet<String>();
	/**
	 * Keyed by "emplid:netid"; a pair is added after a success or a NotFoundException, but not
	 * after a missing account or another failure.
	 */
	private Set<String> emplidsAndNetidsAlreadyProcessedThisTime = new HashSet<String>();

	public SyncWorkdayNetidsFromNetidadmHistory() {
		super();
		setApplicationCode("WS");
	}

	public SyncWorkdayNetidsFromNetidadmHistory(String propertiesFile) {
		super(propertiesFile);
		setApplicationCode("WS");
	}
	
	/**
	 * Resets all counters and sets, then builds IdMgtDB and Workday from the loaded properties;
	 * any failure, including IdMgtDB reporting not valid, is logged and returned as false.
	 */
	public boolean init() {
		
		String method = programName + ".init: ";
		
		try {
				
				startTime = new Date();
				logger.info(method + "Start time=" + startTime  + ", propertiesFile=" + propertiesFileName);				

	        if (!super.init())
	        		throw new Exception("super.init(): returned false");
	        
	        numNetids = 0;
	        numNotInWorkday = 0;
	        numAlreadySetInWorkday = 0;
	        numWritten = 0;
	        numErrors = 0;
	        numDupes = 0;
	        numNullWorkdayAcct = 0;
			
	        emplidsAndNetidsAlreadyProcessedThisTime.clear();
	        
	        emplidsToProcess.clear();
	        
	        idm = new IdMgtDB(applicationCode);
	        idm.setProperties(getProperties());
	        
	        if (!idm.isValid())
	        		throw new Exception("IdMgtDB reports not valid");

			workday = new Workday(getProperties());
			
			return true;

		} catch (Exception e) {
			logger.error(method + " failed: " + e);
			return false;
		}
        
	}

	public boolean process() {
		
		String method = programName + ".process: ";
		
        boolean ok = true;
		
        try {
        		if (!init())
        			throw new Exception("init() returned false; aborting...");
        		
        		
        	    // lastRun must be read before loading, since both loaders use it as the start of
        	    // their window.
        	    JobControl jobControl = idm.getJobControl(applicationCode);
        	    this.lastRun = jobControl.getRunTimeDate();
				logger.info(method + "Last runtime from JobControl is " + lastRun);
				
				idm.persistentConnect();
				
				// loadEmplidsTouchedBy(Foo)() all add to the set, so no chance of duplicates here
				
				loadEmplidsTouchedBySoa(lastRun);
				// Taken before the business-process load so the next log line shows only emplids
				// that load added; e.g. 10 here plus 6 events with 2 overlaps gives a set of 14
				// and logs 4.
				int numEmplidChanges = this.emplidsToProcess.size();
				logger.info(method + "Emplids touched in workday since " + lastRun + ": " + numEmplidChanges);
				
				loadBusinessProcessEventsSince(lastRun);
				logger.info(method + "BP events in workday since " + lastRun + ": " + (emplidsToProcess.size()-numEmplidChanges));

			processEmplidsFromWorkday();

        	    // All done     
            Date endTime = new Date();
            long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000l;
            
            logger.info(method + "Completed at " + endTime + " (" +  elapsedSeconds + " seconds)");				

            logger.info(method + "Number of emplids from workday: " + emplidsToProcess.size());
            logger.info(method + "Number of attempts: " + numNetids);
            logger.info(method + "Number written to workday: " + numWritten);
            logger.info(method + "Number already correct/not modified in workday: " + numAlreadySetInWorkday);
            logger.info(method + "Number not found in workday: " + numNotInWorkday);
            logger.info(method + "Number in workday but missing accounts: " + numNullWorkdayAcct);
            logger.info(method + "Number of distinct emplids processed: " + emplidsAndNetidsAlreadyProcessedThisTime.size());
            logger.info(method + "Number of duplicate emplids skipped: " + numDupes);
            logger.info(method + "Number of errors: " + numErrors);
             
             // Only exceptions counted in syncNetidForEmplid stop this update; failed netid
             // lookups, skipped malformed emplids, not-found and missing-account cases do not.
             if (numErrors==0) { 
             		logger.info(method + " No errors; updating JobControl");
	            jobControl = new JobControl();
	            jobControl.setApp(this.applicationCode);
	            // The new run time is this run's start, so changes made in Workday while the run
	            // was going fall into the next window.
	            jobControl.setRunTime(Common.getJobControlTimestamp(startTime));
	            jobControl.setJobControl(Common.getTimeStamp(startTime));
	            jobControl.setMessage(Common.ERRMESSAGE[0]);
	            idm.writeJobControl(jobControl);
	             
	            logger.info(method + "Successfully updated JobControl");
             } else {
            	 	     // if there are errors, do *not* update JobControl
            	 		logger.error(method + "Run completed, but with errors (" + numErrors +  "); not updating jobControl (so we can try again next time)");
             		logger.info(method + "Errors detected, sending Email notification");
                 sendEmail(getClass()  + " completed, but with errors: " + numErrors);
                 ok=false;
             }
             
             logger.info(method + "Completed, ok=" + ok);

         } catch (Exception e) {
             logger.error(method + "Unhandled exception: " + e);
             logger.info(method + "Failed, sending Email notification");
             sendEmail(getClass() + " error: " + e);
             ok = false;
         } finally {
        	 		// Any close failure is ignored, including when init failed before idm was
        	 		// built, so ok reflects only the run itself.
        	 		try {
        	 			idm.persistentClose();
        	 		} catch (Exception e) {
        	 			// don't care
        	 		}
         }
        
        return ok;
        		
	}
	
	/**
	 * Covers sinceWhen up to now; adding to a set means an emplid seen in several events is queued
	 * once.
	 */
	public void loadEmplidsTouchedBySoa(Date sinceWhen) throws Exception {
		
		ArrayList<WorkerDataChangeInfo> emplidEvents = workday.lookupEmplidChanges(sinceWhen, new Date());
				
		for (WorkerDataChangeInfo c:  emplidEvents) {
			emplidsToProcess.add(c.getEmplid());
		}
		
	}
	
	public void loadBusinessProcessEventsSince(Date sinceWhen) throws Exception {
		
		ArrayList<WorkerDataChangeInfo> bpEvents = workday.lookupWorkerDataChanges(sinceWhen, new Date());
		
		for (WorkerDataChangeInfo c: bpEvents) {
			emplidsToProcess.add(c.getEmplid());
		}
	}
	
	public Set<String> getEmplidsToBeProcessed() {
		return emplidsToProcess;
	}
	/**
	 * process() calls init(), which clears whatever set this field holds, so a set given here
	 * before process() is emptied.
	 */
	public void setEmplidsToBeProcessed(Set<String> newList) {
		emplidsToProcess = newList;
	}
	
	/**
	 * Each emplid is queued only once per run, so each pair reaches syncNetidForEmplid at most
	 * once here.
	 */
	public void processEmplidsFromWorkday() {
		
		String netid=null;
		for (String emplid: emplidsToProcess) {

			// Only exactly seven digits pass, e.g. "1234567" is synced while "W123456" or
			// "12345678" is logged and skipped.
			if (emplid.matches("[0-9]{7}")) {
			
				try {
					
					// A missing netid is thrown so it follows the same warn-and-continue path as a
					// failed lookup; neither adds to numErrors.
					netid = idm.getNetid(emplid);
					
					if (netid == null) {
						throw new Exception("null netid for emplid [" + emplid + "]");
					}
	
					numNetids++;
					syncNetidForEmplid(netid, emplid);
	
				} catch (Exception e) {
					// not a big deal; log it and move on
					logger.warn("couldn't lookup netid for emplid [" + emplid + "]: " + e);
				}
				
			} else  {
				logger.info("skipping malformed (temporary W?) emplid [" + emplid + "]");
			}

		}
		
	}
	
	/**
	 * Reads the current Workday account name and writes the netid only when it differs, sorting
	 * the outcome into one counter.
	 */
	private void syncNetidForEmplid(String netid, String emplid) {
		
		String emplidAndNetid = emplid + ":" + netid;
		String changeDesc = emplidAndNetid;
		
		if (emplidsAndNetidsAlreadyProcessedThisTime.contains(emplidAndNetid)) {
			logger.info(changeDesc + " already processed; skipping");
			numDupes++;
			return;  // avoid hammering the network & slowing ourselves down again with >1 per person
		}
		
		try {
			
			if (emplid == null || emplid.isEmpty()) {
				throw new NotFoundException("Null/empty emplid");
			}
			String existingWorkdayAccountName = workday.lookupAccountNameByEmplid(emplid);  // may fail (if not found, or if there's no account)
			// netid is never null here since the caller rejects null; a null existing name counts
			// as different and gets written, e.g. netid "ab12" over null.
			if (!netid.equals(existingWorkdayAccountName)) {
				workday.writeNetidByEmplid(netid, emplid);
				logger.info(changeDesc + " wrote account name [" + netid + "] over existing [" + existingWorkdayAccountName + "]");
				numWritten++;
			} else {
				logger.info(changeDesc + " existing workday account name [" + existingWorkdayAccountName + "] already correct; leaving it alone");
				numAlreadySetInWorkday++;
			}
			
			emplidsAndNetidsAlreadyProcessedThisTime.add(emplidAndNetid);
	
		} catch (NotFoundException em) {
			// not an error worth logging even as an exception nor error nor even warning, since it's common for people to just not be in workday
			logger.info(changeDesc + " not in workday; skipping: " + em );
			// Recorded as processed so the pair is not looked up again in this run.
			emplidsAndNetidsAlreadyProcessedThisTime.add(emplidAndNetid);
			numNotInWorkday++;
		} catch (WorkdayAccountMissingException we) {
			// not an error worth logging as error, since it's quite common for people to exist without accounts
			logger.warn(changeDesc + " - workday account missing: " + we );
			// Not added to the processed set and not counted as an error, so JobControl can still
			// advance.
			numNullWorkdayAcct++;
		} catch (Exception e) {
			logger.error(changeDesc + " error processing; failed: ", e);
			// The one place that blocks the JobControl update for this run.
			numErrors++;
		}
		
	}
	
	public int getNumErrors() {
		return numErrors;
	}
	
		/**
		 * init() resets numErrors, so this only affects a run if called after init() and before
		 * the JobControl check.
		 */
		public void injectFakeErrorForTestingPurposes() {
		numErrors++;
	}
	
	/**
	 * One optional arg names the properties file; further args are ignored.
	 */
	public static void main(String[] args) {
		SyncWorkdayNetidsFromNetidadmHistory me = null;
		
        if (args.length > 0) {
            me = new SyncWorkdayNetidsFromNetidadmHistory(args[0]);
        } else {
            me = new SyncWorkdayNetidsFromNetidadmHistory();
        }
        
        boolean ok = me.process();
        
        System.out.println("All done. ok:" + ok);
        
	}

}
