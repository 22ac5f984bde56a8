/*
 * Fetches the employees whose cleanup was processed last month and hands that list to the
 * inherited ExchangeRemoval routine, which does the removal work; main builds an instance from the
 * default properties file, runs init, exits with code 16 if the object is not valid, and otherwise
 * runs process.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.util.ArrayList;
import java.util.List;

public class StaffExchangeRemoval extends ExchangeRemoval {
	
	public StaffExchangeRemoval() {
		// Both constructors fix the deprovisioning type to employee, so only the properties file
		// can vary.
		super("Deprovisioning.properties", "employee");
	}
	public StaffExchangeRemoval(String propertiesFile) {
		super(propertiesFile, "employee");
	}

	@Override
	public boolean process() {
		final String method = programName + ".process: ";

		// Variables for processing
		List<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		boolean success = true;
		

		// Find people to remove employee from last month's cleanup list
		try {
			candidates = deprovisioningDB.getEmployeesCleanedUpLastMonth();
			logger.info(method+"There are "+candidates.size()+" cleanup candidates of type "+"employee"+" processed last month");
		} catch (Exception ex) {
			logger.error(method+"Failed to obtain list of cleanup candidates processed last month", ex);
			success = false;
		}
		


		// The superclass routine runs only when the candidate list was fetched; otherwise false is
		// returned.
		if (success) {
			// Call the routine from the superclass
			success = super.process(candidates);
		}
		
		if (! success) {
			logger.error(method+"Terminated due to errors");
		}
		
		return success;
	}

	
	
	public static void main(String[] args) {
		StaffExchangeRemoval me = new StaffExchangeRemoval();
		me.init();
		if (! me.valid) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		boolean success = me.process();
		System.out.println("All done, success="+success);
	}
}
