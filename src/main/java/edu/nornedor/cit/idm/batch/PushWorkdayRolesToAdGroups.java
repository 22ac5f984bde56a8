/*
 * Makes the membership of Active Directory groups match the holders of Workday roles listed in the
 * org database. process drives the run: init resets the counters and creates the AD and OrgDB
 * handles, then come persistentConnect, ping, loading the role-to-group records, and pushRole for
 * each record. pushRole collects the distinct NetIDs holding a role and hands them to
 * RefGroupUtils, which syncs the AD group named by the record. Records that need department
 * handling throw instead. Attempts, completions and errors are counted per record, one email goes
 * out when any record fails, and both connections are closed in a finally block.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRoleBasedGroupRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// ---------------------------------------------------------------------
// IdM project - Workday support
// ---------------------------------------------------------------------

/** Syncs the memberships in AD for a set of workday roles (as loaded from the orgdb)
 */

public class PushWorkdayRolesToAdGroups extends BatchJob
{

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------

	// AD management object
    private ActiveDirectory ad = null;
    
    private OrgDB orgDB = null;

  /**
   * Set in init and used by process to report the elapsed whole seconds.
   */
  private Date startTime = null;

	/**
	 * After a run numAttempts equals numCompleted plus numErrors, since each pushRole ends in
	 * exactly one of those two counters.
	 */
	private int numAttempts = 0;
	private int numCompleted = 0;
	private int numErrors = 0;

	/**
	 * Replaced wholesale by loadRolesToPush or setRolesToPush; init only clears it.
	 */
	private List<WdRoleBasedGroupRecord> rolesToPush = new ArrayList<WdRoleBasedGroupRecord>();  // workday roles, each mapped to a ref group name

	    // -----------------------------------
	   // Constructors & finalization methods
	  // -----------------------------------

    public PushWorkdayRolesToAdGroups()
    {
      super();
				// The application code is set in both constructors, before init runs.
				setApplicationCode("PR");
    }

    public PushWorkdayRolesToAdGroups(String propertiesFile)
    {
    	super(propertiesFile);
				setApplicationCode("PR");
    }

	  // -----------------------
	 // Initialization and core
	// -----------------------

    @Override
    public boolean init()
    {
			try {
	    	startTime = new Date();
	    	logger.info("Start time="+startTime+", propertiesFile="+propertiesFileName);
	
	    	// A false from the base init aborts before the counters are reset or the handles are
	    	// created.
	    	if (!super.init()) {throw new Exception("super.init(): returned false");}
				
				numAttempts = 0;
				numCompleted = 0;
				numErrors = 0;
				rolesToPush.clear();
	        
	    	ad = new ActiveDirectory(getProperties());
	    	
	    	orgDB = new OrgDB();
	    	orgDB.setProperties(getProperties());
	        
				return true;
			} catch (Exception e) {
				// Only the exception text is logged here, not its stack trace.
				logger.error("init failed: "+e);
				return false;
			}
    }


    @Override
    public boolean process()
    {
			boolean ok = true;
			try {
				// process calls init itself, so each call starts from zeroed counters and fresh
				// handles, and callers need not call init first.
				if (!init()) {throw new Exception("init() returned false; aborting...");}
	        // Opened before ping and loading; the finally block closes them even when a later step
	        // throws.
	        persistentConnect();
	        ping();
	        
	        loadRolesToPush();
	        pushAllRolesInQueue();
	        
	        Date endTime = new Date();
	        // Whole seconds, truncated: a 2500 ms run reports 2.
	        long elapsedSeconds = ((endTime.getTime()-startTime.getTime())/1000);
	        logger.info("Completed at "+endTime+" ("+elapsedSeconds+" seconds)");
	        
	        logger.info("Number of roles in queue: "+rolesToPush.size());
	        logger.info("Number of roles attempted: "+numAttempts);
	        logger.info("Number of roles successfully completed: "+numCompleted);
	        logger.info("Number of roles with errors: "+numErrors);
					
	        // Individual role failures do not throw; here they only set ok to false and trigger
	        // one summary email.
	        if (numErrors>0) {
	        	logger.info("Errors detected, sending Email notification");
	        	sendEmail(this.getClass()+ " completed, but with errors: " + numErrors);
						ok=false;
	        }
	        logger.info("Completed, ok="+ok);
	        
	    } catch (Exception e) {
	    		
	        logger.error("Unhandled exception: ",e);
	        logger.info("Failed, sending Email notification");
	        sendEmail(this.getClass()+ " error: "+e);
	        ok=false;
	        
	    } finally {
				// Runs even when init failed; persistentClose catches each close separately, so a
				// null handle or a close error is only logged.
				persistentClose();
			}
        return ok;
    }

	  // ---------------------------
	 // Ping & persistence methods
	// ---------------------------

