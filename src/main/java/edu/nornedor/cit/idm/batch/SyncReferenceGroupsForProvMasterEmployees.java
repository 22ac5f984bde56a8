/*
 * Syncs IdM reference groups, one netid at a time, for a set of netids loaded from the person
 * lookup. process() drives the run: init() resets the counters and builds the syncer, lookup and
 * throttler, then the job opens a persistent connection, pings, calls loadNetids() and walks the
 * queue, and finally logs totals and sends an email if any errors were counted. Each netid is
 * resolved to a PersonInfo and passed to an additive sync, with a throttled delay after each
 * success. The fields are protected and loadNetids() is public, so a subclass can swap the netid
 * source and share the same counters and queue. prov, lookup and throttler stay null until init()
 * runs, so the other methods depend on it having run first.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.ResponseTimeBasedThrottler;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/*
 * syncs the IdM datastores (reference groups) for the netids of people in org_members
 * or provisioning_master_prod, optionally limited to netids matching a filter regex.
 */

public class SyncReferenceGroupsForProvMasterEmployees extends BatchJob {

	protected IdmDatastoreSyncer prov = null;
	protected PersonDataOfRecordLookup lookup = null;
	
    protected ResponseTimeBasedThrottler throttler = null;
	
	protected String onlyProcessNetidsMatchingThisRegex = null;
	protected Date startTime = null;
	protected int numAttempts = 0;
	protected int numCompleted = 0;
	protected int numErrors = 0;
	/**
	 * With a filter regex set, setNetidsToBeProcessed adds into this set; without one, it replaces
	 * the field with the caller's set, so the two share one object.
	 */
	protected Set<String> netidsToProcess = new HashSet<String>();
	
	public SyncReferenceGroupsForProvMasterEmployees() {
		super();
		setApplicationCode("WS");
	}

	public SyncReferenceGroupsForProvMasterEmployees(String propertiesFile) {
		super(propertiesFile);
		setApplicationCode("WS");
	}
	
	public SyncReferenceGroupsForProvMasterEmployees(String propertiesFile, String onlyProcessNetidsMatchingThisRegex) {
		super(propertiesFile);
		setApplicationCode("WS");
		setNetidFilterRegex(onlyProcessNetidsMatchingThisRegex);
	}

	public void setNetidFilterRegex(String onlyProcessNetidsMatchingThisRegex) {
		this.onlyProcessNetidsMatchingThisRegex = onlyProcessNetidsMatchingThisRegex;
	}

	public String getNetidFilterRegex() {
		return this.onlyProcessNetidsMatchingThisRegex;
	}
	
	/**
	 * Returns false instead of throwing, so process() can turn a failed setup into one logged
	 * abort.
	 */
	public boolean init() {

		try {
			
			startTime = new Date();
			logger.info("Start time=" + startTime  + ", propertiesFile=" + propertiesFileName);				


	        if (!super.init())
	        		throw new Exception("super.init(): returned false");
	        
	        numAttempts = 0;
	        numCompleted = 0;
	        numErrors = 0;
			
	        // Needed because a filtered load adds to the existing set, so a second process() would
	        // otherwise keep the last run's netids; after an unfiltered load this empties the set
	        // the caller passed in.
	        netidsToProcess.clear();

	        prov = new IdmDatastoreSyncer(getProperties());
	        
	        lookup = new PersonDataOfRecordLookup(getProperties());

	        // These settings shape the delay that addEventAndDelay() applies after each successful
	        // sync in processNetidsInQueue.
	        throttler = new ResponseTimeBasedThrottler();
			throttler.setAverageOverHowMany(2);
			throttler.setMaxDelayMs(20000);
			throttler.setSlowDownIfAboveMs(8000);
			throttler.setSpeedUpIfBelowMs(4000);
			throttler.setUpdateEveryHowMany(3);
			
			return true;

		} catch (Exception e) {
			logger.error("init failed: " + e);
			return false;
		}
        
	}

