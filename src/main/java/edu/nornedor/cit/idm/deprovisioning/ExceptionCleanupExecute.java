/*
 * Runs the final stage of exception cleanup: it takes the candidates marked "final", refreshes
 * them from IdM data, and then removes the "exception - w/sponsor" affiliation from each. It sends
 * any person who qualifies to student, alumni, former postdoc or unaffiliated status. Each step
 * runs only while the shared ok flag is still true, so the first failure skips every later step.
 * Steps that change data run only when the action is "execute". With any other action the run
 * still logs, sends copies and notifies the messaging group. main takes the action from the
 * command line, and init must succeed before process runs.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is the Exception cleanup code.
 * 
 */
public class ExceptionCleanupExecute extends ExceptionCleanup
{
	/**
	 * Uses the shared properties file; "exception" is the deprovisioning type passed to the
	 * database calls below.
	 */
	public ExceptionCleanupExecute() 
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
		// Yields a 17-digit stamp running from the year down to milliseconds; it is used only for
		// the log line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date();	
		logger.info("Current timestamp is " + sdf.format(date));

		// Set up lists that we'll need.
		List<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		ArrayList<String> netidsProcessed = new ArrayList<String>();
		ArrayList<String> affiliationsToRemove = new ArrayList<String>();
		// This is the only affiliation removed from each candidate, whatever type it moves to.
		affiliationsToRemove.add("exception - w/sponsor");
		int onlyAffiliationRemoved = 0;
		boolean ok = true;

		logger.info("Action = " + action);

		// Get & validate the list of exception candidates for removal from the Deprovisioning database and update the list as 
		// necessary, then execute the cleanup.
        if (ok)
        {
    		try 
    		{
    			candidates = deprovisioningDB.getExceptionList("final");
    			logger.info(method + "Total found:" + candidates.size());
    			// updateExceptionCleanupList may mark netids as excluded and rewrite sponsor and
    			// mailrouting data; its false result stops all later steps.
    			if (candidates.size() > 0)
					ok = updateExceptionCleanupList(candidates);
				if (candidates.size() == 0)
				{
					// An empty final list counts as a failed run: it returns at once, without the
					// elapsed-time log line.
					return false;
				}
    		}
    		catch (Exception e)
    		{
    			logger.error(method + "Failed to obtain and update the exception cleanup list", e);
    			ok = false;
    		}
        } // end ok

		// Now refresh Alumni_PS table
		if (ok)
		{
			logger.info(method + "Refreshing Alumni_PS table");
			try
			{
				// The returned count is only logged; an exception here stops the run before the
				// alumni and student marking.
				int total = idMgtDB.refreshAlumniPS();
				logger.info(method + "There are " + total + " alumni in table Alumni_PS");
			} 
			catch (Exception e)
			{
				logger.error(method + "Exception from idMgtDB.refreshAlumniPS", e);
				ok = false;
			}

		} // end ok

		// Mark records as alumni
		if (ok) {
			try {
				int total = deprovisioningDB.markAlumni(deprovisioningType);
				logger.info(method + "Marked as alumni: " + total);
			} catch (Exception e) {
				logger.error(method + "deprovsioningDB.markAlumni error", e);
				ok = false;
			}
		} // end ok
	
		// Mark records as students
		if (ok) {
			try {
				int total = deprovisioningDB.markStudents(deprovisioningType);
				logger.info(method + "Marked as student: " + total);
			} catch (Exception e) {
				logger.error(method + "deprovsioningDB.markStudents error", e);
				ok = false;
			}
		} // end ok		

		// Get the list of cleanup now, this list will include updates we made.
		// Also obtain detail lists for those that are changing from exception
		// to some other state.
		if (ok) 
		{
			try 
			{
				// Now get the lists
				candidates = deprovisioningDB.getExceptionList("final");
				// These four lists are assigned here and used through the end of process, for
				// routing, copies and NetID admin cleanup.
				toStudent = deprovisioningDB.getCandidatesToStudent(deprovisioningType);
				toAlumni = deprovisioningDB.getCandidatesToAlumni(deprovisioningType);
				toFormerPostdoc = deprovisioningDB.getCandidatesToFormerPostdoc(deprovisioningType);
				toHidden = deprovisioningDB.getCandidatesToHide(deprovisioningType);
			}
			catch (Exception e) 
			{
				logger.error(method + "Failed to obtain detail lists from deprovisioningDB", e);
				ok = false;
			}
		} // end ok
		
