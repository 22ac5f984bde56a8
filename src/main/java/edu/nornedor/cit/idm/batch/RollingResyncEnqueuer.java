/*
 * Enqueues a resync change for every netid in a set, spreading the changes over consecutive days
 * so that no day gets more than maxPerDay of them. main builds the job, then process() runs
 * init(), which resets the counters and creates the IdMgtDB and ChangesDB handles. process() then
 * connects and pings both handles and fills netidsToProcess, either from a file or from two
 * IdMgtDB lookups. It walks the set through processNetid, which advances the shared enqueueDate
 * and per-day counter. The run ends with logged totals and an email if any netid failed, and a
 * finally block closes the connections.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * rolling Resync / Nightly Resync.
 * 
 * Adds a change to the changes table for each netid, with an effdt starting
 * tomorrow and rolling over to the next day once maxPerDay is reached.
 */
public class RollingResyncEnqueuer extends BatchJob {

	protected IdMgtDB idm = null;
	protected ChangesDB changes = null;
	
	protected Date startTime = null;  
	protected int numAttempts = 0;
	protected int numCompleted = 0;  
	protected int numErrors = 0;

	protected String loadFromFile = null;
	protected boolean loadFromFileMode = false;
	
	protected String netidMakingThisRequest = "";
	/**
	 * A set, so a netid returned by both lookups is enqueued only once; HashSet iteration order is
	 * unspecified, so which netids land on which day is not fixed from run to run.
	 */
	protected Set<String> netidsToProcess = new HashSet<String>();

	/**
	 * max that can happen in a single day.
	 */
	protected int maxPerDay = 2000;
	
	/**
	 * Number of changes already given the current enqueueDate; processNetid moves to the next day
	 * once this reaches maxPerDay.
	 */
	protected int soFarCurrentEnqueueDay = 0;
	
	/**
	 * Starts at the beginning of tomorrow; init() recomputes it so each run starts from its own
	 * tomorrow.
	 */
	protected Date enqueueDate = dayAfter(new Date());
	
	{setApplicationCode("RR");}
	
	/**
	 * default constructor
	 */
	public RollingResyncEnqueuer() {
		super();
		netidMakingThisRequest = "RR";			
	}

	public RollingResyncEnqueuer(String propertiesFile) {
		super(propertiesFile);
		netidMakingThisRequest = "RR";		
	}

	/**
	 * version that loads netids from a file
	 * @param propertiesFile pointer to app.properties, or null
	 * @param fileOfNetids file containing the netids to process
	 */
	public RollingResyncEnqueuer(String propertiesFile, String fileOfNetids)  {
		// The flag set here decides in process() whether the netids come from the file or from the
		// two database lookups.
		this(propertiesFile);
		loadFromFile = fileOfNetids;
		loadFromFileMode = true;
	}



	/**
	 * return the day after the passed in date, truncated to the day.
	 * 
	 * @param d
	 * @return
	 */
	public static Date dayAfter(Date d) {
		// Adds one calendar day. Called at 14:30 on day N, this reaches 14:30 on day N+1, then
		// truncates to day N+1.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return DateFormatConverter.truncate(cal.getTime());
	}

	
	public Set<String> getNetidsToProcess() {
		return netidsToProcess;
	}

	/**
	 * Replaces the set with a copy; the HashSet copy constructor throws on a null collection
	 * before the null branch of the log message is reached.
	 */
	public void setNetidsToProcess(Collection<String> newRecs) {
		this.netidsToProcess = new HashSet<String>(newRecs);
		logger.info("loaded this many netids to process: "+(newRecs==null ? null : newRecs.size()));
	}

	/**
	 * Adds to the current set, so duplicates collapse and the logged number of additional netids
	 * can be larger than the real growth of the set.
	 */
	public void addNetidsToProcess(Collection<String> newRecs) {
		this.netidsToProcess.addAll(newRecs);
		logger.info("loaded "+(newRecs==null ? null : newRecs.size()) + " additional netids to process, bringing total to: "+ netidsToProcess.size() );
	}