	/**
	 * Returns false if init fails, if any step throws, or if numErrors ends above zero;
	 * persistentClose runs in every case.
	 */
	public boolean process() {
        boolean ok = true;
		
        try {
        		if (!init())
        			throw new Exception("init() returned false; aborting...");
        		
        		persistentConnect();
        		
        		ping();

        		loadNetids();
        		processNetidsInQueue();
        	 
            // All done     
        		Date endTime = new Date();
        		// Integer division truncates, e.g. 125400 ms gives 125 seconds.
        		long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000l;
        		
        		logger.info("Completed at " + endTime + " (" +  elapsedSeconds + " seconds)");				

        		logger.info("Number of netids in queue from workday: " + netidsToProcess.size());
        		logger.info("Number of attempts: " + numAttempts);
        		logger.info("Number successfully completed: " + numCompleted);
        		logger.info("Number of errors: " + numErrors);
         
         	// numErrors also includes anything a subclass counted while loading netids, such as
         	// skipped malformed input.
         	if (numErrors>0) {
         		logger.info("Errors detected, sending Email notification");
             sendEmail(getClass()  + " completed, but with errors: " + numErrors);
             ok=false;
         	}
             
         	logger.info("Completed, ok=" + ok);

        } catch (Exception e) {
            logger.error("Unhandled exception: ", e);
            logger.info("Failed, sending Email notification");
            sendEmail(getClass() + " error: " + e);
            ok = false;
        } finally {
        		persistentClose();
        }
        
        return ok;
        		
	}
	
	public void ping() throws Exception {
		prov.ping();
	}

	public void persistentConnect() throws Exception {
		prov.persistentConnect();
	}
	/**
	 * Catches everything so a failure here cannot replace the result or the exception of the
	 * finally block it runs in.
	 */
	public void persistentClose() {
		try {
			prov.persistentClose();
		} catch (Exception e) {
			logger.error("failure during persistentClose(): " + e , e);
		}
	}


	public void loadNetidsFromOrgMembers() throws Exception {
		
		logger.info("Loading all NetIDs corresponding to emplids in org_members...");
		
		setNetidsToBeProcessed(lookup.getIdm().lookupAllNetidsOfPeopleInOrgMembers());
	}
	public void loadNetidsOfPeopleInOrgMembersOrProvMasterProd() throws Exception {
		
		logger.info("Loading all NetIDs corresponding to emplids in org_members , or, who are not in org_members but who are in provisioning_master_prod ...");
		
		setNetidsToBeProcessed(lookup.getIdm().lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd());
	}

	/**
	 * The default source; a subclass overrides this to load netids from somewhere else.
	 */
	public void loadNetids() throws Exception {

			loadNetidsOfPeopleInOrgMembersOrProvMasterProd();

		}
	
	public Set<String> getNetidsToBeProcessed() {
		return netidsToProcess;
	}
	/**
	 * matches() needs the whole string to match, e.g. regex "a.*" with {ab1, cd2} adds only ab1
	 * and logs 1 of 2 candidates.
	 */
	public void setNetidsToBeProcessed(Set<String> newList) {
		if (onlyProcessNetidsMatchingThisRegex != null) {
			int omitted=0, included=0;
			for (String candidate:newList) {
				if (candidate.matches(onlyProcessNetidsMatchingThisRegex)) {
					this.netidsToProcess.add(candidate);
					included++;
				} else {
					omitted++;
				}
			}
			logger.info("Loaded [" + included + "] netids matching pattern [" + onlyProcessNetidsMatchingThisRegex + "], out of [" + newList.size() + "] total candidates.");
		} else {
			this.netidsToProcess = newList;
		}
		logger.info("NetID queue set with: " + this.netidsToProcess.size());
	}
	
	/**
	 * A failure is logged and counted and the loop moves on; the delay applies only after a
	 * success, so attempts equal completions plus errors for this loop.
	 */
	public void processNetidsInQueue() {
		
		throttler.reset();
		
		for (String netid: netidsToProcess) {

			try {

				numAttempts++;

				processNetid(netid);

				numCompleted++;
				throttler.addEventAndDelay();

			} catch (Exception e) {
				logger.error(netid + " error processing; failed: " + e , e);
				numErrors++;
			}
			

		}
		
	}
	
	/**
	 * Uses the applicationCode "WS" set by every constructor; any lookup or sync exception goes up
	 * to the loop, which counts it as an error.
	 */
	public void processNetid(String netid) throws NotFoundException, Exception {
		
		PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
		
		prov.additiveSyncIdmDataStores(pi, applicationCode);

	}
	public int getNumErrors() {
		return numErrors;
	}
	public int getNumAttempts() {
		return numAttempts;
	}
	public int getNumCompleted() {
		return numCompleted;
	}
	
	/**
	 * With no args the default properties are used, one arg names the properties file, and a
	 * second adds the netid filter regex; further args are ignored.
	 */
	public static void main(String[] args) {
		SyncReferenceGroupsForProvMasterEmployees me = null;
		
        if (args.length > 1) {
        		me = new SyncReferenceGroupsForProvMasterEmployees(args[0], args[1]);
        } else if (args.length > 0) {
            me = new SyncReferenceGroupsForProvMasterEmployees(args[0]);
        } else {
            me = new SyncReferenceGroupsForProvMasterEmployees();
        }
        
        boolean ok = me.process();
        
        System.out.println("All done. ok:" + ok);
	}

}
