/*
 * Reads netids from standard input, filters them through filterOutMalformedNetids, and scrambles
 * each user's password through ScramblePassword. process() runs init() to reset the counters and
 * build the scrambler, then connects and pings it. It then loads the netids and calls processNetid
 * for each one in list order, closing the connection in a finally block. An optional cutoff date
 * makes processNetid skip users who have changed their password since then. Totals are logged, and
 * any error sends an email and makes process() return false.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.scramble.ScramblePassword;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Scramble passwords for the netids read from stdin.
 */
public class ScramblePasswordsForNetidsFromStdin extends BatchJob {


	/**
	 * Passed to every scramble call as the requester.
	 */
	private String netidMakingThisRequest = "batchscramble";
	
	public ScramblePasswordsForNetidsFromStdin() {
		super();
	}

	public ScramblePasswordsForNetidsFromStdin(String propertiesFile) {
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
			numSkippedBecauseAlreadyChangedPassword = 0;

			scramble = new ScramblePassword(this.getProperties());
	
			return true;

		} catch (Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
	}

	

	public ScramblePassword scramble = null;
	
	/**
	 * Null means no check is made; when set, processNetid asks the scrambler about each user
	 * before scrambling.
	 */
	private Date dontScrambleIfTheyAlreadyChangedItSince = null;
	
	/**
	 * init() does not reset this, but process() replaces it from stdin, so a list given through
	 * setNetidsToBeProcessed before process() is overwritten.
	 */
	private List<String> netidsToProcess = new ArrayList<String>();

	private Date startTime = null;
	private int numAttempts = 0;
	private int numCompleted = 0;
	private int numErrors = 0;
	private int numSkippedBecauseAlreadyChangedPassword = 0;
	/**
	 * One to three ASCII letters followed by one to four digits: ab123 matches, while abcd1 and
	 * ab12345 do not.
	 */
	public static final String plausibleNetidPattern = "^[a-zA-Z]{1,3}[0-9]{1,4}$";

	public void loadNetidsFromIstream(InputStream in) throws Exception {
		netidsToProcess = filterOutMalformedNetids(parseListOfStringsFromIstream(in));
	}

	public void loadNetidsFromStdin() throws Exception {
		loadNetidsFromIstream(new BufferedInputStream(System.in));

		// An empty result, including one where every line was filtered out, aborts the run;
		// process() turns the exception into a failure email.
		if (netidsToProcess.size() == 0) {
			throw new Exception("we didn't load anything! (netidsToProcess.size() == 0)");
		}
	}

	public void loadNetids() throws Exception {
		loadNetidsFromStdin();
	}
	


	public static void main(String[] args) {
		try {
			ScramblePasswordsForNetidsFromStdin me = null;
			if (args.length > 0) {
				me = new ScramblePasswordsForNetidsFromStdin(args[0]);		
			} else  {
				me = new ScramblePasswordsForNetidsFromStdin();
			}
			// process() logs and emails its own failures and returns false rather than throwing,
			// and its result is not used here.
			me.process();
			System.out.println("All done.");
		} catch (Exception e) {
			System.out.println(e);
			System.err.println(e);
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

	public int getNumSkippedBecauseAlreadyChangedPassword() { return numSkippedBecauseAlreadyChangedPassword; }


	/**
	 * call this in a try-finally to import potentially many records reliably.
	 * @throws Exception 
	 */ 
	public void persistentConnect() throws Exception {
		scramble.persistentConnect();
	}

	public void persistentClose() {
		// Close failures are only logged so they cannot escape process()'s finally block; if
		// init() failed, scramble is null and the resulting NullPointerException is also caught
		// and logged here.
		try {
			scramble.persistentClose();
		} catch (Exception e) {
			logger.error("while persistentClose()ing: "+e);
		}
	}

	public void ping() throws Exception  {
		scramble.ping();
	}

	
	public List<String> getNetidsToBeProcessed() {
		return netidsToProcess;
	}

	public void setNetidsToBeProcessed(List<String> newList ) {
		this.netidsToProcess = newList;
	}

	
	public void processNetidsInQueue()  {
		for (String netid : netidsToProcess) {
			processNetid(netid);			
		}
	}

	
	
	/**
	 * Scramble the password for each user by netid.
	 * @param netid
	 */
	private void processNetid(String netid) {
		try {

			numAttempts++;

			// Each attempt ends as exactly one of skipped, completed or error, so attempts equal
			// the sum of those three counters.
			boolean scrambleThisGuy = true;
			
			if (dontScrambleIfTheyAlreadyChangedItSince != null) {
				boolean didChangeSince = scramble.didUserChangePasswordSince(netid, dontScrambleIfTheyAlreadyChangedItSince);
				if (didChangeSince) {
					logger.info(netid + " - skipping because user already changed password since " + dontScrambleIfTheyAlreadyChangedItSince);
					scrambleThisGuy = false;
					numSkippedBecauseAlreadyChangedPassword++;
				}
			}

			if (scrambleThisGuy) {

				String emplid = null;
				String dirType = null;
				// This lookup only supplies extra details for the scramble call. If it fails,
				// including a null record causing a NullPointerException, emplid and dirType stay
				// null and the scramble still goes ahead.
				try {
					ProvisioningRecord pr = scramble.getIdmDb().getProvisioningRecord(netid);
					emplid = pr.getEmplID();
					dirType = pr.getDir_type();
				}catch (Exception ex) {
					logger.warn(netid + " error looking up provisioning record for additional logging info: " + ex, ex);
				}


				scramble.scramble(netid, emplid, dirType, netidMakingThisRequest);
				logger.info(netid + " scrambled & removed security questions");
				numCompleted ++;
			}


		} catch (Exception e) {
			logger.error(netid+ " error processing; failed: ", e);
			numErrors++;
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
			persistentConnect();
			ping();

			loadNetids();
			processNetidsInQueue();


			Date endTime = new Date();
			long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
			logger.info("Completed at "+ endTime+ " ("+elapsedSeconds+" seconds)");
			logger.info("Number of netids in queue: "+netidsToProcess.size());
			logger.info("Number of attempts: "+ numAttempts);
			logger.info("Number successfully completed: "+ numCompleted);
			logger.info("Number of errors: "+ numErrors);
			// The skip line is logged only when something was skipped; skips are not errors and
			// never trigger the email.
			if (numSkippedBecauseAlreadyChangedPassword > 0) {
				logger.info("Number skipped because they already changed since ["+ dontScrambleIfTheyAlreadyChangedItSince+"]: "+ numSkippedBecauseAlreadyChangedPassword);
			}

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
		finally {
			persistentClose();
		}
		return ok;
	}

	public void setDontScrambleIfTheyAlreadyChangedItSince(Date dontScrambleIfTheyAlreadyChangedItSince) {
		this.dontScrambleIfTheyAlreadyChangedItSince = dontScrambleIfTheyAlreadyChangedItSince;
	}

	public Date getDontScrambleIfTheyAlreadyChangedItSince() {
		return dontScrambleIfTheyAlreadyChangedItSince;
	}

}