    /** throws Exception if we have trouble with the AD server or orgdb database */
    public void ping()
    throws Exception
    {
        // OrgDB is checked before AD; if it throws, AD is not pinged.
        orgDB.ping();
        ad.ping();
    }
    

    /** persistent connection helper; opens connections for orgdb and ad */
    public void persistentConnect()
    throws Exception
    {
        // If the OrgDB connect throws, the AD connect is not attempted; process still calls
        // persistentClose for both.
        orgDB.persistentConnect();
        ad.persistentConnect();
    }


    /** persistent connection helper; closes connections for orgdb and ad */
    public void persistentClose()
    {
			// Each close has its own try, so an OrgDB failure does not leave AD open.
			try {
				orgDB.persistentClose();
			} catch (Exception e) {
				logger.error("failure during orgDB.persistentClose(): ",e);
			}
			try {
				ad.persistentClose();
			} catch (Exception e) {
				logger.error("failure during ad.persistentClose(): ",e);
			}
    }
    
    	  // ----------------
    	 // Supporting logic
    	// ----------------
    

    public void loadRolesToPush()
    throws Exception
    {
    	// Replaces the queue; each record names a Workday role and the reference group it maps to.
    	rolesToPush = orgDB.lookupWorkdayRolesForMappingToGroups();
    	logger.info("Role queue loaded from OrgDB with: "+rolesToPush.size());
    }


    public List<WdRoleBasedGroupRecord> getRolesToPush()
    {
    		return rolesToPush;
    }


    public void setRolesToPush(List<WdRoleBasedGroupRecord> newList)
    {
    	rolesToPush = newList;
    		logger.info("Role queue set with: "+rolesToPush.size());
    }


    public void pushAllRolesInQueue()
    {
    	// pushRole catches its own failures, so the loop always reaches the last record.
    	for( WdRoleBasedGroupRecord orgRoleId : rolesToPush) {
        pushRole(orgRoleId);
    	}
    }

    
    public void pushRole(WdRoleBasedGroupRecord orgRoleInfo)
    {
    	try {
				numAttempts++;
				logger.info("About to push workday role from idmdb into AD: "+orgRoleInfo);
				String orgRoleId = orgRoleInfo.getWorkdayRole();
				
				// get workday roles
				if (orgRoleInfo.isOrgIrrelevantForThisGroup()) {
					// In this branch every holder of the role, in any org, goes into the one
					// group.
					List<WdOrgRoleInfo> workdayOrgRoleMemberships = orgDB.lookupOrgRoleMembersByRole(orgRoleId);
					String adGroupName = orgRoleInfo.getRefgroupid();
					
					// extract netid for each one 
					Set<String> memberNetids = new HashSet<String>();
					// The HashSet merges a person who holds the role in several orgs, and blank or
					// null NetIDs are skipped with a warning: 5 tuples with one blank NetID and
					// one person listed twice give 3 members.
					for (WdOrgRoleInfo memberInfo:workdayOrgRoleMemberships) {
						String netid = memberInfo.getNetid();
						if ( (netid==null) || (netid.isEmpty()) ) {
							logger.warn("skipping null netid for this org role membership: "+memberInfo);
						}
						else {
							memberNetids.add(memberInfo.getNetid());
						}
					}

					logger.info("org-role-emplid list for ["+orgRoleId+"] has ["+workdayOrgRoleMemberships.size()+
							"] membership tuples, which span ["+memberNetids.size()+ "] distinct netids.");

					// sync membership of the destination group to these netids:
					RefGroupUtils.syncReferenceGroupMembershipTo(adGroupName, memberNetids, ad);
				}

				else {
					// Department-aware records always fail here and count as errors rather than
					// completions.
					throw new Exception("not implemented yet: role-based-groups in AD that take departments into consideration");
				}
				// Reached only after the sync returns without throwing.
				numCompleted++;
    	} catch (Exception e) {
    		logger.error(orgRoleInfo+ " error processing; failed: ",e);
    		numErrors++;
    	}
    }

    
    	// ---------------------------
    	// Getters and setters
    	// ---------------------------
    	
    	/** returns number of errors */
    	public int getNumErrors()
    	{
    	    return numErrors;
    	}

    	/** returns number of attempted roles */
    	public int getNumAttempts()
    	{
    	    return numAttempts;
    	}


    	/** returns number of completed roles */
    	public int getNumCompleted()
    	{
    	    return numCompleted;
    	}


    // -----------
    // Command-line test/diag driver
    // ------------

    /** Takes optional complete filename for properties file as first and only argument, or uses local default instead */
		public static void main(String[] args)
		{
			PushWorkdayRolesToAdGroups me = null;

			if ( args.length > 0 ) {
		            me = new PushWorkdayRolesToAdGroups(args[0]);
			} else {
		            me = new PushWorkdayRolesToAdGroups();
			}

			// main prints ok but does not turn it into an exit status.
			boolean ok = me.process();
			
			System.out.println("All done ["+"ok:"+ok+"]");
		}


}
