/*
 * Deletes each queued EGA from the IdM database, the directory server, the KDC and Active
 * Directory, along with its five companion AD groups. main parses options, loads properties, calls
 * init, queues the one EGA named on the command line and runs process. process opens persistent
 * connections, pings every store, confirms the EGA exists in AD and then calls deleteEga. Counters
 * and the list of AD entries that could not be removed are shared instance state, printed by
 * reportToLog at the end.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.batch.BatchJob;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Given an ega SAMAccountName, removes that ega from all appropriate places.
 *
 */
public class EgaDeleter extends BatchJob {
	
	/**
	 * Active Directory, where the EGA entry and its groups are deleted.
	 */
	private ActiveDirectory ad = null;
	
	/**
	 * The SunOne directory server.
	 */
	private DirectoryServer ds = null;
	
	/**
	 * The IdM database.
	 */
	private IdMgtDB idm = null;

	/**
	 * Used only for deleting the principal and for ping; it is not part of persistentConnect or
	 * persistentClose.
	 */
	private MitKdc mit = null;
	
	private int errors = 0;
	private int deletes = 0;
	private int egasNotFoundInAd = 0;
	private List<String> egasToDelete = new ArrayList<String>();
	/**
	 * AD names whose delete failed for a reason other than not-found, printed at the end for
	 * manual removal.
	 */
	private List<String> thingsToAskAdAdminToDelete = new ArrayList<String>();
	private int adDeletesFailed = 0;
	
	/** 
	 * the logger 
	 */
	private static final Log l = LogFactory.getLog(EgaDeleter.class);
	
	public static void main(String[] args) {

    	String usage = "Usage: EgaDeleter [--dontDeleteAnything] [-propertyfile <filename>=/EgaDeleter.properties] -egaToDelete <ega-cn>";
    	EgaDeleter me = new EgaDeleter();
 
    	try {
    		String propertyFileName = "/EgaDeleter.properties";
    		String ega = null;
    		
    		// parse commandline arguments

    		l.info(" ");
    		// if we have arguments...
    		if (args.length > 0) { 

    			// we expect arguments, so create an argparser
    			ArgParse ap = new ArgParse(args);

    			// we expect all the passed-in flags & options to be recognized...
    			{
    				List<String> flagnames = new ArrayList<String>();

    				List<String> optionnames = Arrays.asList("propertyfile", "egaToDelete");

    				// so we throw an error if we see one not in our lists.
    				ap.throwIfUnrecognizedFlagOrOption(flagnames, optionnames);
    			}

    			// check for the propertyfile option
    			if (ap.isOptSet("propertyfile")) {
    				propertyFileName = ap.getArgForOpt("propertyfile");
    			}

    			ega = ap.getArgForOpt("egaToDelete");
    		}

			Config c = new Config(propertyFileName);
			me.setProperties(c.getProperties());
			if (!me.init()) {
				throw new Exception("init() returned false!");
			}

			// Queued after init, because init clears egasToDelete.
			me.addEgaToDelete(ega);
			if (!me.process()) {
				throw new Exception("process() returned false!");
			}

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
			
			// set up domain model	
			ad = new ActiveDirectory(myProperties);
			ds = new DirectoryServer(myProperties);
			idm = new IdMgtDB();
			idm.setProperties(myProperties);
			mit = new MitKdc(new Config(myProperties));

			errors = 0;
			deletes = 0;
			adDeletesFailed = 0;
			egasNotFoundInAd = 0;
			egasToDelete.clear();
			thingsToAskAdAdminToDelete.clear();
			
			return true;
			
		} catch (Exception e) {
			l.error("Exception during initialization: " + e, e);
			return false;
		}
	}
	
