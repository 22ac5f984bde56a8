/*
 * Scrambles the Workday password of every emplid that Workday reports. process() runs init() to
 * reset the counters and build a Workday client, then pings it. It replaces the emplid set with
 * Workday's full list and scrambles each entry through scramblePasswordForEmplid. Missing Workday
 * accounts count as skips and other failures as errors; any error sends an email and makes
 * process() return false. Unlike the other jobs, no persistent connection is opened or closed.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayAccountMissingException;
import edu.nornedor.cit.idm.servers.WorkdayInterface;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Scramble workday passwords for all emplids found in workday.
 */
public class ScrambleWorkdayPasswords extends BatchJob {

	private WorkdayInterface workday = null;
	
	private Date startTime = null;
	private int numAttempts = 0;
	private int numCompleted = 0;  
	private int numErrors = 0;
	private int numSkippedBecauseWorkdayAccountMissing = 0;
	
	/**
	 * The setter stores the caller's set itself rather than a copy, and init() clears whichever
	 * set is held, so a set handed in before process() is emptied and then replaced by Workday's
	 * list.
	 */
	private Set<String> emplidsWhosePasswordsToScramble = new HashSet<String>();

	{setApplicationCode("WR");}
	
	/**
	 * default constructor
	 */
	public ScrambleWorkdayPasswords() {
		super();
	}


	public ScrambleWorkdayPasswords(String propertiesFile) {
		super(propertiesFile);
	}


	/**
	 * init, persistent connection
	 */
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
			numSkippedBecauseWorkdayAccountMissing = 0;
			emplidsWhosePasswordsToScramble.clear();

			workday = new Workday(this.getProperties());
			
			return true;

		} catch (Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
	}



	/**
	 * all magic is here.
	 */
	public boolean process()  {
		boolean ok = true;
		try {

			if (!init()) {
				throw new Exception("init() returned false; aborting...");
			}
			ping();

			loadAllEmplidsFromWorkday();
			scrambleEmplidsInQueue();

			Date endTime = new Date();
			long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
			logger.info("Completed at "+ endTime+ " ("+elapsedSeconds+" seconds)");
			logger.info("Number of emplids in queue: "+ emplidsWhosePasswordsToScramble.size());
			logger.info("Number of scrambles attempted: "+ numAttempts);
			logger.info("Number of scrambles successfully completed: "+ numCompleted);
			logger.info("Number of emplids skipped because of missing workday account: "+ numSkippedBecauseWorkdayAccountMissing);
			logger.info("Number of errors: "+ numErrors);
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
		}
		return ok;
	}

	public void ping() throws Exception  {
		workday.ping();
	}


	
	public void loadAllEmplidsFromWorkday() throws Exception {
		// The returned set becomes the queue itself; a null result fails on size(), and process()
		// then reports the whole run as failed.
		this.emplidsWhosePasswordsToScramble  = workday.lookupAllEmplidsInWorkday();
		logger.info("Emplids loaded from workday: "+ emplidsWhosePasswordsToScramble.size());		
	}


	
	

	public Set<String> getEmplidsWhosePasswordsToScramble() {
		return emplidsWhosePasswordsToScramble;
	}


	public void setEmplidsWhosePasswordsToScramble(Set<String> newList) {
		this.emplidsWhosePasswordsToScramble = newList;
		logger.info("Emplid queue set with: "+ emplidsWhosePasswordsToScramble.size());
	}




	public void scrambleEmplidsInQueue()  {
		for (String emplid: emplidsWhosePasswordsToScramble) {
			this.scramblePasswordForEmplid(emplid);		
		}
	}



	
	/**
	 * Scramble single user by emplid.
	 * @param emplid
	 */
	public void scramblePasswordForEmplid(String emplid) {
		
		try {			
			// Each emplid ends as exactly one of completed, skipped or error, so attempts equal
			// the sum of those three counters.
			numAttempts++;
			workday.scramblePasswordByEmplid(emplid);
			logger.info("scrambled: "+emplid);
			numCompleted ++;
			
		} 
		
		catch (WorkdayAccountMissingException missing) {
			// Caught ahead of the general Exception so that a missing account counts as a skip
			// rather than an error and never triggers the failure email.
			logger.info(emplid+ " skipping because workday account is missing: "+missing);
			numSkippedBecauseWorkdayAccountMissing++;
		}
		
		catch (Exception e) {
			logger.error(emplid+ " error processing; failed: ", e);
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

	public int getNumSkippedBecauseWorkdayAccountMissing() {
		return numSkippedBecauseWorkdayAccountMissing;
	}

	
	/**
	 * Separate main() method.
	 * @param args optional pointer to the properties file
	 */
	public static void main(String[] args) {
		ScrambleWorkdayPasswords me = null;
		if (args.length > 0) {
			me = new ScrambleWorkdayPasswords(args[0]);		
		} else  {
			me = new ScrambleWorkdayPasswords();
		}		
		
		// ok is only printed; main ends normally either way.
		boolean ok = me.process();
		System.out.println("All done [ok:"+ok+"]");
	}





}