	public boolean init() {
		try {
			startTime = new Date();  
			logger.info("Start time="+startTime +", propertiesFile=" +super.propertiesFileName);
			if (!super.init()) {
				throw new Exception("super.init(): returned false");
			}

			numAttempts = 0;
			numCompleted = 0;  
			numErrors = 0;

			// process() calls init() first, so any netids set on the job before process() are
			// discarded here.
			netidsToProcess = new HashSet<String>();
			
			soFarCurrentEnqueueDay = 0;
			enqueueDate = dayAfter(new Date());

			idm = new IdMgtDB();
			idm.setProperties(this.getProperties());
			idm.setApplicationCode(this.applicationCode);
			if (!idm.isValid()) {
				throw new Exception ("IdMgtDB reports invalid, aborting!");
			}

			changes = new ChangesDB();
			// Built from the already validated idm, so idm has to be created first.
			changes.loadPropertiesFromOtherIdmDbConnection(idm);

			return true;

		} catch (Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
	}

	public boolean process() {
		boolean ok = true;
		try {

			if (!init()) {
				throw new Exception("init() returned false; aborting...");
			}

			// Connecting and pinging before loading means a bad connection aborts the run before
			// any change is enqueued.
			persistentConnect();
			ping();

			if (loadFromFileMode) {
				logger.info("Load from file mode - loading netids from file: " + loadFromFile +" ... ");
				// File mode replaces the set, while the other branch adds both lookup results
				// together.
				this.setNetidsToProcess(parseListOfNetidsFromFile(loadFromFile));				
			} else  {
				loadNetidsWhoHavePositions();
				loadNetidsWhoAreProvMasterActiveEmployees();
			}
			
			processNetidsInQueue();

			Date endTime = new Date();
			long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
			logger.info("Completed at "+ endTime+ " ("+elapsedSeconds+" seconds)");
			logger.info("Number of netids in queue: "+netidsToProcess.size());
			logger.info("Number of attempts: "+ numAttempts);
			logger.info("Number successfully completed: "+ numCompleted);
			logger.info("Number of errors: "+ numErrors);
			// Only errors make the run fail; every attempt ends as completed or as an error, so
			// attempts equal completed plus errors.
			if (numErrors > 0) {
				logger.info("Errors detected, sending Email notification");
				sendEmail(this.getClass() + " completed, but with errors: "+numErrors);
				ok = false;
			} 
			logger.info("Completed, ok="+ok);
		} catch (Exception e) {
			logger.error("Unhandled exception: ",e);
			logger.info("Failed, sending Email notification");
			sendEmail(this.getClass() + " error: "+e);
			ok = false;
		} finally {
			// Runs even when init() failed; persistentClose checks each handle for null.
			persistentClose();
		}
		return ok;
	}


	public void ping() throws Exception  {
		idm.ping();
		changes.ping();
	}

	/**
	 * call this in a try-finally to import potentially many records reliably.
	 * @throws Exception 
	 */ 
	public void persistentConnect() throws Exception {
		idm.persistentConnect();
		changes.persistentConnect();
	}

	public void persistentClose() {
		// init() may have failed before these were created
		if (idm != null) {
			idm.persistentClose();
		}
		if (changes != null) {
			changes.persistentClose();
		}
	}


	
	public void loadNetidsWhoHavePositions() throws Exception {
		logger.info("Loading all netids that have positions ... ");
		Collection<String> newRecs = idm.lookupNetIDsWithPositions();
		this.addNetidsToProcess(newRecs);
	}
	
	public void loadNetidsWhoAreProvMasterActiveEmployees() throws Exception {
		logger.info("Loading all netids that have positions ... ");
		Collection<String> newRecs = idm.lookupNetIDsWithActiveEmployeeFlag();
		this.addNetidsToProcess(newRecs);
	}


	public void processNetidsInQueue()  {
		for (String netid: netidsToProcess) {
			processNetid(netid);			
		}
	}

	   /**
	    * Do this for each user by netid.
	    * @param netid
	    */
	public void processNetid(String netid) {
		try {

			numAttempts++;
			
			// Checked before enqueuing. With maxPerDay 2000 and 4500 netids, the first 2000 get
			// tomorrow, the next 2000 the day after, and the last 500 the third day. With
			// maxPerDay 0 or less, every netid rolls the date forward and gets a day to itself.
			if (soFarCurrentEnqueueDay >= maxPerDay) {
				enqueueDate = dayAfter(enqueueDate);
				soFarCurrentEnqueueDay = 0;
				logger.info("soFarCurrentEnqueueDay >= maxPerDay ("+ maxPerDay +"); ticking enqueue date over to: "+enqueueDate);
			} 
			
			// enqueue a change, so they will get resynced
			ProvisioningChange ch = new ProvisioningChange();
			ch.setNetID(netid);
			ch.setEffdt(enqueueDate);
			ch.setSource("M");

			logger.info("adding change (" + numAttempts + " of " + netidsToProcess.size() + "): " + ch);

			changes.tryToAddChange(ch);
			// Only advances after tryToAddChange returns, so a failed add does not use up a slot
			// on that day.
			soFarCurrentEnqueueDay++;
	
			numCompleted ++;

		} catch (Exception e) {
			logger.error(netid + " - error processing; failed: "+e, e);
			numErrors++;
		}		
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

	public int getMaxPerDay() {
		return maxPerDay;
	}

	public void setMaxPerDay(int maxPerDay) {
		this.maxPerDay = maxPerDay;
	}

	public IdMgtDB getIdm() {
		return idm;
	}
	
	
	public static void main(String[] args) {
		RollingResyncEnqueuer me = null;
		if (args.length > 1) {
			me = new RollingResyncEnqueuer(args[0], args[1]);		
		} else if (args.length > 0) {
			me = new RollingResyncEnqueuer(args[0]);
		} else {
			me = new RollingResyncEnqueuer();
		}
		boolean ok = me.process();
		System.out.println("All done. ok:"+ok);
		// A false result from process() gives a nonzero exit status.
		if (ok) { System.exit(0); } else { System.exit(2000); }
	}

}
