/*
 * Copies job data for active employees from the worker-data service into the provisioning
 * positions table. process() first calls init(), which builds the IdMgtDB store and picks either
 * the mock or the real WorkdayInterface from properties. It then reads NetID/EmplID pairs from
 * provisioning_master over a persistent connection, looks up each EmplID, and passes the ranked
 * non-student jobs to synchronizeProvisioningPositions. Counter fields track each stage and are
 * logged at the end, and a failure sends a notification email instead.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.servers.WorkdayMock;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This program <ol><li>Reads active employees from the IdMgt database, obtaining
 * their NetIDs and EmplIDs.</li>
 * <li>Reads each employee from Workday and writes selected fields of their job data
 * to Provisioning_positions.</li>
 * <li> Send email with any failure.</li></ol> 
 */
public class LoadWDPositions extends BatchJob {
	/**
	 * Property that, when set to true in any letter case, makes init() use WorkdayMock instead of
	 * a live Workday client.
	 */
	public static final String UseWorkdayMockKey = "useWorkdayMock"; 
	public static final String NotificationEmailKey = "NotificationEmail";
	
	/**
	 * Both are created in init() and used by process() only when init() returned true.
	 */
	protected IdMgtDB idMgtDB;
	protected WorkdayInterface workday;
	/**
	 * Per-run counters for rows read from the database, successful lookups, successful position
	 * writes, failures, and employees not found. For example, 100 rows with one not-found and one
	 * write failure give 100, 99, 98, 1 and 1, because the lookup count rises before the write.
	 */
	protected int dbEmployees = 0;
	protected int wdEmployees = 0;
	protected int dbWriteCnt = 0;
	protected int errCnt = 0;
	protected int warnCnt = 0;

	/** Constructor
	 */
	public LoadWDPositions() {    	
		super("LoadWDPositions.properties");
		applicationCode = "WP";
	}
	/** Initialize processing.
	 */
	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		Date startTime = new Date();
		logger.info(method + "Run time=" + startTime + ", propertiesFile=" + this.propertiesFileName);
		ok = super.init();

