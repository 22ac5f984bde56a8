/*
 * Brings the IdmDb record of which netids hold a cmail external account into line with the users
 * listed in GoogleApps. main() reads an optional -propertyfile option, loads the properties, then
 * runs init(), ping() and process() in that order. process() loads both sides into sets and calls
 * syncIdmDbFromGoogleApps(), which marks Google-only names in IdmDb and unmarks IdmDb-only netids.
 * init() resets the counters for adds, removes, skips and errors, and the getters read them. Any
 * exception reaching main ends the JVM with status -2.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Syncs the IdmDb record of netids having a cmail external account with the users found in GoogleApps.
 */
public class HarvestCmailAccountsToTable extends BatchJob {
	
	private IdMgtDB idm = null;
	private GoogleApps cmail = null;

	/**
	 * Membership tests on these TreeSets use exact, case-sensitive string comparison. A netid
	 * therefore matches only if both sides spell it the same way.
	 */
	private Set<String> netidsFromGoogle = new TreeSet<String>();
	private Set<String> netidsFromIdmDb = new TreeSet<String>();

	private int errors = 0;
	private int adds = 0;
	private int removes = 0;
	private int netidNotFound = 0;

	private static final Log l = LogFactory.getLog(HarvestCmailAccountsToTable.class);

	public static void main(String[] args)
	{
		String usage = "";
		try {
			HarvestCmailAccountsToTable me = new HarvestCmailAccountsToTable();
			usage = "Usage: HarvestCmailAccountsToTable [-propertyfile <filename>=HarvestCmail.properties] ";

			// This default is used when -propertyfile is absent. That is the only accepted option,
			// and any other flag or option makes ArgParse throw, which is logged together with the
			// usage text.
			String propertyFileName = "/HarvestCmail.properties";
			
			l.info(" ");

			if (args.length > 0) {
				ArgParse ap = new ArgParse(args);
				ap.throwIfUnrecognizedFlagOrOption(new ArrayList<String>(), Arrays
						.asList(new String[] {"propertyfile"}));
				if ( ap.isOptSet("propertyfile") ) {
					propertyFileName = ap.getArgForOpt("propertyfile");
				}
			}

			Config c = new Config(propertyFileName);
			me.setProperties(c.getProperties());

			if ( !me.init() ) {
				throw new Exception("init() returned false!");
			}
			me.ping();
			if ( !me.process() ) {
				throw new Exception("process() returned false!");
			}			
		} catch (Exception e) {
			l.error("Unhandled exception: " + e, e);
			l.error(usage);
			System.exit(-2);
		}
	}		
	
	@Override
	public boolean init()
	{
		try {
			// Fresh sets and zeroed counters make a repeated init() start a clean run instead of
			// adding to earlier results.
			netidsFromGoogle = new TreeSet<String>();
			netidsFromIdmDb = new TreeSet<String>();
			idm = new IdMgtDB();
			idm.setProperties(this.myProperties);
			cmail = new GoogleApps(this.myProperties);				
			errors = 0;
			adds = 0;
			removes = 0;
			netidNotFound = 0;
		} catch (Exception e) {
			l.error("Exception during initialization: " + e, e);
			return false; // never got started
		}
		return true;
	}

	public int ping() throws Exception {
		int ms = idm.ping();
		// Returns the sum of both round-trip times in ms, for example 12 from IdmDb plus 30 from
		// GoogleApps gives 42. If either ping throws, the exception propagates to the caller.
		ms += cmail.ping();
		l.info("All data stores responding");
		return ms;
	}

	public void loadNetidsFromIdmDb() throws Exception {
		Stopwatch timer = new Stopwatch();
		timer.tic();
		
		this.netidsFromIdmDb = idm.lookupNetidsWhoHaveExternalAccount("cmail");
		l.info(netidsFromIdmDb.size() + " netids who have external account for " + "cmail" + " loaded from IdmDb in " + timer.toc() + "ms");
	}
	
	
	public void loadNetidsFromGoogle() throws Exception {
		Stopwatch timer = new Stopwatch();
		timer.tic();

		List<String> cmailUsers = cmail.lookupUsersAll();
		l.info(cmailUsers.size() + " netids who have external account for " + "cmail" + " loaded from GoogleApps in " + timer.toc() + "ms");
		// The list is copied into a TreeSet, so duplicate user names collapse into one entry
		// before the sync.
		this.setNetidsFromGoogle(cmailUsers);

	}

