/*
 * Synchronises group accounts changed since the last run from the identity database into the LDAP
 * directory, then makes sure each one has a Kerberos principal by running external scripts.
 * process() drives the whole run: it calls init to open the database, LDAP and Kerberos helpers
 * and to load the job control record, then creates or updates each account. It then advances the
 * stored run timestamp, sends failure emails and finally calls finish. The counters and helpers
 * are shared instance state across these steps.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.GroupAccount;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDBGroupAccount;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;
import edu.nornedor.cit.idmutil.CreatePrinc;
import edu.nornedor.cit.idmutil.GetPrinc;
import edu.nornedor.cit.idmutil.SystemExecResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ProcessGroupAccounts extends BatchJob
{
	public static final String version = "1.1";
	
	/**
	 * Replaced in init by the stored record for applicationCode. Its timestamp sets the lower
	 * bound of the change query and is moved forward to this run's start time.
	 */
	private JobControl jobControl;
	
	/**
	 * Starts empty, so the error checks after the loop see size 0 when fetching never happened.
	 */
	private ArrayList<GroupAccount> groupAccounts;
	
	private IdMgtDB idMgtDB;
	private LdapDBGroupAccount ldapDBGroupAccount;
	
	private CreatePrinc createPrinc;
	private GetPrinc getPrinc;
	
	/**
	 * Tallies for one run; an account adds at most one to errors because each error path ends its
	 * try block.
	 */
	protected int records;
	protected int updates;
	protected int creates;
	protected int errors;

	/**
	 * Constructor for ProcessGroupAccounts
	 */
	public ProcessGroupAccounts()
	{
		// Falls back to the default properties file name when main gets no argument.
		this("Provisioning.properties");
	}


	/**
	 * Constructor for ProcessGroupAccounts when specifying a properties file
	 */
	private ProcessGroupAccounts(String propertiesFile)
	{
		super(propertiesFile);

		jobControl = new JobControl();
		groupAccounts = new ArrayList<GroupAccount>();

		idMgtDB = null;
		ldapDBGroupAccount = null;
		
		createPrinc = null;
		getPrinc = null;
		
		records = 0;
		updates = 0;
		creates = 0;
		errors = 0;

		
		programName = this.getClass().getSimpleName();
		
		// Selects the JobControl record read in init and written back by process.
		applicationCode = "GA";
	}


	/**
	 * Initializes calling arguments and the business class and does extra initialization.
	 *
	 * @return Was initialization successful: true/false
	 */
	public boolean init()
	{
		String methodName = this.programName + ".init: ";
		
		// Each stage runs only if all earlier stages succeeded, so a failure leaves later helpers
		// null; finish checks for that.
		boolean ok = super.init();
		
		if (ok)
		{
			logger.info(methodName + "Settings successfully loaded at " + Common.getTimeStamp(new Date()) + " for config=" + myProperties.getProperty("config"));
			
			idMgtDB = new IdMgtDB("GA");
			idMgtDB.setProperties(myProperties);
			
			if (!idMgtDB.isValid())
			{
				logger.error(methodName + "Instantiation of IdMgt failed");
				ok = false;
			}
		}
		
		if (ok)
		{
			ldapDBGroupAccount = new LdapDBGroupAccount(myProperties);

			if (!ldapDBGroupAccount.isValid())
			{
				logger.error(methodName + "Instantiation of LdapDBGroupAccount failed");
				ok = false;
			}
		}
		
		if (ok)
		{
			String ksdir = myProperties.getProperty("kerberos.scripts.dir");

			// Adds a trailing separator so the script names below can be appended directly to the
			// directory.
			if (!ksdir.endsWith("/"))
			{
				ksdir = ksdir + "/";
			}
			
			String gpCommand = ksdir + myProperties.getProperty("kerberos.getprinc.script");
			getPrinc = new GetPrinc(gpCommand);
			
			String cpCommand = ksdir + myProperties.getProperty("kerberos.createprinc.script");
			createPrinc = new CreatePrinc(cpCommand);
			
			// Check that the Kerberos lookup script works with a known principal
			SystemExecResult res = getPrinc.getPrincipal("xyz9");
			
			// A nonzero return code from the test lookup means the script setup is unusable, so
			// the run stops before any account is touched.
			if (res.getRetc() != 0)
			{
				logger.error(methodName + "Instantiation of GetPrinc failed");
				logger.error("Result=" + res);
				ok = false;
			}
		}
		
		if (ok)
		{
			try
			{
				jobControl = idMgtDB.getJobControl(applicationCode);
			}
			catch (Exception e)
			{
				logger.error(methodName + "Failed to retrieve JobControl record for application code " + applicationCode);
				e.printStackTrace();
				ok = false;
			}
		}
		
		// Records the outcome in the inherited valid flag.
		valid = ok;
		
		return ok;
	}

	/**
	 * Clean up resources used by this business class.
	 * This method should be called when this object is no longer needed to provide correct cleanup.
	 * 
	 * @return Was closing successful: true/false
	 */
	public boolean finish()
	{
		String methodName = this.programName + ".finish: ";

		// The null checks let finish run safely after a partial or failed init.
		if (idMgtDB != null)
		{
			idMgtDB.finish();
			idMgtDB = null;
		}
		
		if (ldapDBGroupAccount != null)
		{
			ldapDBGroupAccount.close();
			ldapDBGroupAccount = null;
		}

		// Base class cleanup runs last, after this class's own resources are released.
		boolean ok = super.finish();
		
		return ok;
	}

	/**
	 * Process GroupAccount events from IDM database
	 *
	 * @return Did processing complete successfully: true/false
	 */
	public boolean process()
	{
		long startTime = 0;
		
		// The start time is only taken when timer logging is enabled.
		if (timerLogger.isInfoEnabled())
		{
			startTime = System.currentTimeMillis();
		}
		
		String method = this.programName + ".process: ";
		// Captured before fetching, so the next run's window starts at this run's start rather
		// than its end.
		String runTime = Common.getTimeStamp();
		
		logger.info(method + "Run time is " + runTime);

		String lastRunTime = "";
		boolean someRequestsProcessed = false;
		boolean batchFailed = false;

		// process calls init itself and calls finish below, so one call covers the whole
		// lifecycle.
		boolean ok = init();

		if (!ok)
		{
			logger.error(method + "Initialization failed - processing terminated");
			batchFailed = true;
		}
		else
		{
			lastRunTime = jobControl.getJobControl();

			logger.info(method + "Last run time was " + lastRunTime);

			//Get all requests changed since last run time

			try
			{
				groupAccounts = idMgtDB.getGroupAccounts(lastRunTime);
			}
			catch (Exception e)
			{
				logger.error(method + "Failed to retrieve GroupAccounts from IdMgtDB", e);
				ok = false;
				batchFailed = true;
			}
		}

		if (ok)
		{
			logger.info(method + "Processing " + groupAccounts.size() + " GroupAccounts");
		
			Iterator<GroupAccount> itGA = groupAccounts.iterator();
			
			while (itGA.hasNext())
			{
				GroupAccount ga = itGA.next();
				logger.debug("Processing GroupAccount " + ga);
				records++;
				
				try
				{
					// The directory's current state decides between update and create, so
					// rerunning over the same accounts is handled.
					if (ldapDBGroupAccount.exists(ga))
					{
						ldapDBGroupAccount.update(ga);
						updates++;
						historyLogger.info(method + "Updated Directory entry for " + ga.getName());
					}
					else
					{
						ldapDBGroupAccount.create(ga);
						creates++;
						historyLogger.info(method + "Created new Directory entry for " + ga.getName());
					}
					
					// The principal check runs for every account after its directory write,
					// whether it was created or updated.
					SystemExecResult res = getPrinc.getPrincipal(ga.getName());
					logger.debug(method + "Kerberos getPrincipal call returned " + res.getRetc() + ", " + res.getErrMessage());
					
					// 1: no principal found, 4: lookup error
					if (res.getRetc() == 1)
					{
						// Only code 1 triggers creation, using a newly generated random password.
						// Code 0 and any code other than 1 or 4 need no action.
						SystemExecResult res2 = createPrinc.createPrincipal(ga.getName(), RandomPasswordGenerator.generateRandomPasswordString(8));
						
						if (res2.getRetc() == 0)
						{
							historyLogger.info(method + "Created Kerberos principal for " + ga.getName());
						}
						else
						{
							logger.error(method + "Creation of Kerberos principal failed: " + res2);
							errors++;
						}
					}
					else if (res.getRetc() == 4)
					{
						logger.error(method + "Lookup of Kerberos principal " + ga.getName() + " failed, Kerberos principal may not exist: " + res);
						errors++;
					}
				}
				catch (Exception e)
				{
					// An exception counts as one error for this account only; the loop carries on
					// with the next one.
					logger.error(method + "Processing failed for GA " + ga.getName(), e);
					errors++;
				}
			}
			
			logger.info(method + "Processed " + records + " GroupAccounts with " + creates + " LDAP creates, " + updates + " updates and " + errors + " errors");
		}

		//Now update the timestamp
		
		if (!batchFailed && (errors == 0 || errors < groupAccounts.size()))
		{
			// Reached when nothing failed outright and at least one account succeeded or none
			// failed. For example, with 5 accounts, 2 errors still advance the timestamp, but 5
			// errors keep the old one so the next run picks them all up again.
			jobControl.setJobControl(runTime);
			jobControl.setMessage("Success");

			try
			{
				idMgtDB.writeJobControl(jobControl);
			}
			catch (Exception e)
			{
				logger.error(method + "Failed to update JobControl from IdMgtDB", e);
				batchFailed = true;
			}
		}

		// Sends an alert on outright failure or when every account failed; zero accounts with zero
		// errors sends none.
		if (batchFailed || (errors > 0 && errors == groupAccounts.size()))
		{
			StringBuffer body = new StringBuffer();
			body.append(this.programName + ": Batch failed at " + Common.getTimeStamp(new Date()));
			body.append("\n\n");
			body.append("Config=" + myProperties.getProperty("config"));
			body.append("\n\n");
			body.append("Number of requests attempted=" + records);
			body.append("\n\n");
			body.append("Number of requests failed=" + errors);
			
			sendEmail(body.toString());
		}
		
		logger.info("Processing complete");

		// finish runs even after a failed init or fetch, releasing whatever was opened.
		ok = finish();
		
		if (ok)
		{
			logger.info(method + "Successfully completed");

			try
			{
				writeMonitorFile(this.programName + " successfully completed at " + Common.getTimeStamp());
			}
			catch (Exception e)
			{
				logger.error(method + "Exception attempting to write monitor file", e);
				ok = false;
			}
		}

		// A separate email covers failures in finish or in writing the monitor file, so one run
		// can send two emails.
		if (!ok)
		{
			logger.info(method + "Failed, sending Email notification");

			String message = method + "Failed  at " + lastRunTime;
			sendEmail(message);
		}

		//Write elapsed time to log
		
		long diff = System.currentTimeMillis() - startTime;
		// If timer logging is disabled, startTime stayed 0 and this info call is not logged.
		timerLogger.info("ProcessGroupAccounts.process: " + diff + " ms");

		return ok;
	}


	/**
	 * Main routine.
	 *
	 * @param args[]	program's calling arguments
	 *					optional: properties file
	 *
	 */
	public static void main(String args[])
	{
		String propertiesFile = "";
		ProcessGroupAccounts me = null;

		// More than one argument is rejected before any object is built.
		if (args.length > 1)
		{
			Logger logger = Logger.getRootLogger();
			logger.error("More than 1 arguments supplied; ProcessGroupAccounts terminating");

			for (int i = 0; i < args.length; i++)
			{
				logger.error("args[" + i + "]=" + args[i]);
			}

			System.err.println("Usage: ProcessGroupAccounts <propertiesFile>");
			System.err.println("       (propertiesFile is optional)");
			System.exit(2000);
		}
		else if (args.length == 1)
		{
			me = new ProcessGroupAccounts(args[0]);
		}
		else
		{
			me = new ProcessGroupAccounts();
		}

		// The boolean result is not used; outcomes are reported through logs, emails and the
		// monitor file.
		me.process();
		me.logger.info("ProcessGroupAccounts complete.");
	}
}
