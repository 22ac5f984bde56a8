package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Batch job that creates a cmail account in Google Apps for each queued netid and then records it
 * in the IdMgt database. Netids that the database already lists as having cmail are skipped.
 */
public class BulkCmailProvisioner extends BatchJob {
	
	protected static final Log l = LogFactory.getLog(BulkCmailProvisioner.class);
	
	// data store connections
	private IdMgtDB idm = null;
	private GoogleApps google = null;
	private DirectoryServer sunone = null;
	
	/* NetIDs with external accounts per IdMgt database 
     * consulted to avoid redundant provisioning. 
    */
	private final List<String> listWithCmailInIt = Arrays.asList("cmail");
	private Set<String> netidsWithExternalAccountsPerIdmDb = new HashSet<String>();
	
	// netids to be processed.
	private Set<String> netidsToProvision = new TreeSet<String>();
	
	/* report statistics */
	private final int maxErrorsBeforeAbort = 200;
	private int attempted = 0;
	private int provisioned = 0;
	private int errors = 0;
	private int skipped = 0;
	private Date startTime = new Date();
	
	/** constructor */
	public BulkCmailProvisioner (Properties p) throws Exception {
		
		idm = new IdMgtDB();
		idm.setProperties(p);
		google = new GoogleApps(p);
		sunone = new DirectoryServer(p);
		monitorDirectory = p.getProperty("monitor.directory", "");
	}
	
	// provision one user 
	public void provision(String netid, String firstName, String lastName) throws Exception {

		// The account is created before idm is marked. If create throws, idm is left untouched. If
		// marking throws after create, the account exists but idm does not list it, so a later run
		// would attempt create again.
		google.create(netid, firstName, lastName);
		idm.markNetidAsHavingExternalAccount(netid, "cmail");
		
	}
	
	// lookup user and call provision
	public void lookupAndProvision(String netid) throws Exception {
		
		// if they already have an account according to idm db, don't re-create it
		if ( netidsWithExternalAccountsPerIdmDb.contains(netid) ) {
			l.info(netid + " already has a cmail account according to idm db. skipping...");
			skipped++;
		}
		
		// create the account and mark idm as such
		else {

		    ProvisioningRecord rec = idm.getProvisioningRecord(netid);
		
			// choose to use person's prferred name, or, if it is missing, their primary name
			String firstName = rec.getPref_first_name();
			String lastName = rec.getPref_last_name();
			// The preferred names are used only when both are non-blank. If either is blank, both
			// are replaced by the primary names, so first and last always come from the same
			// source. For example, preferred "Bob" with an empty last name yields the primary
			// first and last names.
			if ( firstName.trim().isEmpty() || lastName.trim().isEmpty() ) {
				firstName = rec.getPri_first_name();
				lastName = rec.getPri_last_name();
			}
			
			provision(netid, firstName, lastName);
			provisioned++;
		}

	}
	
	// for all entries in queue, call lookupAndProvision
	public void provisionAllInQueue() throws Exception {
		
		// Because the queue is a TreeSet, netids run in sorted order and duplicates from the input
		// file are processed once.
		for (String netid : netidsToProvision) {
			
			// if too many errors, abort
			if ( errors > maxErrorsBeforeAbort ) { 
				// This check runs before each netid, so the job stops on the netid after the 201st
				// error. The remaining netids are left unprocessed, and process() returns false.
				throw new Exception("max number of errors reached, aborting...");
			}
			
			// Counts every netid reached, including those skipped and those that fail.
			attempted++;
			
			String progressBar = "";
			
			// Every 10 attempts, give a progress update.
			if ( attempted % 10 == 0) {
				// Worked ETA: 20 attempted in 5 minutes gives 0.25 minutes each; with 1000 queued,
				// 980 remain, so the ETA is 245 minutes.
				long elapsedMs = new Date().getTime() - startTime.getTime();
				double elapsedMins = (1.0 * elapsedMs / 1000 / 60);
				double minsEach = 1.0 * elapsedMins / attempted;
				double minsLeft = minsEach * (netidsToProvision.size() - attempted); 
				progressBar = " in " + elapsedMins + "m" + ", ETA " + minsLeft + "m";
			}
			
			l.info(netid + " ("+ attempted + " of " + netidsToProvision.size() + progressBar + 
					")..." );
			
			// A failure on one netid is counted and logged, and the loop moves on to the next
			// netid.
			try {
				lookupAndProvision(netid);
			} catch (Exception ex) {
				errors++;
				l.error(netid + " error: " + ex, ex);
			}
		}
		
	}
	
	
	// gets all existing cmail users per idm db; sets in memory
	public void loadExternalAccountsPerIdmDb() throws Exception {
		
		netidsWithExternalAccountsPerIdmDb = idm.lookupNetidsWhoHaveExternalAccount("cmail");
		
	}
	
	
	// add elements to the set of netids to be provisioned
	public void addNetidsToProvision(Collection<String> netids) {
		
		netidsToProvision.addAll(netids);
		
	}
	
