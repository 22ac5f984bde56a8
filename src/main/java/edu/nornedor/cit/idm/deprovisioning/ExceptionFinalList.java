package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This marks the warned exceptions as final for cleanup.
 * 
 */
public class ExceptionFinalList extends ExceptionCleanup
{
	/**
	 * Repeats the values the parent constructor already sets.
	 */
	public ExceptionFinalList() 
	{
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "exception";
	}
	
	@Override
	public boolean process()
	{
		final String method = programName + ".process: ";
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date();	
		logger.info(method + "Current timestamp is " + sdf.format(date));

		boolean ok = true;

		// Compute the cleanup date used when marking records as final
		if (ok) {
			try {
				// cleanupDate is 10 business days from now.
				cleanupDate = deprovisioningDB.addBusinessDays(10);
			} catch (Exception e) {
				logger.error(method + "deprovsioningDB.addBusinessDays error", e);
				ok = false;
			}
		}
		
		final boolean cleanupDateOk = ok;

		// Update the updatable list of exceptions that have already been warned, once we go final,
		// they will not be updated.
		logger.info("Update warning list...");
        // Refreshing the warning list runs before markExceptionFinal, so people excluded here are
        // handled before the remaining records are made final.
        try
        {
    		ArrayList<CleanupCandidate> candidates = deprovisioningDB.getExceptionList("warning");
    		if (candidates.size() > 0)
				ok = updateExceptionCleanupList(candidates) && ok;
        }
		catch (Exception e) 
		{
			logger.error(method + "error retrieving and updating the exception list", e);
			ok = false;
		}
		
		// Mark the remaining exceptions as final with the cleanup date.
        if (cleanupDateOk)
        try
		{
			int total = deprovisioningDB.markExceptionFinal(cleanupDate);
			logger.info(method + "Marked as final: " + total);
		} 
		catch (Exception e) 
		{
			logger.error(method + "Error marking the exception list as final", e);
			ok = false;
		}

		logger.info("Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");

		return ok;
	}
	
	/**
	 * Runs the final list marking.
	 */
	public static void main(String[] args) 
	{
		ExceptionFinalList me = new ExceptionFinalList();
		me.init();
		if (!me.valid)
		{
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		boolean success = me.process();
		System.out.println("All done, success=" + success);
	}
}
