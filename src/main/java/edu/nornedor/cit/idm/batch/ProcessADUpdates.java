package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.util.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Reads AD records which have been modified since the last run of this job.
 *  Gets the time of the last run from the job control record and
 *  updates it at the end so it can be used the next time the job is run.
 */
public class ProcessADUpdates extends ProcessAD {
	
	/** Time previous run started, in format as stored in Job Control record. */
	protected String lastStartTime = "";
	
	/** Timestamp when this run was started, in format yyyyMMddHHmmss'.0Z' */
	protected String startTimeGMT = "";
	
	/** For parsing LDAP timestamps */
	protected SimpleDateFormat sdfIn = null;
	/** LDAP format for parsing timestamps */
	public static final String INPUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss.S";
	
	/** For formatting timestamps, used when searching LDAP based on timestamps */
	protected SimpleDateFormat sdfOut = null;
	/** LDAP format for timestamps, used when searching LDAP based on timestamps */
	public static final String OUTPUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss'.0Z'";
	
	/** Initializes an instance */
	public ProcessADUpdates() {
		super();
		applicationCode = "AU";
		minimumRecordCount = 0;
		// The start time is captured here, before init and the search, so records changed while
		// this run is in progress fall inside the next run's window.
		calculateRunTimes();
	}
	
	/** Initializes an instance of this object
	 * 
	 * @param propertiesFile - name of properties file to use
	 */
	public ProcessADUpdates(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "AU";
		minimumRecordCount = 0;
		calculateRunTimes();
	}
	
	/** Calculates LDAP timestamps based on current time
	 */
	private void calculateRunTimes() {
		sdfIn = new SimpleDateFormat(INPUT_TIMESTAMP_FORMAT);
		// LDAP timestamps ending in Z are GMT, so both formatters must use GMT or the window would
		// shift by the local offset.
		sdfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdfOut = new SimpleDateFormat(OUTPUT_TIMESTAMP_FORMAT);
		sdfOut.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar cal = new GregorianCalendar();
		// This yields 14 digits followed by the literal ".0Z", the form compared against
		// modifyTimeStamp.
		startTimeGMT = sdfOut.format(cal.getTime());
		logger.info(programName + ": Current time is " + cal.getTime() + " = " + startTimeGMT + " GMT");
	}
	
	
	/** Returns a search filter for retrieving records from AD.  
	 * @return search filter
	 */
	@Override
	protected String getSearchFilter() {
		logger.info("ProcessAD.getSearchFilter: ");
		// The filter uses >= so entries modified exactly at the previous start time are read again
		// rather than missed. Entries whose cn begins with "ga." are excluded.
		String filter = "(&(modifyTimeStamp>=" + lastStartTime + ")(objectclass=user)(!(cn=ga.*)))";
		logger.info("ProcessADUpdates.getSearchFilter: returning " + filter);
		return filter;
	}
		
	/** Processes the run: gets all records modified since the last time this job ran,
	 * then updates the job control record with this run's start time.
	 * @return - <code>true</code> if was able to process, or <code>false</code> if not.
	 */
	@Override
	public boolean process() {
		boolean ok = false;
		String msg = programName + ".process: ";
		logger.info(msg + "Current GMT time is " + startTimeGMT + " GMT");
		
		/* 
		 * Initialize
		 */
		ok = init();
		String failureMsg = "";
		if (ok) {
			logger.info(msg + "Initialization succeessful, constructing job control information");

			/* The formatted value is not used; the job control record
			 * is written with startTimeGMT.
			 */
			Date startTime = new Date(); 
			String startTimeAsText = Common.DIRECTORY_IN_TIME_FORMATTER.format(startTime);
			try {  // parsed only to validate the stored timestamp
				JobControl jc = idMgtDB.getJobControl("AU");
				
				lastStartTime = jc.getJobControl();
				logger.info(msg + "lastStartTime from JobControl record is " + lastStartTime);
				// If this fails, ok becomes false, so super.process is skipped and the stored
				// timestamp stays unchanged.
				Common.DIRECTORY_IN_TIME_FORMATTER.parse(lastStartTime);
			} catch (ParseException e) {
				failureMsg = msg + "lastStartTime from JobControl record is invalid: " + lastStartTime;
				logger.error( failureMsg, e);
				ok = false;
			} catch (Exception e) {
				failureMsg = msg + "Error retrieving JobControl record";
				logger.error( failureMsg, e);
				ok = false;
			}

			if (ok) {
				logger.info(msg + "Job control prepared, invoking super.process");
				
				// This must come after lastStartTime is set, because the search filter built from
				// getSearchFilter reads it.
				ok = super.process();
				if (! ok) {
					failureMsg = msg + "Processing of AD records failed";
				}
			} else {
				failureMsg = msg + "Unable to prepare date selection criteria, batch will not be processed";
				logger.error( failureMsg);
			}
						
			// The new timestamp is written only after a successful search. On failure the old
			// value is kept, so the next run rereads the same window.
			if (ok) {
				logger.info(msg + "updating JobControl");
				// update job control record for next run
				JobControl jobControl = new JobControl();
				jobControl.setApp("AU");
				jobControl.setJobControl(startTimeGMT);
				jobControl.setMessage(Common.ERRMESSAGE[0]);
				try {
					idMgtDB.writeJobControl(jobControl);
				} catch (Exception e) {
					failureMsg = msg + "Failed to update JobControl";
					logger.error( failureMsg, e);
					ok = false;
				}
			}
			
		} else {
			failureMsg = msg + "Initialization failed, batch will not be processed";
			logger.error( failureMsg);
		}

		/*
		 * Finish
		 */
		if (ok) {
			logger.info(msg + "Successfully completed");
			try {
				writeMonitorFile(programName + " successfully completed at " + Common.getTimeStamp());				
			} catch (Exception e) {
				failureMsg = msg + "Exception attempting to write monitor file";
				logger.error( failureMsg, e);
				ok = false;
			}

		}
		// This also fires if only the monitor file write failed, even though job control was
		// already updated.
		if (! ok) {
			logger.info(msg + "Failed, sending Email notification");
			sendEmail(failureMsg);
		}
		
		return ok;
	}
		
	
	public static void main(String[] args) {
		ProcessADUpdates me = new ProcessADUpdates();
		me.process();
		me.finish();
		System.out.println("All done.");


	}

}
