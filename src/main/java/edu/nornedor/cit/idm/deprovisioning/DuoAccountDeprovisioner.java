/*
 * Finds Duo accounts whose lowercased usernames are not among the nested members of the
 * allow-twofactor Active Directory group, and deletes them, first taking any such netid out of the
 * direct optin permit. main reads the flags and property file, then calls init, process and
 * reportToLog in that order. process connects, pings, loads the Duo user list, the allow group and
 * the optin group, computes the delete set and then deletes. The collections, counters and dry-run
 * flag are instance state shared by these steps, and any recorded error makes main report failure.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.batch.BatchJob;
import edu.nornedor.cit.idm.data.DuoUser;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.servers.DuoAdminApi;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.PermitUpdateHandler;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes Duo accounts for netids that do not have permission to have them.
 */
public class DuoAccountDeprovisioner extends BatchJob {

	/**
	 * Group common names passed to the AD lookups and to the permit removal; membership in the
	 * allow group, directly or through nesting, is what lets a netid keep its Duo account.
	 */
	public final String ALLOW_TWOFACTOR_PERMIT = "cit-allow-twofactor"; 
	public final String OPTIN_TWOFACTOR_PERMIT = "cit-optin-twofactor";
	public final String FORCE_TWOFACTOR_PERMIT = "cit-force-twofactor";
	public final String OPTIN_PURE_TWOFACTOR_PERMIT = "cit-optin-twofactor-pure";
	
	private ActiveDirectory ad = null;
	private DuoAdminApi duo = null;
	private PermitUpdateHandler permit = null;
	
	/**
	 * When true, removeUnallowedAccounts only logs each delete it would make, yet still counts it
	 * in removes, so the totals show what a real run would do.
	 */
	private boolean dontDeleteAnythingMode = false;
	
	// who is allowed to have Duo accounts
	private Set<String> membersOfPermit = null;
	// all existing Duo accounts
	private List<DuoUser> duoUserList = null;
	// the netids whose Duo accounts we need to delete
	private Set<String> netidsOfDuoUsersToDelete = null;
	// netids in the "optin" permit group
	private Set<String> netidsInOptinPermit = null;
	
	/**
	 * errors counts per-netid failures plus an aborted process; any nonzero value makes main throw
	 * after the monitor file is written, which leads to the email and exit -2.
	 */
	private int errors = 0;
	private int removes = 0;
	private int optinRemoves = 0;

	private static final Log l = LogFactory.getLog(DuoAccountDeprovisioner.class);
		
	public static void main(String[] args) {

    	String usage = "";
    	DuoAccountDeprovisioner me = new DuoAccountDeprovisioner();
 
    	try {
    		usage = "Usage: DuoAccountDeprovisioner [--dontDeleteAnything] [-propertyfile <filename>=/DuoAccountDeprovisioner.properties] ";
    		String propertyFileName = "/DuoAccountDeprovisioner.properties";

    		// parse commandline arguments

    		l.info(" ");
    		// if we have arguments...
    		if (args.length > 0) { 

    			// we expect arguments, so create an argparser
    			ArgParse ap = new ArgParse(args);

    			// we expect all the passed-in flags & options to be recognized...
    			{
    				List<String> flagnames = Arrays.asList(
    						"dontDeleteAnything");

    				List<String> optionnames = Arrays.asList(
    						"propertyfile");

    				// so we throw an error if we see one not in our lists.
    				ap.throwIfUnrecognizedFlagOrOption(flagnames, optionnames);
    			}

    			// check for the propertyfile option
    			if (ap.isOptSet("propertyfile")) {
    				// Only replaces the default path; with no arguments at all, the default
    				// property file is used.
    				propertyFileName = ap.getArgForOpt("propertyfile");
    			}

    			// check for the dry-run flag
    			if (ap.isFlagSet("dontDeleteAnything")) {
    				me.setDontDeleteAnythingMode(true);
    			}
    		}

			// Properties must be set before init, because init builds the AD, Duo and permit
			// objects from myProperties.
			Config c = new Config(propertyFileName);
			me.setProperties(c.getProperties());
			if (!me.init()) {
				throw new Exception("init() returned false!");
			}

			if (!me.process()) {
				throw new Exception("process() returned false!");
			}

			me.reportToLog();


			// Written before the error check below, so a run with per-account errors still leaves
			// its counts in the monitor file.
			me.writeMonitorFile(me.getClass().getSimpleName() + " completed at " + new Date()
					+ "; deleted" + (me.dontDeleteAnythingMode ? "(dontDeleteAnythingMode!)" : "") + " " 
					+ me.getRemoves() + " Duo accounts; errors: " + me.getErrors());
			
			// Routes a run that finished with failed accounts through the same log, email and exit
			// path as an exception.
			if (me.getErrors() > 0) {
				throw new Exception("Completed, but with " + me.getErrors() + " errors");
			}

		} catch (Exception e) {
			l.error("Unsuccessful completion due to exception: " + e, e);

			me.sendEmail(me.getClass().getSimpleName()
					+ " (" + me.getConfig() + ") completed unsuccessfully: " + e);

			l.error(usage);

			System.exit(-2);

		}
	}
	
