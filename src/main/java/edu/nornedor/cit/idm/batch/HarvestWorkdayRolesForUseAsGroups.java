/*
 * Copies the members of each Workday role named in OrgDB into OrgDB's role-membership records.
 * process() calls init() to reset counters and build the Workday and OrgDB clients, opens a
 * persistent OrgDB connection, and pings both ends. It then loads the role list and harvests each
 * role in turn, closing the connection in a finally block. A failure on one role is counted and
 * logged without stopping the rest. An error count above zero, or any exception outside the
 * per-role step, sends an email and makes process() return false.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRoleBasedGroupRecord;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Harvests the members of the Workday roles listed in OrgDB and syncs the
 * role memberships into OrgDB for use as groups.
 */
public class HarvestWorkdayRolesForUseAsGroups extends BatchJob {

	private WorkdayInterface workday = null;
	private OrgDB orgDB = null;
	private Date startTime = null;
	private int numAttempts = 0;
	private int numCompleted = 0;
	private int numErrors = 0;
	/**
	 * This is a HashSet, so a role listed more than once in OrgDB is harvested once, and roles are
	 * visited in no fixed order.
	 */
	private Set<String> rolesToHarvest = new HashSet<String>();
	
	public HarvestWorkdayRolesForUseAsGroups() {
		setApplicationCode("WR");
	}

	public HarvestWorkdayRolesForUseAsGroups(String propertiesFile) {
		super(propertiesFile);
		setApplicationCode("WR");
	}

	public boolean init()
	{
		try {
			startTime = new Date();
			logger.info("Start time=" + startTime + ", propertiesFile=" + propertiesFileName);
			if ( !super.init() ) {
				throw new Exception("super.init(): returned false");
			}
			numAttempts = 0;
			numCompleted = 0;
			numErrors = 0;
			// The set is cleared in place, so a set supplied through setRolesToHarvest() is
			// emptied when process() runs init(). Only the roles loaded from OrgDB are then
			// harvested.
			rolesToHarvest.clear();
			workday = new Workday(getProperties());
			orgDB = new OrgDB();
			orgDB.setProperties(getProperties());
		} catch (Exception e) {
			logger.error("init failed: " + e);
			return false;
		}
		return true;
	}

	public boolean process()
	{
		boolean ok = true;
		try {
			if ( !init() ) {
				throw new Exception("init() returned false; aborting...");
			}

			// The connection opens before any OrgDB work. The finally block still calls
			// persistentClose() when init() or a later step throws.
			persistentConnect();
			ping();
			loadRolesToHarvest();
			harvestAllRolesInQueue();
			Date endTime = new Date();
			// Integer division truncates, so a run of 59,999 ms reports 59 seconds.
			long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000L;
			logger.info("Completed at " + endTime + " (" + elapsedSeconds + " seconds)");
			logger.info("Number of roles in queue: " + rolesToHarvest.size());
			logger.info("Number of roles attempted: " + numAttempts);
			logger.info("Number of roles successfully completed: " + numCompleted);
			logger.info("Number of roles with errors: " + numErrors);
			// For example, 5 roles with one failing Workday lookup gives 5 attempts, 4 completed
			// and 1 error, so an email is sent and process() returns false.
			if ( numErrors > 0 ) {
				logger.info("Errors detected, sending Email notification");
				sendEmail(this.getClass() + " completed, but with errors: " + numErrors);
				ok = false;
			}
			logger.info("Completed, ok=" + ok);
		} catch (Exception e) {
			logger.error("Unhandled exception: ", e);
			logger.info("Failed, sending Email notification");
			sendEmail(this.getClass() + " error: " + e);
			ok = false;
		} finally {
			persistentClose();
		}
		return ok;
	}

	public void ping() throws Exception {
		orgDB.ping();
		workday.ping();
	}

	public void persistentConnect() throws Exception {
		orgDB.persistentConnect();
	}

	/**
	 * Close errors are only logged, so a failure here cannot replace process()'s result from
	 * inside its finally block.
	 */
	public void persistentClose() {
		try {
			orgDB.persistentClose();
		} catch (Exception e) {
			logger.error("failure during persistentClose(): ", e);
		}
	}

	public void loadRolesToHarvest() throws Exception {
		// load the list of roles to harvest
		List<WdRoleBasedGroupRecord> infoForRolesToHarvest = orgDB.lookupWorkdayRolesForMappingToGroups();
		for ( WdRoleBasedGroupRecord thisInfo : infoForRolesToHarvest) {
			rolesToHarvest.add(thisInfo.getWorkdayRole());
		}
		logger.info("Role queue loaded from OrgDB with: " + rolesToHarvest.size());
	}
	
	public Set<String> getRolesToHarvest() {
		return rolesToHarvest;
	}
	
	public void setRolesToHarvest(Set<String> newList) {
		this.rolesToHarvest = newList;
		logger.info("Role queue set with: " + rolesToHarvest.size());
	}

	public void harvestAllRolesInQueue() {
		for ( String orgRoleId : rolesToHarvest ) {
			harvestRole(orgRoleId);
		}
	}
	
	public void harvestRole(String orgRoleId) {
		try {
			// Each call adds one to attempts and then one to either completed or errors.
			numAttempts++;
			logger.info("About to harvest workday role: " + orgRoleId);
			List<WdOrgRoleInfo> workdayOrgRoleMemberships = workday.lookupOrgRoleMembersByRole(orgRoleId);
			logger.info("Workday org-role-emplid list for [" + orgRoleId + "] has tuples: " + workdayOrgRoleMemberships.size());
			// An empty member list from Workday is still passed to the sync for this role rather
			// than skipped.
			orgDB.syncOrgRoleMembershipsForOrgRole(workdayOrgRoleMemberships, orgRoleId);
			numCompleted++;
		} catch (Exception e) {
			logger.error(orgRoleId + " error processing; failed: ",e);
			numErrors++;
		}

	}
	
	public int getNumErrors() {
		return numErrors;
	}

	public int getNumAttempts() {
		return numAttempts;
	}

	public int getNumCompleted() {
		return numCompleted;
	}

	public static void main(String[] args) {
		HarvestWorkdayRolesForUseAsGroups me = null;

		if ( args.length > 0 ) {
			me = new HarvestWorkdayRolesForUseAsGroups(args[0]);
		} else {
			me = new HarvestWorkdayRolesForUseAsGroups();
		}
		// main never calls System.exit, so the result is only printed and no exit status is set
		// from it.
		boolean ok = me.process();
		System.out.println("All done ["+ "ok:" + ok + "]");

	}

}
