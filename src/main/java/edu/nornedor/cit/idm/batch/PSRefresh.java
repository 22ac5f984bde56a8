/*
 * Refreshes current-student and alumni records from PeopleSoft through IdMgtDB as a batch job.
 * Alumni are refreshed only after the student refresh succeeds, and both counts and the start and
 * finish timestamps go to stdout and the log.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.datastore.IdMgtDB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PSRefresh extends BatchJob
{

protected IdMgtDB idMgtDB;

/**
 * The application code set here is passed to IdMgtDB in init.
 */
public PSRefresh()
{
  	super("Provisioning.properties");
  	applicationCode = "PS";
}


/**
 * Fails if the base init fails or the database reports itself invalid after receiving the job's
 * properties.
 */
@Override
public boolean init()
{
	String method = programName + ".init: ";
	boolean ok = super.init();
	if (ok)
	{
		idMgtDB = new IdMgtDB(applicationCode);
		idMgtDB.setProperties(myProperties); 
		if (!idMgtDB.isValid())
		{
			logger.error(method + "Instantiating and initializing IdMgtDB failed" );
			ok = false;
		}
	}
	return ok;
}

/**
 * Runs init itself and stops before either refresh if it fails. Counts stay 0 for any refresh that
 * did not run or that threw.
 */
@Override
public boolean process()
{
	String method = programName + ".process: ";
	String runTime;
	Calendar cal = new GregorianCalendar();
	SimpleDateFormat timeSDF = new SimpleDateFormat( "yyyyMMdd HH:mm:ss" );
	runTime = timeSDF.format(cal.getTime());
	System.out.println(method + "Starting processing at timestamp " + runTime);
	logger.info(method + "Starting processing at timestamp " + runTime);
	boolean ok = true;
	int numberOfAlumni = 0;
	int numberOfStudents = 0;

	// Initializations
	ok = this.init();
	if (!ok)
	{
		System.err.println(method + "Initialization failed - terminating");
		logger.error(method + "Initialization failed - terminating");
		return ok;
	}

	if(ok)
	{
		try
		{
			System.out.println(method + "Beginning refresh of current students");
			logger.info(method + "Beginning refresh of current students");
			numberOfStudents = idMgtDB.refreshStudentsCurrentPS();
		}
		catch (Exception e)
		{
			logger.error(method + "Failed to refresh current students from PeopleSoft", e);
			ok = false;
		}
	}
	// Skipped when the student refresh failed, so alumni are never refreshed on top of a failed
	// student load.
	if (ok)
	{
		try
		{
			System.out.println(method + "Beginning refresh of alumni");
			logger.info(method + "Beginning refresh of alumni");
			numberOfAlumni = idMgtDB.refreshAlumniPS();
		}
		catch (Exception e)
		{
			logger.error(method + "Failed to refresh alumni from PeopleSoft", e);
			ok = false;
		}
	}
		 
	// Report finish time and counts
	cal = new GregorianCalendar();
	runTime = timeSDF.format(cal.getTime());
	System.out.println(method + "Finished processing at timestamp " + runTime);
	logger.info(method + "Finished processing at timestamp " + runTime);
	System.out.println(method + "Number of current students: " + numberOfStudents);
	System.out.println(method + "Number of alumni: " + numberOfAlumni);
	logger.info(method + "Number of current students: " + numberOfStudents);
	logger.info(method + "Number of alumni: " + numberOfAlumni);

	return ok;
}


/**
 * Prints the overall result but sets no process exit status.
 */
public static void main(String[] args)
{
	PSRefresh me = new PSRefresh();
	boolean success = me.init();
	if(success)
	{
		success = me.process();
	}
	System.out.println("All done, success=" + success);
}





}
