package edu.nornedor.cit.idm.batch;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import edu.nornedor.cit.idm.data.CmailSyncInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Synchronize data that exists in NetID+ (IdmDb), with data that exists in Google Apps
 * 
 * Group memberships and email aliases in Google Apps will be updated if they don't match what exists in IdmDb.
 * Additionally, the list of netids with Cmail in IdmDb will be updated if it doesn't match Google.
 *
 */
public class CmailSyncer extends BatchJob {

	// data stores and contents
	private IdMgtDB idm = null;
	private GoogleApps cmail = null;
	private Map<String, CmailSyncInfo> infoFromGoogle = new TreeMap<String, CmailSyncInfo>();
	private Map<String, CmailSyncInfo> infoFromIdmDb = new TreeMap<String, CmailSyncInfo>();
	
	// report statistics
	private int errors = 0;
	private int adds = 0;
	private int removes = 0;
	private int cmailRecordsSynced = 0;
	private int netidNotFound = 0;
	private int cmailAdminRecordsSkipped = 0;
	private int cmailDuplicateAliasSkipped = 0;
	private boolean dryRunMode = false;
	private String dryRunTag = "";
	private Stopwatch wholeRunTimer = new Stopwatch();

	// logger
	private static final Log l = LogFactory.getLog(CmailSyncer.class);

	
	/** create dependencies; allocate resources */
	public static void main(String[] args) {

		String usage = "";
		
		try {
			
			CmailSyncer me = new CmailSyncer();
			
			usage = "Usage: CmailSyncer [--dryrun] [-propertyfile <filename>=HarvestCmail.properties] ";
			
			String propertyFileName = "/CmailSyncer.properties";
			
			/* 
			 * - if no args, default property filename
			 * - if -propertyfile provided, use that
			 * - dry-run mode will not write to google apps or idm db
			 */
			l.info(" ");
			if (args.length > 0 ) {
				ArgParse ap = new ArgParse(args);
				ap.throwIfUnrecognizedFlagOrOption(Arrays.asList("dryrun"), 
						                           Arrays.asList("propertyfile"));
				
				if ( ap.isOptSet("propertyfile") ) {
					propertyFileName = ap.getArgForOpt("propertyfile");	
				}
				
				if ( ap.isFlagSet("dryrun") ) {
					me.setDryRunMode(true);
				}
			} 
			
			// set the options/properties on the object. 
			Config c = new Config(propertyFileName);
			me.setProperties(c.getProperties());
			
			// Must follow setProperties(), because init() builds its data stores from
			// myProperties.
			if (! me.init() ) throw new Exception ("init() returned false!");
			
			me.ping();
			
			if (! me.process()) throw new Exception ("process() returned false!");
		}
		catch (Exception e) {
			l.error("Unhandled exception: " + e, e);
			l.error(usage);
			System.exit(-2);
		}
		
	}

	
	/** allocate resources; reset the statistics */
	@Override
	public boolean init() {
		
		try
		{
			infoFromGoogle = new TreeMap<String, CmailSyncInfo>();
			infoFromIdmDb = new TreeMap<String, CmailSyncInfo>();
			idm = new IdMgtDB();
			idm.setProperties(myProperties);
			cmail = new GoogleApps(myProperties);
			
			monitorDirectory = myProperties.getProperty("monitor.directory", "");
			
			// reset the statistics
			errors = 0;
		    adds = 0;
		    removes = 0;
		    netidNotFound = 0;
		    cmailRecordsSynced = 0;
		    cmailAdminRecordsSkipped = 0;
		    cmailDuplicateAliasSkipped = 0;
		    
		    // The whole-run timer starts here, so the reported time also covers ping, connect and
		    // both loads.
		    wholeRunTimer.tic();
		    
			return true;
			
		} catch (Exception e) {
			l.error("Exception during initialization: " + e, e);
			return false;
		}	
		
	}
	