	public void deleteEga(String ega) throws Exception {
		
		// delete from the idm db first

		String[] sqls = {
				"delete from ga_owners where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_admins where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_recipients where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_sendas where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_access where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_tsps where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_proxy_addresses where ga_key = (select ga_key from ga_master where name = ?)",
				"delete from ga_master where name = ?",
				"delete from alias where netid = ?" // the email-based alias
		};
		// Child tables come before ga_master, because each subquery finds ga_key by name in
		// ga_master; deleting ga_master first would leave those rows behind. Each statement
		// connects and closes on its own, and a failure propagates, skipping every later store.
		for (String sql : sqls) {
			PreparedStatement ps = null;
			try {
				l.info("IdM DB: "+sql+" ; -- "+ega+" ... ");
				idm.connect();
				ps = idm.getConnection().prepareStatement(sql);
				ps.setString(1,ega);
				ps.execute();
				
			} finally {
				idm.closeAllForWrite(ps);
			}
		}
		
		String sunoneDn = egaCnToSunoneDn(ega);
		l.info("SunOne: detete "+sunoneDn+" ... ");
		// Not caught here, so a directory failure stops deleteEga before the KDC and AD steps and
		// counts as an error in process.
		ds.delete(sunoneDn);
		
		l.info("MIT KDC: detete "+ega+" ... ");
		try {
			mit.deletePrinc(ega);
		} catch (Exception ex) {
			// A missing principal is only warned about, so an EGA already gone from the KDC can
			// still be removed from AD; any other error propagates.
			if (ex.getMessage().contains("Principal does not exist while deleting principal")) {
				l.warn("MIT principal not found: "+ex);
			} else {
				throw ex;
			}
		}

		// the EGA itself and its companion groups
		String[] adCnsToDelete = {
				ega,
				ega.replaceFirst("ga\\.","ga.ACCESS."),
				ega.replaceFirst("ga\\.","ga.ADMIN."),
				ega.replaceFirst("ga\\.","ga.DISTRIBUTION."),
				ega.replaceFirst("ga\\.","ga.OWNER."),
				ega.replaceFirst("ga\\.","ga.SENDAS.")
		};
		// Only the first "ga." is replaced, with the dot escaped for the regex; example: "ga.foo"
		// gives "ga.ACCESS.foo", "ga.ADMIN.foo" and so on.
		for (String adCnToDelete : adCnsToDelete) {
			try {
				l.info("AD: delete "+adCnToDelete+" ... ");
				ad.deleteEntryAnyBase(adCnToDelete);
				
			} catch (ActiveDirectoryAccountNotFoundException nfe) {
				// Not-found is not counted as a failure and is not added to the manual-delete
				// list.
				l.warn("not found in AD: "+adCnToDelete+" -- "+nfe); 
				
			} catch (Exception ex) {
				l.warn("AD: failed to delete: "+adCnToDelete+" -- "+ex);
				thingsToAskAdAdminToDelete.add(adCnToDelete);
				adDeletesFailed++;
			}
		}
		
		// Counted even when some AD entries failed; those show up in adDeletesFailed and the
		// manual list.
		deletes++;		
	}

	private String egaCnToSunoneDn(String egaCn) {
		// cuEmailSpecialMailboxes
		return "cn="+DirectoryServer.escapeForDn(egaCn)+",ou=cuEmailSpecialMailboxes,o=cornell university,c=us";
	}

	protected boolean process() {
		boolean ok = false;
		try {
			persistentConnect();
			ping();
			
			for (String ega : egasToDelete) {
				try {
					// Works as an existence check: a missing EGA is counted in egasNotFoundInAd,
					// not in errors, so it does not make main fail.
					ad.lookupDnByCn(ega);
					deleteEga(ega);
					
				} catch (ActiveDirectoryAccountNotFoundException nfe) {
					l.warn("EGA not found: "+ega+" -- "+nfe);
					egasNotFoundInAd++;
					
				} catch (Exception ex) {
					errors++;
					l.error("error deleting "+ega+" -- "+ex, ex);
				}
			}
			
			ok = true;
			// Only reached when connecting and pinging succeed; after an early exception nothing
			// is reported.
			reportToLog();
			
		} catch (Exception e) {
			l.error("unhandled exception: " + e, e);
			errors++;
			ok = false;
		} finally {
			persistentClose();
		}
		return ok;
	}
	
	public void reportToLog() {
		l.info("EGAs deleted: "+deletes);
		l.info("Errors: "+errors);
		l.info("EGAs not found: "+egasNotFoundInAd);
		l.info("AD deletes failed: "+adDeletesFailed);
		if (thingsToAskAdAdminToDelete.size() > 0) {
			l.info("\nAsk AD admin to delete the following: "+thingsToAskAdAdminToDelete.toString());
		}
	}

	public List<String> getEgasToDelete() {
		return egasToDelete;
	}
	public void setEgasToDelete(List<String> list) {
		this.egasToDelete = list;
	}
	public void addEgaToDelete(String s) {
		this.egasToDelete.add(s);
	}

	public int getErrors() {
		return errors;
	}
	
	public int getDeletes() {
		return deletes;
	}

	/**
	 * The KDC gets no persistent connection here.
	 */
	public void persistentConnect() throws Exception {
		ad.persistentConnect();
		ds.persistentConnect();
		idm.persistentConnect();
	}
	
	public void persistentClose() {
		ad.persistentClose();
		ds.persistentClose();
		idm.persistentClose();
	}
	
	public int ping() throws Exception{
		// process discards the sum; only an exception from one of the four pings aborts the run.
		return ad.ping() + ds.ping() + idm.ping() + mit.ping();
	}
}
