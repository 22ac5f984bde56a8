package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.PersonRecordChangeQueueSyncer;
import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

/** Batch job which processes PersonRecordChangeQueue table changes
 *  using a PersonRecordChangeQueueSyncer, then updates its job control
 *  record and writes a monitor file.
 */
public class ProcessChanges extends BatchJob {
		
	/** PersonRecordChangeQueueSyncer which actually performs the work */
	protected PersonRecordChangeQueueSyncer syncer = null;
	
	/** Date/time when this job was last run, from the Job Control record */
	protected Date lastRun;

	/** Time this run of the job was started at.  Set in init() */
	protected Date startTime = null;

	/** Initializes an instance of this object with the default properties file */
	public ProcessChanges() {
		super("ProcessWDOrgs.properties");
		applicationCode = "CH";
	}
	
	/** Initializes an instance of this object
	 * 
	 * @param propertiesFile - name of properties file to use
	 */
	public ProcessChanges(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "CH";
	}
	
	/** Initialization, uses properties files to set up program
	 * and creates the syncer.
	 * @return true if success, false otherwise
	 */
	@Override
	public boolean init() {
		String method = programName + ".init: ";
		// This is the time later written to job control, taken before super.init and the queue
		// load.
		startTime = new Date();
		logger.info (method + "Start time=" + startTime + ", propertiesFile=" + propertiesFileName);
		boolean ok = super.init();
		
		try {
			// The syncer is created only when super.init succeeded. Otherwise it stays null and
			// init returns false.
			if (ok) {
				syncer = new PersonRecordChangeQueueSyncer(myProperties);
				logger.info("PersonRecordChangeQueueSyncer initialized");
			}
		} catch (Exception e) {
			logger.error("Failed to initialize PersonRecordChangeQueueSyncer: " + e);
			ok = false;
		}
		return ok;
	}

	/** Processes the queued changes and updates the job control record.
	 * 
	 * @return true unless an exception occurred
	 */
	@Override
	public boolean process() {
		String method = programName + ".process: ";
		logger.info(method + "Current start time is " + startTime);
		
		/* returns true unless an exception occurs */
		boolean ok = true;
		try {			
			// process calls init itself, so callers must not call init first, or a second syncer
			// would be created and startTime reset. A false result is thrown so the catch below
			// sends the email.
			if (!init()) {
				// abort the batch job
				throw new Exception("init() returned false; aborting...");
			}
			// syncer is non-null here because init returns true only after constructing it.
			IdMgtDB idm = syncer.getIdmDb();
			JobControl jobControl = idm.getJobControl(applicationCode);
			// lastRun is only logged in this method.
			lastRun = jobControl.getRunTimeDate();
			logger.info(method + "Last runtime from JobControl is " + lastRun );
			
			syncer.resyncRetiredFacultyAndEmeritusFromWorkday();
			
			syncer.loadChangesToProcessFromDbQueue();
			logger.info(method + "There are " + 
					syncer.getChangesToProcess().size() + " changes in the queue to be processed");
			// The error limit must be set before syncer.process() for it to apply to this run.
			syncer.setMaxErrorsBeforeAborting(15);
			syncer.process();
			
			/* Show statistics for manual checking */
			logger.info(method + "Successfully completed");				
			logger.info(method + "Number of changes found in database was: " + syncer.getChangesToProcess().size());
			logger.info(method + "Number of persons (distinct valid emplids) with changes was: " + syncer.getNumAttempts());
			logger.info(method + "Number of changes (probably W-id's) skipped was: " + syncer.getNumSkipped());
			logger.info(method + "Number of write failures: " + syncer.getNumErrors());
			logger.info(method + "Number of locked workday records skipped: " + syncer.getNumLockedWorkdayRecords());
			
			logger.info(method + "Updating JobControl");				
			/* update job control record with runtime and timestamp */
			jobControl = new JobControl();
			jobControl.setApp(applicationCode);
			// Both fields come from the same startTime, so the run time and timestamp agree.
			jobControl.setRunTime(Common.getJobControlTimestamp(startTime));
			jobControl.setJobControl(Common.getTimeStamp(startTime));
			jobControl.setMessage(Common.ERRMESSAGE[0]);
			// This is reached only if every step above finished without throwing. Any exception
			// skips the job control update and the monitor file.
			idm.writeJobControl(jobControl);
			logger.info(method + "Successfully updated JobControl");				
			
			logger.info(method + "Completed, ok=" + ok);
			
			// Write a success message to the monitor file
			Date endTime = new Date();
			long elapsedMs = endTime.getTime() - startTime.getTime();
			// Integer division truncates, e.g. 1999 ms gives 1 second.
			long elapsedSeconds = elapsedMs/1000;
			String msg =
				endTime + " " +
				this.getClass().getSimpleName() + " : " +
				"successfully completed, " +
				"processed " + syncer.getNumSynced() + " changes out of " +
				syncer.getNumAttempts() + " attempted, with " +
				syncer.getNumErrors() + " non-fatal errors, " +
				syncer.getNumLockedWorkdayRecords() + " incomplete (still in queue) " + 
				"because the workday record was locked, " + 
				syncer.getNumRemovedFromQueueBecauseWorkdayRecordLockedTooLong() + 
				" removed from queue after workday record locked too long, " +
				syncer.getNumSkipped() + " records skipped, " +
				"in " + elapsedSeconds + " seconds.";
			writeMonitorFile(msg);
			
		} catch (Exception e) {
			// This catches init failures too, so a failed run never updates job control or writes
			// the monitor file.
			logger.error( method + "Unhandled exception: " + e);
			
			// Try to notify people we are having problems
			logger.info(method + "Failed, sending Email notification");
			sendEmail(this.getClass() + " error: " + e);
			ok = false;
		}
		return ok;
	}

	
	/** Main program; instantiates an object and calls it.
	 * A properties file to use may be specified as args[0].
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		ProcessChanges me = new ProcessChanges();
		// The properties file must be set before process(), since init runs inside process and
		// reads it then.
		if (args.length > 0) me.setPropertiesFile(args[0]); 
		me.logger.info(me.programName + " Object instantiated, properties file=" + me.propertiesFileName);
		boolean ok = me.process();
		me.logger.info( me.programName + " Start time: " + me.startTime + "; End time: " + new Date() + "; ok: " + ok );
		System.out.println("All done.");
		
	}

}