	public boolean init() {
		try {
			if (!super.init()) {
				throw new Exception("super.init() failed, aborting...");
			}
			
			// set up lists to hold results from LDAP queries
			membersOfPermit = new HashSet<String>();
			// These must exist before process runs: loadMembersOfOptinPermit fills
			// netidsInOptinPermit with addAll and determineAccountsToRemove adds to the TreeSet,
			// while the other two are replaced by their load methods.
			duoUserList = new ArrayList<DuoUser>();
			netidsOfDuoUsersToDelete = new TreeSet<String>();
			netidsInOptinPermit = new HashSet<String>();
			
			//
			// initialize the domain model classes
			//
			ad = new ActiveDirectory(myProperties);
			duo = new DuoAdminApi(myProperties);
			
			permit = new PermitUpdateHandler();
			permit.setAd(ad);
			permit.setArsURL((String)myProperties.get("permitUpdate.arsurl"));
			permit.setUpdaterPassword((String)myProperties.get("permitUpdate.arspwd"));
			permit.setUpdaterID((String)myProperties.get("permitUpdate.arsuid"));
			
			// Missing permit settings fail init up front rather than during deletions, where
			// removing an optin membership needs them.
			if (permit.getArsURL() == null) {
				throw new Exception("permit ars url is null");
			}
			if (permit.getUpdaterID() == null) {
				throw new Exception("permit ars id is null");
			}
			if (permit.getUpdaterPassword() == null) {
				throw new Exception("permit ars pwd is null");
			}
			
			errors = 0;
			removes = 0;
			
			return true;
			
		} catch (Exception e) {
			l.error("Exception during initialization: " + e, e);
			return false;
		}
	}
	
	public void loadMembersOfPermit() throws NotFoundException, Exception {

		// start timing the query
		Stopwatch timer = new Stopwatch(); timer.tic();
		// Nested lookup, so a netid that reaches the allow group through another group still
		// counts as allowed.
		membersOfPermit = ad.lookupGroupMembershipIncludingNestedGroups(ALLOW_TWOFACTOR_PERMIT);
		logger.info(membersOfPermit.size() + " members of twofactor permit found in " + timer.toc() + "ms");
		
	}

	public void loadMembersOfOptinPermit() throws NotFoundException, Exception {

		// start timing the query
		Stopwatch timer = new Stopwatch(); timer.tic();
		
		// only *direct* group member netids, not those who are in this group through nesting
		netidsInOptinPermit.addAll(ad.lookupMembersOfGroupByCn(OPTIN_TWOFACTOR_PERMIT));
		// The direct member list can include the force group's name itself; removing it keeps the
		// set to netids only.
		netidsInOptinPermit.remove(FORCE_TWOFACTOR_PERMIT);

		logger.info(netidsInOptinPermit.size() + " direct members of optin permit found in " + timer.toc() + "ms");
	}
	