	/** check that all data stores are responding normally */
	/* TODO: add ping into all periodic data-heavy jobs */
	public int ping() throws Exception {
		
		int ms = idm.ping();
		ms += cmail.ping();
		
		l.info("All data stores responding");
		
		return ms;  // "ms" has no meaning yet
	}
	
	
	/** populate the {@link #infoFromIdmDb} map 
	 */
	public void loadFromIdmDb() throws Exception {
		
		Stopwatch timer = new Stopwatch();
		timer.tic();
		
		Map<String, CmailSyncInfo> idmInfo = idm.lookupCmailSyncInfoOfAllWhoHaveCmail();
		
		l.info(idmInfo.size() + " netids who have external account for " + "cmail" + " loaded from IdmDb in " + timer.toc() + "ms");
		
		setInfoFromIdmDb(idmInfo);
	}
	
	
	/** populate the {@link #infoFromGoogle} map
	 */
	public void loadFromGoogle() throws Exception {
		
		Stopwatch timer = new Stopwatch();
		timer.tic();
		
		Map<String, CmailSyncInfo> cmailInfo = cmail.lookupInfoForAllUsers();		
		
		l.info(cmailInfo.size() + " users who have external account for " + "cmail" + " loaded from GoogleApps in " + timer.toc() + "ms");
		
		setInfoFromGoogle(cmailInfo);
	}
	
	
	/**
	 * Run the job.
	 */
	@Override
	public boolean process(){
		
		try {
			persistentConnect();

			// IdmDb is loaded before Google so that syncFromGoogleApps() can compare the two key
			// sets. In dry-run mode the reload returns the same data.
			loadFromIdmDb();
			loadFromGoogle();
			syncFromGoogleApps();

			// Reload, since syncFromGoogleApps() may have changed IdmDb.
			loadFromIdmDb();			
			syncToGoogleApps();

			report();
			
			// Written before the threshold checks below. The counts are therefore recorded even
			// when process() goes on to return false.
			writeMonitorFile(getClass().getSimpleName() + (dryRunMode ? "-dry-run-mode" : "") + " completed at " + new Date() +  
					"; removed-from-idmdb: " + removes +
					"; added-to-idmdb: " + adds + 
					"; cmail-records-synced: " + cmailRecordsSynced + 
					"; non-netid-cmail-accounts-ignored: " + netidNotFound + 
					"; cmail-admin-accounts-skipped: " + cmailAdminRecordsSkipped +
					"; cmail-duplicate-alias-skipped: " + cmailDuplicateAliasSkipped +					
					"; non-fatal errors: " + errors ); 
			
			// Any non-fatal error makes the run report failure, but only after both sync passes
			// have finished.
			if ( errors > 0 ) { 
				throw new Exception("Completed, but with errors: " + errors);
			}
			
			// More than 50 admin skips or more than 100 duplicate-alias skips is treated as a
			// failed run, even though every record was attempted.
			if ( cmailAdminRecordsSkipped > 50 ) { 
				throw new Exception("Completed, but with suspiciously large number of cmail admins. Is something else wrong?");
			}			
			
			if ( cmailDuplicateAliasSkipped > 100 ) {
				throw new Exception("Completed, but with suspiciously large number of duplicate email aliases. Is something else wrong?");
			}		
			
		} catch (Exception ex) {
			l.error("error during process(): " + ex, ex);
			return false;
		} finally {
			persistentClose();
		}
		
		return true;
	} 

	
	