		// Process the list of exceptions to cleanup.
		if (ok)
		{
			logger.info(method + "Processing " + candidates.size() + " cleanup candidates");
			logger.info(method + toStudent.size() + " are changing to student");
			logger.info(method + toAlumni.size() + " are changing to alumni");
			logger.info(method + toFormerPostdoc.size() + " are changing to former postdoc");
			logger.info(method + toHidden.size() + " are changing to unaffiliated (CS)");
			// The list is fetched again here, so netids that updateExceptionCleanupList excluded
			// are expected to drop out of this loop.
			for (CleanupCandidate cc : candidates)
			{
				// The netid is recorded before its work is done, so a failing netid is in this
				// list too; markProcessed then never runs, because ok is false.
				netidsProcessed.add(cc.getNetID());
				// The checks run in a fixed order: student, alumni, former postdoc, hidden. A
				// netid found in more than one list takes only the first match. The student branch
				// does not add the netid to the messaging list.
				if (toStudent.contains(cc.getNetID()))
				{
					logger.info(method + cc.getNetID() + " being changed to student");
					// With any action other than "execute", the branch only logs.
					if (action.equalsIgnoreCase("execute"))
					{
						// Three steps are chained: remove the affiliation, change the type, then
						// manage permits. Each runs only if the one before returned true.
						ok = removeAffiliationsAndRecalculateEntitlements(
								cc.getNetID(), affiliationsToRemove);
						if (ok)
						{
							try
							{
								// update the netid in the idManager database
								ok = changeToStudent(cc.getNetID());
							}
							catch (Exception e)
							{
								logger.error(method + "Failed to change " + cc.getNetID() + " to student", e);
								ok = false;
							}
						}
						if (ok)
						{
							ok = managePermits("student", cc.getNetID());
						}
						if (!ok)
							logger.error(method + "Failed to change " + cc.getNetID() + " to student");
					}
				}
				else if (toAlumni.contains(cc.getNetID()))
				{
					logger.info(method + cc.getNetID() + " being changed to alumni");
					// The netid is queued for messaging whatever the action.
					addToListForMessaging(cc.getNetID());
					if (action.equalsIgnoreCase("execute"))
					{
						ok = removeAffiliationsAndRecalculateEntitlements(
								cc.getNetID(), affiliationsToRemove);
						if (ok)
						{
							try
							{
								ok = changeToAlumni(cc.getNetID());
							}
							catch (Exception e)
							{
								logger.error(method + "Failed to change " + cc.getNetID() + " to alumni", e);
								ok = false;
							}
						}
						if (ok)
						{
							ok = managePermits("alumni", cc.getNetID());
						}
						if (!ok)
							logger.error(method + "Failed to change " + cc.getNetID() + " to alumni");
					}
				}
				else if (toFormerPostdoc.contains(cc.getNetID()))
				{
					logger.info(method + cc.getNetID() + " being changed to former postdoc");
					addToListForMessaging(cc.getNetID());
					if (action.equalsIgnoreCase("execute"))
					{
						ok = removeAffiliationsAndRecalculateEntitlements(
								cc.getNetID(), affiliationsToRemove);
						if (ok)
						{
							try
							{
								ok = changeToFormerPostdoc(cc.getNetID());
							}
							catch (Exception e)
							{
								logger.error(method + "Failed to change " + cc.getNetID() + " to former postdoc", e);
								ok = false;
							}
						}
						if (ok)
						{
							ok = managePermits("former postdoc", cc.getNetID());
						}
						if (!ok)
							logger.error(method + "Failed to change " + cc.getNetID() + " to former postdoc");
					}					
				}
				else if (toHidden.contains(cc.getNetID()))
				{
					logger.info(method + cc.getNetID() + " being changed to unaffiliated");
					addToListForMessaging(cc.getNetID());
					if (action.equalsIgnoreCase("execute"))
					{
						ok = removeAffiliationsAndRecalculateEntitlements(
								cc.getNetID(), affiliationsToRemove);
						if (ok)
						{
							try
							{
								ok = changeToUnaffiliated(cc.getNetID());
							}
							catch (Exception e)
							{
								logger.error(method + "Failed to change " + cc.getNetID() + " to unaffiliated", e);
								ok = false;
							}
						}
						if (ok)
						{
							// The permits category for unaffiliated is "hidden", the same label
							// used for its copy email.
							ok = managePermits("hidden", cc.getNetID());
						}						
						if (!ok)
							logger.error(method + "Failed to change " + cc.getNetID() + " to unaffiliated");
					}
				}
				else
				{
					// Everyone in no detail list keeps their current type and loses only the
					// exception affiliation.
					logger.info(method + cc.getNetID() + " having exception affiliation removed but remains " + cc.getType());
					if (action.equalsIgnoreCase("execute"))
						ok = removeAffiliationsAndRecalculateEntitlements(
								cc.getNetID(), affiliationsToRemove);
					// The count goes up even when the action is not "execute", so it reports
					// candidates seen, not changes made.
					onlyAffiliationRemoved++;
				}
				if (!ok) {
					// Breaking here leaves later candidates untouched. Because ok stays false, the
					// copies, markProcessed, messaging, NetID admin cleanup and historical marking
					// all skip as well.
					logger.error(method + "Terminating after " + cc.getNetID() + " due to error(s");
					break;
				}
			} // end for loop
		} // end ok
		
