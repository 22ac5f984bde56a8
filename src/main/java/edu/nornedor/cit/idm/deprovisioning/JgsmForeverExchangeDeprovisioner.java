/*
 * Removes the student affiliation from queued netids whose data of record shows them as alumni and
 * no longer students. It counts outcomes and the primary affiliations those people had. Callers
 * construct it, call init to build the person lookup and the datastore syncer from the properties,
 * and fill the queue. They may then open persistent connections, and finally call
 * processNetidsInQueue and logSummaryStats. Counts accumulate across runs until clearCounts, and
 * dry-run mode skips only the syncer call.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.Lookupable;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class JgsmForeverExchangeDeprovisioner extends Deprovision {

	/**
	 * Passed to the syncer as the requester recorded for each affiliation removal.
	 */
	private final String netidMakingThisRequest = "deprov";
	
	private Lookupable lookup = null;
	private IdmDatastoreSyncer syncer = null;
	/**
	 * A TreeSet, so queued netids are unique and processed in sorted order.
	 */
	private Set<String> netidsToProcess = new TreeSet<String>();

	/**
	 * When true, processNetid logs the removal instead of calling the syncer, yet still counts it
	 * as deprovisioned.
	 */
	private boolean dontActuallyDoAnythingMode = false;
	
	private int numProcessed = 0;
	private int numDeprovisioned = 0;
	private int numNotEligibleForDeprovisioning = 0;
	private int numErrors = 0;
	private int numNotAlumni = 0;
	private int numStillStudents = 0;

	/**
	 * Keyed by the primary affiliation read before removal and ordered by Affiliation's natural
	 * ordering.
	 */
	private Map<Affiliation,Integer> deprovedToAffiliationCounts = new TreeMap<Affiliation,Integer>();

	public JgsmForeverExchangeDeprovisioner() {
		this("Deprovisioning.properties");
	}
	
	public JgsmForeverExchangeDeprovisioner(String propertiesFile) {
		super(propertiesFile);

		applicationCode = "DE";
		deprovisioningType = "jgsmForeverExchangeStudents";
	}
	
	@Override
	public boolean init() {
		// Returns false rather than throwing; a false super.init() is turned into an exception so
		// it is logged through the same path.
		boolean ok = false;
		try {
			if(!super.init())
				throw new Exception("super.init() returned false!");
			
			lookup = new PersonDataOfRecordLookup(getProperties());
			syncer = new IdmDatastoreSyncer(getProperties());
			
			ok = true;
		} catch (Exception e) {
			logger.error("Error during init(), returning false: " + e, e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * The alumni check comes first, so a student who is not alumni is counted only in
	 * numNotAlumni. Both checks throw NotEligibleForDeprovisioningException, which the queue loop
	 * counts again as not eligible.
	 */
	public void processNetid(String netid) throws Exception {
		Affiliation roleToRemove = Affiliation.getAffiliationFactory().createFromDirectoryType("student");

		PersonInfo info = lookup.lookupPersonInfoByNetid(netid);
		
		Affiliation dataOfRecordAffiliation = info.getPrimaryAffiliation();
		info.getDirectoryType();
		
		// All of these people are expected to be alumni.
		if(!info.isAlumni()) {
			numNotAlumni++;
			throw new NotEligibleForDeprovisioningException(info + " is not alumni according to data of record! " +
				"I think all of the JGSM forever exchange people need to be alumni, so this is weird ... aborting!");
		}
		
		if(info.isStudent()) {
			// Still a student - don't deprovision.
			numStillStudents++;
			throw new NotEligibleForDeprovisioningException(info + " is student according to data of record! " +
				"shouldn't deprovision.");
		}
		
		if(dontActuallyDoAnythingMode) {
			logger.info("**DontActuallyDoAnythingMode** " + info + "removing affiliation [" + roleToRemove + "]");
		} else {
			logger.info(info + "removing affiliation [" + roleToRemove + "]");
			syncer.removeAffiliation(info, roleToRemove, netidMakingThisRequest);
		}
		
		numDeprovisioned++;
		
		// An affiliation seen for the first time starts at 0, so its stored count becomes 1.
		Integer c = deprovedToAffiliationCounts.get(dataOfRecordAffiliation);
		if(c == null)
			c = 0;
		deprovedToAffiliationCounts.put(dataOfRecordAffiliation, c+1);

	}
	
	/**
	 * A failure does not stop the loop. Every netid increments numProcessed, and the result is
	 * false if any netid failed or was ineligible.
	 */
	public boolean processNetidsInQueue() {
		boolean noErrors = true;
		for(String netid: netidsToProcess) {
			try {
				processNetid(netid);
			} catch (NotEligibleForDeprovisioningException nee) {
				logger.error(netid + " - Not eligible for deprovisioning: " + nee);
				numNotEligibleForDeprovisioning++;
				noErrors = false;
			} catch (Exception e) {
				logger.error(netid + " - Exception! " + e, e);
				numErrors++;
				noErrors = false;
			}
			numProcessed++;
		}
		return noErrors;
	}
	
	public void logSummaryStats() {
		logger.info("numProcessed: " + numProcessed);
		logger.info("numDeprovisioned: " + numDeprovisioned);
		logger.info("numNotEligibleForDeprovisioning: " + numNotEligibleForDeprovisioning);
		logger.info("numErrors: " + numErrors);
		logger.info("numNotAlumni: " + numNotAlumni);
		logger.info("numStillStudents: " + numStillStudents);
		logger.info("numErrors: " + numErrors);
		
		for(Map.Entry<Affiliation,Integer> thisCount : deprovedToAffiliationCounts.entrySet()) {
			logger.info("Number deprovisioned into type " + thisCount.getKey() + ": " + thisCount.getValue());
		}
	}
	
	@Override
	protected boolean process() {
		logger.error("Not implemented! see code comment.");
		return false;
	}

	/**
	 * Copies into a new TreeSet, dropping duplicates. getNetidsToProcess instead returns the live
	 * set, so changes made through it alter the queue.
	 */
	public void setNetidsToProcess(Collection<String> s) {
		netidsToProcess = new TreeSet<String>(s);
	}
	
	public void addNetidsToProcess(Collection<String> s) {
		netidsToProcess.addAll(s);
	}
	
	public void clearNetidsToProcess() {
		netidsToProcess.clear();
	}
	
	public Set<String> getNetidsToProcess() {
		return netidsToProcess;
	}

	public void setDontActuallyDoAnythingMode(boolean b) {
		dontActuallyDoAnythingMode = b;
	}
	
	public boolean isDontActuallyDoAnythingMode() {
		return dontActuallyDoAnythingMode;
	}
	
	/**
	 * Leaves the queue and the dry-run flag unchanged.
	 */
	public void clearCounts() {
		numProcessed = 0;
		numDeprovisioned = 0;
		numNotEligibleForDeprovisioning = 0;
		numErrors = 0;
		numNotAlumni = 0;
		numStillStudents = 0;
		deprovedToAffiliationCounts.clear();
	}

	public int getNumProcessed() {
		return numProcessed;
	}

	public int getNumDeprovisioned() {
		return numDeprovisioned;
	}

	public int getNumNotEligibleForDeprovisioning() {
		return numNotEligibleForDeprovisioning;
	}

	public int getNumErrors() {
		return numErrors;
	}

	public int getNumNotAlumni() {
		return numNotAlumni;
	}

	public int getNumStillStudents() {
		return numStillStudents;
	}

	public Map<Affiliation, Integer> getDeprovedToAffiliationCounts() {
		return deprovedToAffiliationCounts;
	}

	/**
	 * Needs init first, because lookup and syncer are built there. If the lookup connect throws,
	 * the syncer is never connected.
	 */
	public void persistentConnect() throws Exception {
		lookup.persistentConnect();
		syncer.persistentConnect();
	}
	
	public void persistentClose() {
		lookup.persistentClose();
		syncer.persistentClose();
	}

	/**
	 * Returns the sum of the two ping results.
	 */
	public int ping() throws Exception {
		return lookup.ping() + syncer.ping();
	}
}