	/** For each cmail record update them to the idm db if the netid is an idm netid otherwise skip record.
	 * 
	 */
	public void syncFromGoogleApps() {
		
		// For each netid in cmail check that each netid is still in the idmdb list of cmail accounts.
		Set<String> netidsFromGoogle = infoFromGoogle.keySet();
		Set<String> netidsFromIdmDb = infoFromIdmDb.keySet();
		
		// Every Google user absent from IdmDb is added. A NotFoundException means the username is
		// not a netid; it is counted separately and is not an error.
		for (String netidFromGoogleApps : netidsFromGoogle) {
			try {
				if ( ! netidsFromIdmDb.contains(netidFromGoogleApps) ) {
					if ( ! dryRunMode ) {
						idm.markNetidAsHavingExternalAccount(netidFromGoogleApps, "cmail");
					}
					l.info(dryRunTag + "NetID in google apps but not idmdb, adding it: " +  netidFromGoogleApps);
					adds++;
				} 
			} catch (NotFoundException nfe) { // Thrown from marking the user
				
				netidNotFound++;
				l.info("cmail username is not a netid, skipping: " +  netidFromGoogleApps + " -- " + nfe);
				
			} catch (Exception e) {
				errors++;
				l.error("While attempting to add netid to idmdb: " + netidFromGoogleApps + ", " + e);
			}
		}
		
		
		// For each netid in cmail list in idmDb check that each netid is still in Google Apps.
		for (String netidInIdmDb : netidsFromIdmDb) {
			try {
				// Every IdmDb netid absent from the Google map is unmarked. If Google returns no
				// users, every netid with cmail is unmarked.
				if ( ! netidsFromGoogle.contains(netidInIdmDb)) {
					l.info(dryRunTag +  "NetID in idmdb apps but not in google apps, removing it: " +  netidInIdmDb);
					if (!dryRunMode) {
						idm.markNetidAsNotHavingExternalAccount(netidInIdmDb, "cmail");
					}
					removes++;
				}
			} catch (Exception e) {
				errors++;
				l.error("While attempting to remove netid from idmdb: " + netidInIdmDb + ", " + e);	
			}
		}
				
	}
	
	
	/** For each netid in IdmDb whose cmail record is out of sync, resync its attributes
	 *  into the external cmail account.
	 */
	public void syncToGoogleApps() {
		
		for (Map.Entry<String, CmailSyncInfo> idmPair : infoFromIdmDb.entrySet()) {
			String netid = idmPair.getKey();
			CmailSyncInfo idmInfo = idmPair.getValue();
			// This is null for a netid that has no Google record, and it is passed on unchanged.
			CmailSyncInfo cmailInfo = infoFromGoogle.get(netid);

			try {
				// In dry-run mode nothing is written, but the record is still counted as synced.
				if (CmailSyncInfo.cmailIsOutOfSyncWithWithUpstream(idmInfo, cmailInfo)) {
					l.info(dryRunTag + netid + " resyncing cmail record ...");
					if ( ! dryRunMode ) {
						
						/*
						 * here is a large potential window for sync problems.
						 * between lookupInfoForAllUsers() (done earlier in process()), and here, a change may have happened
						 * to the cmail group membership or email alias. we'll act on that general idea,
						 * but we can't trust that this is really what the data looks like if should try to act otherwise.
						 */
						cmail.syncByNetid(idmInfo);
					}
					cmailRecordsSynced++;
				}
			} 
			catch (Exception ex) {
				
				boolean needToHandleAsError = true;
				
				/*
				 *  Ugly and brittle workaround because Google doesn't make it easier to distinguish non-errors in ways that we
				 *  might sensibly expect them to make those distinguishable.
				 */
				if (ex instanceof GoogleJsonResponseException) {
					
					GoogleJsonResponseException gex = (GoogleJsonResponseException) ex;
					
					// Only the first error's reason is examined, and only when the details and the
					// error list are present and non-empty.
					if ( gex.getDetails() != null &&
						 gex.getDetails().getErrors() != null &&
						 gex.getDetails().getErrors().size() > 0 ) {
						
						int code = gex.getDetails().getCode();
						String reason = gex.getDetails().getErrors().get(0).getReason();
						
						// Only 403 "forbidden" (an admin account) and 409 "duplicate" (alias in
						// use) are skipped. Every other failure counts as an error.
						if (code == 403 && "forbidden".equals(reason)) {
							l.warn(netid + " our API account is not authorized to update cmail administrator account, skipping... " + gex);
							cmailAdminRecordsSkipped++;
							needToHandleAsError = false;
						}
						else if (code == 409 && "duplicate".equals(reason)) {
							l.warn(netid + " failed to write duplicate email alias, suspect user is already using that alias in a personal gmail account. skipping... " + gex);
							cmailDuplicateAliasSkipped++;
							needToHandleAsError = false;
						}
					}
				}
				
				if ( needToHandleAsError ) {				
					errors++;
					l.error("While attempting to sync record for " + netid + " into cmail: " + ex , ex);
				}
			} 
		}
	}
	
	
	/** output a report */
	public void report (){
		
		// Elapsed time since init(), not since process() started.
		l.info("syncIdmDbFromGoogleApps() completed in " + wholeRunTimer.toc() + "ms");
		l.info("NetIDs with cmail in IdmDb: " + infoFromIdmDb.size() );
		l.info("Users in GoogleApps: " + infoFromGoogle.size() );
		l.info(dryRunTag + "NetIDs added to IdmDB list of cmail accounts: " + adds );
		l.info(dryRunTag + "NetIDs removed from IdmDB list of cmail accounts: " + removes );
		l.info(dryRunTag + "Cmail records synced: " + cmailRecordsSynced );
		l.info("Cmail account names that are not NetIDs skipped: " + netidNotFound );
		l.info("Unsyncable Cmail admin accounts skipped: " + cmailAdminRecordsSkipped);
		l.info("Duplicate email alias writes failed due to apparently the coea being attached to someone's personal gmail account: " + cmailDuplicateAliasSkipped);
		l.info("Errors: " + errors);
	}
	
	public Map<String, CmailSyncInfo> getInfoFromGoogle() {
		return infoFromGoogle;
	}


	public Map<String, CmailSyncInfo> getInfoFromIdmDb() {
		return infoFromIdmDb;
	}
	
	public void setInfoFromGoogle(Map<String, CmailSyncInfo> newSet) {
		infoFromGoogle = newSet;
	}
	

	public void setInfoFromIdmDb(Map<String, CmailSyncInfo> newSet) {
		infoFromIdmDb = newSet;
	}


	public void setDryRunMode(boolean b) {
		// The tag prefixes log lines that describe writes, so dry-run output cannot be mistaken
		// for real changes.
		dryRunMode = b;
		dryRunTag = "";
		if (dryRunMode) { dryRunTag = "dryRunMode -- not really: "; }
	}
	
	public boolean isDryRunMode() {
		return dryRunMode;
	}

	/** open connections */
	public void persistentConnect() throws Exception{
		idm.persistentConnect();
		cmail.persistentConnect();
	}
	

	/** close connections */
	public void persistentClose(){
		idm.persistentClose();
		cmail.persistentClose();
	}
	
	public int getErrors() { return errors; }
	public int getAdds() { return adds; }
	public int getRemoves() { return removes; }
	/**
	 * This returns only the count of cmail names that are not netids. Admin and duplicate-alias
	 * skips are not included.
	 */
	public int getSkipped() { return netidNotFound; }
	
	
}