		if (ok)
		{
			logger.info(method + "Successfully processed " + candidates.size() + " cleanup candidates");
			logger.info(method + toStudent.size() + " records marked as student.");
			// Copies are sent for any action, so a "none" run also mails the admin address.
			if (toStudent.size() > 0)
				communication.sendACopy(toStudent, "student", adminEmail, deprovisioningType);
			
			logger.info(method + toAlumni.size() + " records marked as alumni.");
			if (toAlumni.size() > 0)
				communication.sendACopy(toAlumni, "alumni", adminEmail, deprovisioningType);
	
			logger.info(method + toFormerPostdoc.size() + " records marked as former postdoc.");
			if (toFormerPostdoc.size() > 0)
				communication.sendACopy(toFormerPostdoc, "former postdoc", adminEmail, deprovisioningType);
			
			logger.info(method + toHidden.size() + " records marked as unaffiliated.");
			if (toHidden.size() > 0)
				communication.sendACopy(toHidden, "hidden", adminEmail, deprovisioningType);
			
			logger.info(method + onlyAffiliationRemoved + 
					" records with affiliation removed but type not changed.");
		}

		// Mark the netids as processed so we won't process them again.
		if (ok && action.equalsIgnoreCase("execute"))
		{
			try {
				// The boolean result of markProcessed becomes the run's status, so a false return
				// here blocks the steps that follow.
				ok = deprovisioningDB.markProcessed(netidsProcessed, deprovisioningType);
			} catch (Exception e) {
				logger.error(method + "Failed to mark " + netidsProcessed.size() + 
						" records as processed");
				ok = false;
			}					
		}

		// Send the collected netids to the messaging group.
		if (ok && listForMessaging.size() > 0)
		{	
			// The list holds only netids queued in the alumni, former postdoc and hidden branches.
			// The action is passed along, and the call is made for non-"execute" runs too.
			communication.sendToMessagingGroup(listForMessaging, action, config, adminEmail, deprovisioningType);
		}

		// Run the NetID admin cleanup for those changing to alumni or being hidden.
		if (ok && action.equalsIgnoreCase("execute") && toAlumni.size() > 0)
		{
			try
			{
				// Only the alumni and hidden lists get NetID admin cleanup; students and former
				// postdocs do not.
				netidAdminCleanup(toAlumni);
			}
			catch (Exception e)
			{
				logger.error(method + "netidAdminCleanup failed for one or more NetIDs changing to alumni", e);
				ok = false;
			}
		}
		if (ok && action.equalsIgnoreCase("execute") && toHidden.size() > 0)
		{
			try
			{
				netidAdminCleanup(toHidden);
			}
			catch (Exception e)
			{
				logger.error(method + "netidAdminCleanup failed for one or more NetIDs being hidden", e);
				ok = false;
			}
		}
			
	    // Mark the cleaned up records as historical.
        if (ok && action.equalsIgnoreCase("execute")) 
        {
			try {
				// This is the final step and runs only on a fully successful "execute" run.
				int total = deprovisioningDB.markExceptionHistorical();
				logger.info(method + "Marked as historical: " + total);
			} catch (Exception e) {
				logger.error(method + "Failed to mark cleaned up exceptions as historical", e);
				ok = false;
			}	
		} // end ok
		
		// Logged on every path except the early return on an empty list.
		logger.info(method + "Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");

		return ok;
	}
	
	/**
	 * Runs the exception cleanup; the single argument is the action, "execute" or anything else for "none".
	 */
	public static void main(String[] args) 
	{
		String action = null;
		
		// Exactly one argument is required; a wrong count exits with status 16 before any object
		// is built.
		if (args.length == 1)
		{
			action = args[0];
			// The comparison is case-sensitive, so "Execute" becomes "none".
			if (!action.equals("execute"))
			{
				System.out.println("Provided action was " + action + ", replacing with \"none\"");
				action = "none";
			}
		}
		else
		{
			System.err.println("Need to provide 1 argument: execute/none");
			System.exit(16);
		}
		
		ExceptionCleanupExecute me = new ExceptionCleanupExecute();
		me.setAction(action);
		// init must run before valid is checked and process is called.
		me.init();
		if (!me.valid)
		{
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		System.out.println("Running with action=" + action);
		// The exit status does not reflect success; it is only printed.
		boolean success = me.process();
		System.out.println("All done, success=" + success);
	}
}