	public void loadDuoUserList() throws Exception {
		
		// start timing the query
		Stopwatch timer = new Stopwatch(); timer.tic();
		duoUserList = duo.lookupAllUsers();
		logger.info(duoUserList.size() + " Duo accounts found in " + timer.toc() + "ms");
		
	}
	
	public void determineAccountsToRemove() {
		
		// Example: Duo usernames "AB12" and "ab12" both become "ab12"; the TreeSet holds it once,
		// so one delete is attempted, and deletes run in sorted order.
		for (DuoUser checkMe : duoUserList) {
			
			// lowercase the Duo username to match netids
			String netid = checkMe.getUsername().toLowerCase();
			
			// Accounts whose netid is allowed are left alone; an empty allow set would put every
			// Duo account into the delete set.
			if (!membersOfPermit.contains(netid)) {
				netidsOfDuoUsersToDelete.add(netid);
				l.info("Need to remove Duo account: " + checkMe);
			}
		}
	}
	
	public void removeUnallowedAccounts() {
		// Each netid gets its own try, so one failure adds to errors and the loop moves on to the
		// next netid.
		for (String deleteMe : netidsOfDuoUsersToDelete) {
			try {
				
				if (dontDeleteAnythingMode) {
					l.info("dontDeleteAnythingMode: skipping delete for duo account: " + deleteMe);
				} else {
					 
					// remove from the optin permit before deleting the Duo account
					if (netidsInOptinPermit.contains(deleteMe)) {
						l.info(deleteMe + " - removing from optin permit...");
						// A failed permit removal throws, which skips the Duo delete for this
						// netid, so it keeps both the account and the optin membership.
						if (!permit.deletePermit(deleteMe, OPTIN_TWOFACTOR_PERMIT)) {
							throw new Exception(deleteMe + " - failed to remove from optin permit!");
						}
						optinRemoves++;
					}
					
					l.info("deleting duo account: "+deleteMe+" ... ");
					duo.deleteUser(deleteMe);
				}
				// Reached in dry-run mode too, so removes counts would-be deletes there.
				removes++;
				
			} catch (Exception e) {
				errors++;
				l.error("while processing " + deleteMe + " -- " + e, e);
			}
		}
	}
	
