/*
 * Compares worker records, looked up by emplid, between two Workday server settings, and logs and
 * counts which match, differ or fail. main builds the job from up to two arguments and calls
 * process. process runs init, which fills unset server settings from the properties and resets the
 * counters. It then pings both servers, reads the emplid list from the file given at construction,
 * and has processEmplidsInQueue call processEmplid for each emplid. The counters and startTime are
 * shared state that init must set first; any errors at the end trigger an email and a false
 * result.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDBConnection;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.Workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiffTwoWorkdays extends BatchJob {

	/**
	 * The two servers being compared; the wd1 and wd2 getters and setters pass straight through to
	 * them, so values set before init are kept rather than replaced from the properties.
	 */
	protected Workday wd1 = new Workday();
	protected Workday wd2 = new Workday();

	protected Date startTime = null;
	/**
	 * Per-run counters, reset by init: each attempt ends as completed or error, and each completed
	 * one as same or different, so numAttempts = numCompleted + numErrors and numCompleted =
	 * numSame + numDifferent.
	 */
	protected int numAttempts = 0;
	protected int numCompleted = 0;
	protected int numSame = 0;
	protected int numDifferent = 0;
	protected int numErrors = 0;

	protected String loadFromFile = null;
	/**
	 * Set only by the two-argument constructor; process stops with an exception when it is false.
	 */
	protected boolean loadFromFileMode = false;

	protected List<String> emplidsToProcess = new ArrayList<String>();
	/**
	 * Attribute names the record comparison skips; being a set, the fixed name init adds is held
	 * once even if init runs repeatedly.
	 */
	protected Set<String> attributesToIgnore = new HashSet<String>();

	public DiffTwoWorkdays() {
		super();
	}

	public DiffTwoWorkdays(String propertiesFile) {
		super(propertiesFile);
	}

	public DiffTwoWorkdays(String propertiesFile, String fileOfEmplids) {
		this(propertiesFile);

		this.loadFromFile = fileOfEmplids;
		this.loadFromFileMode = true;
	}

	public String getWd1Domain() {
		return this.wd1.getDomain();
	}

	public String getWd1Tenant() {
		return this.wd1.getTenant();
	}

	public String getWd1WorkerDataEndpoint() {
		return this.wd1.getWorkerDataEndpoint();
	}

	public String getWd1Username() {
		return this.wd1.getUsername();
	}

	public String getWd1Password() {
		return this.wd1.getPassword();
	}

	public void setWd1Domain(String domain) {
		this.wd1.setDomain(domain);
	}

	public void setWd1Tenant(String tenant) {
		this.wd1.setTenant(tenant);
	}

	public void setWd1WorkerDataEndpoint(String endp) {
		this.wd1.setWorkerDataEndpoint(endp);
	}

	public void setWd1Username(String user) {
		this.wd1.setUsername(user);
	}

	public void setWd1Password(String pass) {
		this.wd1.setPassword(pass);
	}

	public String getWd2Domain() {
		return this.wd2.getDomain();
	}

	public String getWd2Tenant() {
		return this.wd2.getTenant();
	}

	public String getWd2WorkerDataEndpoint() {
		return this.wd2.getWorkerDataEndpoint();
	}

	public String getWd2Username() {
		return this.wd2.getUsername();
	}

	public String getWd2Password() {
		return this.wd2.getPassword();
	}

	public void setWd2Domain(String domain) {
		this.wd2.setDomain(domain);
	}

	public void setWd2Tenant(String tenant) {
		this.wd2.setTenant(tenant);
	}

	public void setWd2WorkerDataEndpoint(String endp) {
		this.wd2.setWorkerDataEndpoint(endp);
	}

	public void setWd2Username(String user) {
		this.wd2.setUsername(user);
	}

	public void setWd2Password(String pass) {
		this.wd2.setPassword(pass);
	}

	private String extractFullWorkerDataUrlFromWdSettings(Workday wd) {
		return new StringBuilder(String.valueOf(wd.getDomain())).append("/")
				.append(wd.getWorkerDataEndpoint()).toString();
	}

	public List<String> getEmplidsToProcess() {
		return emplidsToProcess;
	}

	public void setEmplidsToProcess(List<String> newRecs) {
		emplidsToProcess = newRecs;
		// Logs null instead of a size when given a null list.
		logger.info(new StringBuilder("loaded this many emplids to process: ")
				.append(newRecs == null ? null : newRecs.size()).toString());
	}

	public Set<String> getldapAttributesToIgnoreLowerCase() {
		return attributesToIgnore;
	}

	/**
	 * Despite its name this replaces the ignored-attribute set; init later adds its fixed name
	 * into whatever set is held here.
	 */
	public void setNetidsToProcess(Set<String> newAttrs) {
		attributesToIgnore = newAttrs;
	}

	@Override
	public boolean init() {
		try {
			// Taken before super.init, so the elapsed time logged at the end includes setup.
			this.startTime = new Date();
			logger.info(new StringBuilder("Start time=")
					.append(this.startTime).append(", propertiesFile=")
					.append(propertiesFileName).toString());

			if (!super.init()) {
				throw new Exception("super.init(): returned false");
			}

			// initialize the affiliation map
			Affiliation.lazyInitAffiliationFactoryFromProperties(getProperties());
			// a server setting that the setters left unset is read from the settings, under the
			// setter's name
			if (this.getWd1Domain() == null) {
				this.setWd1Domain(getProperties().getProperty("wd1Domain"));
			}
			if (this.getWd1Tenant() == null) {
				this.setWd1Tenant(getProperties().getProperty("wd1Tenant"));
			}
			// The endpoints are filled from the settings when empty, while the other settings are
			// filled when null.
			if (this.getWd1WorkerDataEndpoint().isEmpty()) {
				this.setWd1WorkerDataEndpoint(getProperties().getProperty("wd1WorkerDataEndpoint"));
			}
			if (this.getWd1Username() == null) {
				this.setWd1Username(getProperties().getProperty("wd1Username"));
			}
			if (this.getWd1Password() == null) {
				this.setWd1Password(getProperties().getProperty("wd1Password"));
			}
			if (this.getWd2Domain() == null) {
				this.setWd2Domain(getProperties().getProperty("wd2Domain"));
			}
			if (this.getWd2Tenant() == null) {
				this.setWd2Tenant(getProperties().getProperty("wd2Tenant"));
			}
			if (this.getWd2WorkerDataEndpoint().isEmpty()) {
				this.setWd2WorkerDataEndpoint(getProperties().getProperty("wd2WorkerDataEndpoint"));
			}
			if (this.getWd2Username() == null) {
				this.setWd2Username(getProperties().getProperty("wd2Username"));
			}
			if (this.getWd2Password() == null) {
				this.setWd2Password(getProperties().getProperty("wd2Password"));
			}
			// the job ranking of the workers' records needs the special-case job codes
			IdMgtDBConnection idm = new IdMgtDBConnection();
			idm.setProperties(getProperties());
			// The loader receives a connection with only its properties set.
			SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);

			// Checked after the settings are filled, so either the setters or the properties may
			// supply each value.
			if (!this.wd1.isValid()) {
				throw new Exception("wd1.isValid(): returned false");
			} else if (!this.wd2.isValid()) {
				throw new Exception("wd2.isValid(): returned false");
			}

			this.numAttempts = 0;
			this.numCompleted = 0;
			this.numErrors = 0;
			this.numSame = 0;
			this.numDifferent = 0;
			// Discards any list given earlier through setEmplidsToProcess; process fills the queue
			// from the file only after init returns.
			this.emplidsToProcess = new ArrayList<String>();

			Affiliation
					.lazyInitAffiliationFactoryFromProperties(getProperties());

			String[] attrsToIgnore = new String[] { "Workday lookup effective date" };
			for (String attrNameToIgnore : attrsToIgnore) {
				this.attributesToIgnore.add(attrNameToIgnore);
			}

			return true;
		} catch (Exception e) {
			logger.error(new StringBuilder("init failed: ").append(e)
					.toString());
			return false;
		}
	}

	@Override
	public boolean process() {
		boolean ok = true;

		try {
			// process calls init itself, so each call restarts the counters and the queue.
			if (!this.init()) {
				throw new Exception("init() returned false; aborting...");
			}

			this.persistentConnect();

			// Both servers are pinged before the file is read, so an unreachable server fails the
			// run before any lookups are made.
			this.ping();

			if (!this.loadFromFileMode) {
				throw new Exception(
						"didn't load netids from file ... i don't have any netids to process!");
			}

			// load emplids from a file
			logger.info(new StringBuilder(
					"Load from file mode - loading netids from file: ")
					.append(this.loadFromFile).append(" ... ")
					.toString());

			this.setEmplidsToProcess(this
					.parseListOfEmplidsFromFile(this.loadFromFile));
			this.processEmplidsInQueue();

			// Per-emplid errors do not stop the loop; they only surface here, as an email and a
			// false result.
			if (this.numErrors > 0) {
				logger.info("Errors detected, sending Email notification");
				this.sendEmail(getClass() + " completed, but with errors: "
						+ this.numErrors);
				ok = false;
			}
			logger.info(new StringBuilder("Completed, ok=").append(ok)
					.toString());
		} catch (Exception e) {
			logger.error("Unhandled exception: ", e);
			logger.info("Failed, sending Email notification");
			this.sendEmail(getClass() + " error: " + e);
			ok = false;
		} finally {
			// Runs on success and on every failure path, including a failed init or ping.
			this.persistentClose();
		}

		return ok;
	}

	public void ping() throws Exception {
		wd1.ping();
		wd2.ping();
	}

	public void persistentConnect() {
	}

	public void persistentClose() {
	}
	
	/** Compares each emplid in the queue across both workdays and logs a summary. */
	public void processEmplidsInQueue() {
		Date endTime;
		long elapsedSeconds;

		logger.info(new StringBuilder("workday comparison: ")
				.append(extractFullWorkerDataUrlFromWdSettings(this.wd1))
				.append(" -vs- ")
				.append(extractFullWorkerDataUrlFromWdSettings(this.wd2))
				.toString());

		for (String emplid : emplidsToProcess) {
			processEmplid(emplid);
		}

		endTime = new Date();
		// Integer division truncates, so 2999 ms gives 2 seconds; startTime must already be set by
		// init.
		elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
		logger.info(new StringBuilder("Completed at ").append(endTime)
				.append(" (").append(elapsedSeconds).append(" seconds)")
				.toString());
		logger.info(new StringBuilder("Number of emplids in queue: ")
				.append(emplidsToProcess.size()).toString());
		logger.info(new StringBuilder("Number of attempts: ")
				.append(numAttempts).toString());
		logger.info(new StringBuilder("Number successfully completed: ")
				.append(numCompleted).toString());
		logger.info(new StringBuilder("Number the same in both: ")
				.append(numSame).toString());
		logger.info(new StringBuilder("Number different: ")
				.append(numDifferent).toString());
		logger.info(new StringBuilder("Number of errors: ").append(numErrors)
				.toString());
	}

	public void processEmplid(String emplid) {
		try {
			numAttempts++;

			// A lookup that throws NotFoundException leaves its record null, so absence on a
			// server is compared rather than treated as an error.
			PersonInfo rec1 = null, rec2 = null;

			try {
				rec1 = this.wd1.lookupWorkerData(emplid);
			} catch (NotFoundException e) {
			}

			try {
				rec2 = this.wd2.lookupWorkerData(emplid);
			} catch (NotFoundException e) {
			}

			// An emplid absent from both servers counts as the same, not as different.
			if (rec1 == null && rec2 == null) {
				logger.debug(new StringBuilder(String.valueOf(emplid)).append(
						": missing from both workdays").toString());
				numSame++;
			} else if (rec1 != null && rec2 == null) {
				logger.warn(new StringBuilder(String.valueOf(emplid)).append(
						": missing from wd2").toString());
				numDifferent++;
			} else if (rec2 != null && rec1 == null) {
				logger.warn(new StringBuilder(String.valueOf(emplid)).append(
						": missing from wd1").toString());
				numDifferent++;
			} else {
				// The "n of m" progress uses numAttempts, which matches the queue position only
				// when the counters started at zero for this run.
				logger.info(new StringBuilder("-------- ").append(emplid)
						.append(" -------- (").append(numAttempts).append(" of ")
						.append(emplidsToProcess.size()).append(")")
						.toString());

				// The return value is the number of differing attributes, not counting ignored
				// ones; any positive count marks the whole record different.
				int thisRecDiffs = rec1.logDiffIgnoringSomeAttributes(rec2, this.attributesToIgnore);
				if (thisRecDiffs > 0) {
					logger.warn(new StringBuilder(String.valueOf(emplid)).append(
							" - record different (").append(thisRecDiffs)
							.append(" attributes changed)").toString());
					numDifferent++;
				} else {
					numSame++;
				}
			}

			numCompleted++;
		} catch (Exception e) {
			// Any other exception, from either lookup or the comparison, skips numCompleted and
			// counts as an error instead.
			logger.error(new StringBuilder(String.valueOf(emplid)).append(
					" - error processing; failed: ").append(e).toString(), e);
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

	public int getNumSame() {
		return numSame;
	}

	public int getNumDifferent() {
		return numDifferent;
	}

	public static void main(String[] args) {
		DiffTwoWorkdays me = null;

		// Two arguments give a properties file and an emplid file; with fewer, process fails
		// because no emplid file was supplied, sends its email and prints ok:false.
		if (args.length > 1) {
			me = new DiffTwoWorkdays(args[0], args[1]);
		} else if (args.length > 0) {
			me = new DiffTwoWorkdays(args[0]);
		} else {
			me = new DiffTwoWorkdays();
		}

		boolean ok = me.process();

		System.out.println(new StringBuilder("All done. ok:").append(ok)
				.toString());
	}

}
