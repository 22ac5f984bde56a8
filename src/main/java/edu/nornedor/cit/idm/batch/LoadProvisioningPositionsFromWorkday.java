/*
 * Brings the stored provisioning positions and job OUs into line with the worker data source for a
 * queue of emplids. process() calls init() to reset counters and build the ProvisioningMaster, its
 * IdMgtDB and the workday client. It then opens a persistent connection and pings both ends. Next
 * it fills the queue from a file or from the org-members lookup and handles each emplid in turn.
 * Each emplid either completes or is counted as an error. Any error makes process() return false
 * and send an email, and the persistent connection is closed in finally.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LoadProvisioningPositionsFromWorkday extends BatchJob {

	protected ProvisioningMaster pm = null;		
	protected WorkdayInterface workday = null;	
	
	protected Date startTime = null;
	protected int numAttempts = 0, numCompleted = 0, numErrors = 0;
	
	protected String loadFromFile = null;
	protected boolean loadFromFileMode = false;

	/**
	 * This value is passed as the requester to both the position synchronization and the job-OU
	 * update.
	 */
	protected String netidMakingThisRequest = "";
	
	/**
	 * init() replaces this list, and process() calls init(), so a queue set before process() is
	 * discarded and refilled there.
	 */
	protected List<String> emplidsToProcess = new ArrayList<String>();
	
	public LoadProvisioningPositionsFromWorkday() {
		super();
		setApplicationCode("WP");
		this.netidMakingThisRequest = "WP";
	}
	public LoadProvisioningPositionsFromWorkday(String propertiesFile) {
		super(propertiesFile);
		setApplicationCode("WP");
		this.netidMakingThisRequest = "WP";
	}
	
	/** By default, this job loads provisioning positions for all emplids in org_members that have netids.
	 * Alternatively, a file listing the emplids to process can be given.
	 * 
	 * @param propertiesFile
	 * @param fileOfEmplids -- file of emplids to pull from Workday instead.
	 */
	public LoadProvisioningPositionsFromWorkday(String propertiesFile, String fileOfEmplids) {
		this(propertiesFile);
		this.loadFromFile = fileOfEmplids;
		// In file mode, process() reads emplids from this file instead of querying org_members.
		this.loadFromFileMode = true;
	}
	
	public List<String> getEmplidsToProcess() {
		return emplidsToProcess;
	}
	/**
	 * The caller's collection is copied into a new list; a null gives an empty queue and logs the
	 * count as null.
	 */
	public void setEmplidsToProcess(Collection<String> newRecs) {
		emplidsToProcess = new ArrayList<String>();
		if (newRecs != null) { emplidsToProcess.addAll(newRecs); }
		logger.info("loaded this many emplids to process: "+(newRecs == null ? null : newRecs.size()));
	}
	
	/**
	 * The steps must run in this order. The ProvisioningMaster and Affiliation setup both need the
	 * validated IdMgtDB. Any failure is logged and turned into false instead of being thrown.
	 */
	public boolean init () {
		try {
			startTime = new Date();
			logger.info("Start time="+startTime+", propertiesFile="+ this.propertiesFileName);
			if(! super.init()) { 
				throw new Exception("super.init(): returned false");
			}
			numAttempts = 0; numCompleted = 0; numErrors = 0; 
			emplidsToProcess = new ArrayList<String>();
			IdMgtDB idm = new IdMgtDB();
			idm.setProperties(this.getProperties());
			idm.setApplicationCode(this.applicationCode);
			if(! idm.isValid()) { throw new Exception("IdMgtDB reports invalid, aborting!"); }
			Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
			pm = new ProvisioningMaster();
			pm.setIdmDb(idm);
			workday = new Workday(this.getProperties());
			return true;
		} catch(Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
	}

	/**
	 * Makes sure that the job appointments in the database match what's in Workday
	 * for every emplid in the queue.
	 */
	public boolean process() {
		boolean ok = true;
		try {
			if(! this.init()) { throw new Exception("init() returned false; aborting..."); }
			// The persistent connection is opened before ping() and the queue load, so both use
			// it.
			this.persistentConnect(); this.ping();
			if (loadFromFileMode) {
				logger.info("Load from file mode - loading emplids from file: "+loadFromFile+" ... ");
				this.setEmplidsToProcess(parseListOfEmplidsFromFile(loadFromFile));
			} else {
				this.loadEmplidsWhoHavePositions();
			}
			this.processEmplidsInQueue();
	
			Date endTime = new Date();
			// Whole seconds only: 2500 ms elapsed is logged as 2.
			long elapsedSeconds = ((endTime.getTime() - startTime.getTime())/1000);
			logger.info("Completed at "+endTime+" ("+elapsedSeconds+" seconds)");
			logger.info("Number of emplids in queue: "+emplidsToProcess.size());
			logger.info("Number of attempts: "+numAttempts);
			logger.info("Number successfully completed: "+numCompleted);
			logger.info("Number of errors: "+numErrors);
			if(numErrors > 0) {
				logger.info("Errors detected, sending Email notification");
				this.sendEmail(this.getClass()+" completed, but with errors: "+numErrors);
				ok = false;
			}
			logger.info("Completed, ok=" + ok);
		} catch(Exception e) {
			logger.error("Unhandled exception: ", e);
			logger.info("Failed, sending Email notification");
			this.sendEmail(this.getClass()+" error: "+e);
			ok = false;
		} finally {
			// pm is null only if init() failed before creating it; in that case no connection was
			// opened and there is nothing to close.
			if (pm != null) { this.persistentClose(); }
		}

		return ok;
	}
	
	// tests connectivity of the database and Workday
	public void ping() throws Exception {
		// Either ping throwing ends process() through its catch block, before any emplid is
		// handled.
		pm.ping(); 
		workday.ping();
	}
	
	public void persistentConnect() throws Exception {
		pm.persistentConnect();
	}
	public void persistentClose() {
		pm.persistentClose();
	}
	
	public void loadEmplidsWhoHavePositions() throws Exception {
		logger.info("Loading all emplids in org_members that have netids ... ");
		this.setEmplidsToProcess(pm.getIdmDb().lookupAllEmplidsOfPeopleInOrgMembersWhoHaveNetids());
	}
	
	public void processEmplidsInQueue() {
		for(String emplid: emplidsToProcess) {
			this.processEmplid(emplid);
		}
	}
	
	/**
	 * Looks up the worker in Workday and synchronizes their provisioning positions and job OUs.
	 * 
	 * @param emplid
	 */
	public void processEmplid(String emplid) {
		// numAttempts rises for every emplid, and exactly one of numCompleted or numErrors
		// follows. So numAttempts = numCompleted + numErrors when the loop ends.
		try {
			numAttempts++;
			PersonInfo pi = workday.lookupWorkerData(emplid);
			String netid = pi.getNetid();
			// A worker without a netid can't be keyed in the database. It is thrown as an error so
			// that it counts in numErrors and is logged.
			if(netid == null || netid.isEmpty()) {
				throw new Exception(pi+" netid missing from workday, skipping since that's weird...");
			}
			
			// map this PersonInfo onto a list of Job objects.
			List<Job> jobList = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
						
			// bring the stored provisioning positions in line with Workday
			pm.getIdmDb().synchronizeProvisioningPositions(netid, emplid, jobList, netidMakingThisRequest);

			// Uses the same jobList as the position sync. numCompleted rises only if both updates
			// finish without throwing.
			pm.updateJobOusForNetid(netid, jobList, netidMakingThisRequest);
			numCompleted++;
		} catch(Exception e) {
			logger.error(emplid+" - error processing; failed: "+e, e);
			numErrors++;
		}
	}

	public int getNumErrors() { return numErrors; }
	public int getNumAttempts() { return numAttempts; }
	public int getNumCompleted() { return numCompleted; }
	
	public static void main(String[] args) {
		LoadProvisioningPositionsFromWorkday me = null;
		// Two or more arguments give a properties file and an emplid file, one gives only the
		// properties file, and none uses the superclass default.
		if(args.length > 1) {
			me = new LoadProvisioningPositionsFromWorkday(args[0], args[1]);
		} else if(args.length > 0) {
			me = new LoadProvisioningPositionsFromWorkday(args[0]);			
		} else { 
			me = new LoadProvisioningPositionsFromWorkday();
		}
		boolean ok = me.process();
		System.out.println("All done. ok:"+ok);
	}
	
}