	public void reportToLog() {

		// not-as-real-time updates
		l.info("Number of netids in the allow-twofactor group: " + membersOfPermit.size());
		l.info("Number of Duo accounts: " + duoUserList.size());
		l.info("Number of Duo accounts we needed to remove: " + netidsOfDuoUsersToDelete.size());

		// the Monitor status message includes the dontDeleteAnythingMode
		if (dontDeleteAnythingMode) {
			l.info("dontDeleteAnythingMode: " + dontDeleteAnythingMode);
		}

		// real-time updates
		l.info("Number of Duo accounts removed: " + removes);
		l.info("Number of Optin permit memberships removed: " + optinRemoves);
		l.info("Number of errors: " + errors);
		
		// These extra lookups only feed the log; a failure here is logged but not added to errors,
		// so it never fails the run.
		try {
			Set<String> membersOfForceGroup = ad.lookupGroupMembershipIncludingNestedGroups(FORCE_TWOFACTOR_PERMIT);
			Set<String> membersOfPureOptinGroup = ad.lookupGroupMembershipIncludingNestedGroups(OPTIN_PURE_TWOFACTOR_PERMIT);

			Set<String> membersOfOptinNotAlsoMembersOfForce = new TreeSet<String>();
			Set<String> membersOfOptinAlsoMembersOfForce = new TreeSet<String>();

			// compute the difference as simply as possible
			for (String netid : netidsInOptinPermit) {
				if (!membersOfForceGroup.contains(netid)) {
					membersOfOptinNotAlsoMembersOfForce.add(netid);
				} else {
					membersOfOptinAlsoMembersOfForce.add(netid);
				}
			}

			// the force group itself is not a person
			membersOfOptinNotAlsoMembersOfForce.remove(FORCE_TWOFACTOR_PERMIT);

			// force group members who are not in the allow group
			Set<String> membersOfForceNotEligibleForEnrollment = new TreeSet<String>();
			// Any Duo account held by these netids was put in the delete set above, since they are
			// missing from the allow group.
			for (String netid : membersOfForceGroup) {
				if (!membersOfPermit.contains(netid)) {
					membersOfForceNotEligibleForEnrollment.add(netid);
				}
			}

			l.info(membersOfForceGroup.size() + " members of forced group");
			l.info(membersOfPureOptinGroup.size() + " members of \"pure optin\" group");

			l.info(membersOfOptinNotAlsoMembersOfForce.size() + " members of optin group who are not also members of force group");

			l.info(membersOfOptinAlsoMembersOfForce.size() + " members of optin group who are also members of force group");

			l.info(membersOfForceNotEligibleForEnrollment.size() + " members of force group who no longer eligible for Duo accounts");
			if (membersOfForceNotEligibleForEnrollment.size() > 0) {
				l.warn("members of force group who no longer eligible for Duo accounts: " + membersOfForceNotEligibleForEnrollment);
			}

			// Set.equals compares contents only, so the HashSet-versus-TreeSet difference does not
			// matter.
			if (!membersOfPureOptinGroup.equals(membersOfOptinNotAlsoMembersOfForce)) {
				l.warn("members of pure optin group are not the same as members of optin group minus force group...that's weird.");
				l.warn("membersOfOptinNotAlsoMembersOfForce: " + membersOfOptinNotAlsoMembersOfForce);
				l.warn("membersOfPureOptinGroup: " + membersOfPureOptinGroup);
			}

			// extract metrics for 2fa reporting
			l.info("metrics: forced-in:" + membersOfForceGroup.size() + ": opted-in:" + netidsInOptinPermit.size()
			+ ": opted-in-not-also-forced-in:" + membersOfOptinNotAlsoMembersOfForce.size()
			+ ": opted-in-also-forced-in:" + membersOfOptinAlsoMembersOfForce.size()
			+ ": duo-accounts:" + duoUserList.size());

		} catch (Exception ex) {
			l.error("while collecting additional reporting information: " + ex, ex);
		}
	}

	/**
	 * A failure in any connect, ping or load throws before determineAccountsToRemove, so nothing
	 * is deleted from partial data; persistentClose runs in finally either way.
	 */
	protected boolean process() {
		boolean ok = false;
		try {
			persistentConnect();
			ping();
			loadDuoUserList();
			loadMembersOfPermit();
			loadMembersOfOptinPermit();
			
			determineAccountsToRemove();
			
			removeUnallowedAccounts();
			ok = true;
		} catch (Exception e) {
			l.error("unhandled exception: " + e, e);
			errors++;
			ok = false;
		} finally {
			persistentClose();
		}
		return ok;
	}
	
	public boolean isDontDeleteAnythingMode() {
		return dontDeleteAnythingMode;
	}
	public void setDontDeleteAnythingMode(boolean b) {
		this.dontDeleteAnythingMode = b; 
		l.info("dontDeleteAnythingMode: " + dontDeleteAnythingMode);
	}
	public Set<String> getMembersOfPermit() {
		return membersOfPermit;
	}
	public List<DuoUser> getDuoUserList() {
		return duoUserList;
	}
	public Set<String> getNetidsOfDuoUsersToDelete() {
		return netidsOfDuoUsersToDelete;
	}

	public Set<String> getNetidsInOptinPermit() {
		return netidsInOptinPermit;
	}

	public int getErrors() {
		return errors;
	}
	
	public int getRemoves() {
		return removes;
	}
	
	public int getOptinRemoves() {
		return optinRemoves;
	}

	/**
	 * Only the AD connection is held open across the run.
	 */
	public void persistentConnect() throws Exception {
		ad.persistentConnect();
	}
	
	public void persistentClose() {
		ad.persistentClose();
	}

	/**
	 * process discards the sum; only an exception thrown by either ping stops the run.
	 */
	public int ping() throws Exception{
		return ad.ping() + duo.ping();
	}
	
}
