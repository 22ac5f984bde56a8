/*
 * Runs a batch pass that pulls Workday changes made since the last recorded run and hands them to
 * a WorkdayProvisioningChangeEnqueuer. process() drives the pass: it calls init() to stamp the
 * start time and build the database and enqueuer, then reads the previous run time from
 * JobControl. It loads and processes the changes for the window from that time up to the start
 * time, then writes the start time back to JobControl. Any exception before that write leaves
 * JobControl untouched, so the next run starts its window from the same earlier time.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.WorkdayProvisioningChangeEnqueuer;
import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class GetWDChanges extends BatchJob {

	protected IdMgtDB idm;
	protected WorkdayProvisioningChangeEnqueuer enqueuer;
	protected Date lastRun;
	/**
	 * Set at the top of init(), before any Workday read. It closes this run's change window, and
	 * both JobControl timestamps written at the end are derived from it.
	 */
	protected Date startTime = null;
	protected int changeCnt = 0;
	protected int writeCnt = 0;
	protected int skipCnt = 0;
	protected int errCnt = 0;
	
	public GetWDChanges() {
		setApplicationCode("WC");
	}

	public GetWDChanges(String propertiesFile) {
		super(propertiesFile);
		setApplicationCode("WC");
	}
	
	public boolean init()
	{
		String method = programName + ".init: ";
		startTime = new Date();
		logger.info(method + "Start time=" + startTime + ", propertiesFile=" + propertiesFileName);
		boolean ok = super.init();
		
		if (ok) {
			idm = new IdMgtDB(applicationCode);
			idm.setProperties(getProperties());
			// The instance is used only if isValid() passes. A failure here leaves ok false, so
			// the enqueuer is never built.
			ok = idm.isValid(); //try to make sure this works
			if ( !ok ) {
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
			}
		}
		if (ok) {
			try {
				enqueuer = new WorkdayProvisioningChangeEnqueuer(getProperties());
				// The enqueuer is pinged up front, so a connectivity failure makes init() return
				// false instead of failing partway through process().
				enqueuer.ping();
			} catch (Exception e) {
				logger.error(method + "error initializing WorkdayProvisioningChangeEnqueuer: " + e);
				ok = false;
			}
		}
		return ok;
	}

	public boolean process() {
		String method = programName + ".process: ";
		boolean ok = true;
		try {
			// process() calls init() itself, so callers run process() alone. A false result
			// becomes an exception and takes the email-and-return-false path below.
			if ( !init() ) {
				throw new Exception("init() returned false; aborting...");
			}

			JobControl jobControl = idm.getJobControl(applicationCode);
			lastRun = jobControl.getRunTimeDate();
			logger.info(method + "Last runtime from JobControl is " + lastRun);

			// Load changes; if this fails, JobControl is not updated
			enqueuer.loadChangesFromWorkdayByDateRange(lastRun, startTime);

			logger.info(method + "There are " + enqueuer.getChangesToProcess().size() + " workday changes to be processed");

			// process this set of changes
			enqueuer.process();
			
			logger.info(method + "Successfully completed");

			logger.info(method + "Number of changes found in workday: " + enqueuer.getChangesToProcess().size());
			logger.info(method + "Number of attempts: " + enqueuer.getNumAttempts());
			logger.info(method + "Number of changes enqueued: " + enqueuer.getNumEnqueued());
			logger.info(method + "Number skipped: " + enqueuer.getNumSkipped());

			// anything we didn't know about?
			if ( enqueuer.getHithertoUnseenBusinessProcessTypes().size() > 0 ) {
				// space separated list of the new types
				String newTypes = "";
				for ( String newType : enqueuer.getHithertoUnseenBusinessProcessTypes() ) {
					newTypes = newTypes + " " + newType + " ";
				}
				logger.info(method + enqueuer.getHithertoUnseenBusinessProcessTypes().size() +
						" hitherto unseen business process types detected! Emailing notification. "
						+ "[" +newTypes + "]" );
				sendEmail(method +
						enqueuer.getHithertoUnseenBusinessProcessTypes().size() +
						" previously unseen workday business process types deteted during sync: "
						+ newTypes);
			}

			// update JobControl	
			logger.info(method + "Updating JobControl");
			// A fresh JobControl is built rather than reusing the one read above. Its run time and
			// control stamp both come from startTime, not from the end of the run.
			jobControl = new JobControl();
			jobControl.setApp(applicationCode);
			jobControl.setRunTime(Common.getJobControlTimestamp(startTime));
			jobControl.setJobControl(Common.getTimeStamp(startTime));
			jobControl.setMessage(Common.ERRMESSAGE[0]);
			idm.writeJobControl(jobControl);
			logger.info(method + "Successfully updated JobControl");
			
			logger.info(method + "Completed, ok=" + ok);

		} catch (Exception e) {
			logger.error(method + "Unhandled exception: " + e);
			logger.info(method + "Failed, sending Email notification");
			sendEmail(this.getClass() + " error: " + e);
			ok = false;
		}
		return ok;
	}

	public static void main(String[] args) {
		GetWDChanges me = null;
		if ( args.length > 0 ) {
			me = new GetWDChanges(args[0]);
		} else {
			me = new GetWDChanges();
		}
		boolean ok = me.process();
		System.out.println("All done.");
		// The exit status is 0 on success and non-zero otherwise, so a scheduler can tell the two
		// outcomes apart.
		if ( ok ) {
			System.exit(0);
		} else {
			System.exit(2000);
		}
	}
}
