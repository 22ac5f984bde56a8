package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an application-specific exchange removal class.
 * It gets its data for processing by finding netids that were cleaned up as an 
 * exception in the last month.
 */
public class ExceptionExchangeRemoval extends ExchangeRemoval
{
	public ExceptionExchangeRemoval() 
	{
		// The "exception" type handed to ExchangeRemoval identifies which cleanup these candidates
		// came from.
		super("Deprovisioning.properties", "exception");
	}
	
	public ExceptionExchangeRemoval(String propertiesFile) 
	{
		super(propertiesFile, "exception");
	}

	/**
	 * The process method gets data from the deprovisioning database and hands it to the exchange removal.
	 */
	@Override
	public boolean process ()
	{	
		final String method = programName + ".process: ";

		List<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		boolean ok = true;
		
		try
		{
			// Get the list of Exception that were processed in the last month
			candidates = deprovisioningDB.getExceptionsCleanedUpLastMonth();
			logger.info(method + "There are " + candidates.size() + " cleanup candidates of type " + 
					"exception" + " processed last month");
		} 
		catch (Exception e)
		{
			logger.error(method + "Failed to obtain list of cleanup candidates processed last month", e);
			ok = false;
		}
	
		// The parent processing runs only if the list was fetched. An empty list is still passed
		// on.
		if (ok)
			ok = super.process(candidates);
		
		if (!ok)
			logger.error(method + "Terminated due to errors");
		return ok;
	}
	
	/**
	 * Runs the exchange removal for exceptions cleaned up last month.
	 */
	public static void main(String[] args) 
	{
		ExceptionExchangeRemoval me = new ExceptionExchangeRemoval();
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