	@Override
	public boolean process()
	{
		try {
			this.loadNetidsFromIdmDb();
			this.loadNetidsFromGoogle();
			this.syncIdmDbFromGoogleApps();
			
			// The sync counts per-netid add failures instead of throwing them, so they are turned
			// into a failure here. Names skipped as non-netids do not count as errors.
			if ( errors > 0 ) {
				throw new Exception("Completed, but with errors: " + errors);
			}
			
		} catch (Exception e) {
			l.error("error during process(): " + e, e);
			return false;
		}
		return true;
	}
	
	public void syncIdmDbFromGoogleApps() throws Exception {
		
		try {
			l.info("NetIDs in IdmDb: " + netidsFromIdmDb.size());
			l.info("NetIDs in GoogleApps: " + netidsFromGoogle.size());

			Stopwatch timer = new Stopwatch();
			timer.tic();
			
			// One connection is held across all the marks. The finally block releases it even when
			// the removal loop throws.
			idm.persistentConnect(); // for the duration of the load
			
			//	for i in NetidsFromGoogleApps
			for (String netidFromGoogleApps: netidsFromGoogle) {
				try {
					//		if in IdmDb, 
					//			do nothing
					//		else
					//			add it
					if (!netidsFromIdmDb.contains(netidFromGoogleApps)) {
						idm.markNetidAsHavingExternalAccount(netidFromGoogleApps, "cmail");
						l.info("NetID in google apps but not idmdb, adding it: "+netidFromGoogleApps);
						adds++;
					}
				} catch (NotFoundException nfe) { // netid not found means that the cmail username wasn't a netid
					// This is counted as a skip, reported through getSkipped(), and does not make
					// process() fail.
					netidNotFound++;
					l.info("cmail username is not a netid, skipping: "+netidFromGoogleApps + " -- " + nfe);
				} catch (Exception e) { //catch all other exceptions without killing the loop
					errors++;
					l.error("While attempting to add netid to idmdb: "+netidFromGoogleApps + ", " +e);
				}
			}
			
			//	for i in IdmDb
			for (String netidInIdmDb: netidsFromIdmDb) {
				//		if in GoogleApps
				//			do nothing
				//		else
				//			remove it
				// no catch, wrapper has one
				if (!netidsFromGoogle.contains(netidInIdmDb)) {
					l.info("NetID in idmdb apps but not in google apps, removing it: "+netidInIdmDb);
					idm.markNetidAsNotHavingExternalAccount(netidInIdmDb, "cmail");
					removes++;
				}
			}
			l.info("syncIdmDbFromGoogleApps() completed in "+timer.toc()+"ms");
			l.info("NetIDs added to IdmDB: " + adds);
			l.info("NetIDs removed from IdmDB: " + removes);
			l.info("Cmail account names that are not NetIDs skipped: " + netidNotFound);
			l.info("Errors: " + errors);

		} finally {
			idm.persistentClose();
		}
	}

	public Set<String> getNetidsFromGoogle() {
		return netidsFromGoogle;
	}

	public Set<String> getNetidsFromIdmDb() {
		return netidsFromIdmDb;
	}
	
	public void setNetidsFromGoogle(Collection<String> newSet) {
		// Replaces the current set with a sorted copy of the given collection.
		netidsFromGoogle = new TreeSet<String>(newSet);
	}

	public void setNetidsFromIdmDb(Collection<String> newSet) {
		// Adds to the current set instead of replacing it, so names already present stay in it.
		netidsFromIdmDb.addAll(newSet);
	}

	public int getErrors() {
		return errors;
	}

	public int getAdds() {
		return adds;
	}

	public int getRemoves() {
		return removes;
	}

	public int getSkipped() {
		return netidNotFound;
	}

}