	// parses a file of netids and adds them to the queue
	public void loadNetidsToProvisionFromFile(String filename) throws Exception {
		
		addNetidsToProvision(parseListOfNetidsFromFile(filename));
		
	}
	
	
	@Override
	public boolean process() {
		
		try {
			
			// Connect first so ping() uses the open connections. A ping failure aborts before
			// anything is provisioned.
			persistentConnect();
			ping();
			
			// This must run before provisionAllInQueue(). Until it does, the skip set is empty and
			// every queued netid would be provisioned.
			loadExternalAccountsPerIdmDb();
			provisionAllInQueue();
			report();
			
		} catch (Exception ex) {
			
			l.error(ex + "", ex);
			return false;		
			
		} finally {
			// Runs on success and on failure, so connections opened in persistentConnect() are
			// always released.
			persistentClose();
		}
		return true;
	}
	
	 
	// TODO: yes, there's no setter for the following, fix this when it matters.
	public int getAttempted() { return attempted; }
	public int getProvisioned() { return provisioned; }
	public int getSkipped() { return skipped; }
	public int getErrors() { return errors; }
	
	
	/** output a report */
	public void report () {
		
		long elapsedMs = new Date().getTime() - startTime.getTime();
		
		l.info("completed in " + elapsedMs + "ms");
		l.info("provisioned: " + provisioned);
		l.info("skipped: " + skipped);
		l.info("errors: " + errors);
		
		/* TODO: anything else to report?
		 * average ms per provision op
		 * whether custom suffix is in use? (maybe log that during job)
		 * list of netids that errored out? that could get really big. maybe in a crufty temp file?
		 * 
		 */
		
	}
	
	
	/** close connections */
	public void persistentClose() {
		idm.persistentClose();
		sunone.persistentClose();
		google.persistentClose();
	}
	
	
	/** open connections */
	public void persistentConnect() throws Exception {
		idm.persistentConnect();
		sunone.persistentConnect();
		google.persistentConnect();
	}
	
	
	/** check that all data stores are responding normally */
	/* TODO: add ping into all periodic data-heavy jobs */
	public int ping() throws Exception {
		
		int ms = idm.ping();
		ms += sunone.ping();
		ms += google.ping();
		
		return ms;
	}
	
	
	public static void main(String[] args) {
		
		String usage = "Usage: BulkCmailProvisioner [<properties-file>=/BulkCmailProvisioner.properties] <file-of-netids>";
		
		try {
			String propertyFileName = "/BulkCmailProvisioner.properties";
			String netidsToProvFilename = "netids.txt";

			// command line parsing
			if ( args.length == 2 ) {
				propertyFileName = args[0];
				netidsToProvFilename = args[1];
			}
			else if ( args.length == 1) {
				netidsToProvFilename = args[0];
			}
			else {
				throw new Exception ("expected 2 arguments.");
			}
			
			// get configuration properties
			Config c = new Config(propertyFileName);

			// run job
			BulkCmailProvisioner me = new BulkCmailProvisioner(c.getProperties());
			me.loadNetidsToProvisionFromFile(netidsToProvFilename);
			// The monitor file is written only after process() succeeds. Any failure exits with -2
			// and writes none.
			if ( ! me.process() ) throw new Exception("process() returned false!");
			
			me.writeMonitorFile(me.getClass().getSimpleName() + " completed at " + new Date() +  
	 				"; attempted: " + me.getAttempted() +
	 				"; provisioned: " + me.getProvisioned() + 
	 				"; skipped: " + me.getSkipped() + 
	 				"; errors: " + me.getErrors() ); 	
			
		} catch (Exception e) { 
			
			l.error("Unhandled exception: " + e, e);
			l.error(usage);
			System.exit(-2);
		}
		
	}
	 

}