		if (ok) {
			idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			// The store reports whether its own configuration is valid, and false here stops
			// Workday setup and the run.
			ok = idMgtDB.isValid();
			if (!ok) logger.error(method + "Instantiating and initializing IdMgtDB failed");
		}		
		if (ok) {
			logger.info(method + "Instantiating Workday object");
			String value = myProperties.getProperty(UseWorkdayMockKey);
			logger.info(method + "Property " + UseWorkdayMockKey + "=" + value);
			if ((value != null) && (value.equalsIgnoreCase("true"))) {
				logger.warn(method + "Using the WorkdayMock implementation of WorkdayInterface");
				this.workday = new WorkdayMock();
			} else {
				try {
					// The real client is configured from the job's properties, and a
					// BadConfigException is logged and fails init rather than propagating.
					this.workday = new Workday(getProperties());
				} catch (BadConfigException bce) {
					logger.error(method + "Instantiation of Workday object failed", bce);
					ok = false;
				}
			}
		}
		return ok;
	}
	/** process - Processes data.
	 *  @return boolean indicating success or failure.
	 */
	public boolean process() {
		String method = programName + ".process: ";
		boolean ok = true;
		String sql;

		ArrayList<ProvisioningRecord> records = new ArrayList<ProvisioningRecord>();
		ProvisioningRecord record;
		List<Job> wdJobs = new ArrayList<Job>();

		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		PersonInfo info;

		// process() runs its own init(), so callers only need to set the properties file first.
		ok = init();
		if (ok) {
			logger.info(method + "Reading active employee NetIDs and EmplIDs from Provisioning_master");
			try {
				// The persistent connection stays open through the lookup loop, because
				// synchronizeProvisioningPositions writes through the same store, and it is closed
				// only after the loop.
				idMgtDB.persistentConnect();
				if (idMgtDB.isConnected()) {
					connection = idMgtDB.getConnection();
					// Only rows with an EmplID and one of three primary job status codes are
					// loaded, sorted by EmplID, so lookups run in that order.
					sql = "select a.netid, a.emplid from provisioning_master a where a.emplid is not null and a.pri_job_status in ('A','R','L') order by emplid";
					statement = connection.createStatement();
					rs = statement.executeQuery(sql);
					while (rs.next()) {
						dbEmployees++;
						record = new ProvisioningRecord();
						record.setNetID(rs.getString(1));
						record.setEmplID(rs.getString(2));
						records.add(record);
					}
				}			
			} catch (SQLException sqle) {
				logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
				ok = false;
			} catch (Exception e) {
				logger.error(method + "Exception", e);
				ok = false;
			} finally {
				try {
					// Releases the statement and result set but not the persistent connection, and
					// close errors are ignored so they cannot replace the read outcome.
					idMgtDB.closeAllForQuery(statement, rs);
				} catch (Exception e) {}
			}
		}
		if (ok) {
			logger.info(method + "Read " + dbEmployees + " from Provisioning_master, beginning Workday lookups");
			// Each employee is handled on its own: a failure is counted and logged, and the loop
			// goes on to the next record.
			for (Iterator<ProvisioningRecord> it = records.iterator(); it.hasNext();) {
				record = it.next();
				try {
					logger.debug(method + "Performing Workday.lookupWorkerData for EmplID "  + record.getEmplID());
					info = workday.lookupWorkerData(record.getEmplID());
					wdJobs = info.getNonStudentJobsInRankedOrder();
					wdEmployees++;
					idMgtDB.synchronizeProvisioningPositions(record.getNetID(), record.getEmplID(), wdJobs, "wrt1");
					dbWriteCnt++;
				} catch (WebServiceException wse) {
					logger.error(method + "Failed to process employee "+ record.getNetID() + "/" + record.getEmplID(), wse);
					errCnt++;
					ok = false;
				} catch (NotFoundException nfe) {
					// An employee missing from Workday is only a warning and does not fail the
					// job.
					logger.warn(method + "Employee not found in Workday: " + record.getNetID() + "/" + record.getEmplID()); 
					warnCnt++;
				} catch (MultipleRecordsException mre) {
					logger.error(method + "Multiple records found for employee: " + record.getNetID() + "/" + record.getEmplID()); 
					errCnt++;
					ok = false;
				} catch (Exception e) {
					logger.error(method + "Failed to process employee "+ record.getNetID() + "/" + record.getEmplID(), e);
					errCnt++;
					ok = false;
				}
			}
		}
		// Runs on both the success and the failure path, so the persistent connection is released
		// before reporting.
		if ((idMgtDB != null) && (idMgtDB.isConnected())) {
			try {
				idMgtDB.persistentClose();
			} catch (Exception e) {}
		}
		if (ok) {
			logger.info(method + "Successfully completed");			
			logger.info(method + "Employees read from Provisioning_master: " + this.dbEmployees);
			logger.info(method + "Number of employees read from Workday: " + this.wdEmployees);
			logger.info(method + "Number of employees updated in Provisioning_position: " + this.dbWriteCnt);
			logger.info(method + "Number of write failures: " + this.errCnt);
			logger.info(method + "Number of warning messages: " + this.warnCnt);			
		} else {
			// Errors from init, the database read, or any lookup or write end up here, and the
			// email names the program, time and config, while individual employees appear only in
			// the log.
			logger.error(method + "Job failed, sending Email notification");
			StringBuffer body = new StringBuffer();
			body.append(programName + ": Job failed at " + Common.getTimeStamp() + " for config=" + config);
			sendEmail(body.toString());
		}
		logger.info(method + "Completed, ok=" + ok);
		return ok;
	}
	/** main - application entry point.
	 */
	public static void main(String[] args) {
		LoadWDPositions me = new LoadWDPositions();
		// An optional first argument overrides the properties file name set in the constructor.
		if (args.length > 0) me.setPropertiesFile(args[0]);
		boolean ok = me.process();
		if (ok) {
			System.out.println("All done.");
		} else {
			System.err.println("Job FAILED - see log");
			// A non-zero exit status lets the caller detect the failure.
			System.exit(2000);
		}
	}
}
