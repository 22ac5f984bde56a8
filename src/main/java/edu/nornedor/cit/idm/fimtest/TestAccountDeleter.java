/*
 * Deletes each netid read from an input stream, one per line, from the provisioning database, the
 * directory server and the alias database. It can also delete the netid's AD account and its
 * "pdg." entry, but only when a boolean property is set. process opens all four connections,
 * checks each trimmed line, calls deleteAccount and closes everything in finally. In each store, a
 * not-found exception is logged and skipped, while other exceptions stop the whole run; the one
 * exception is the PDG step, which logs every failure. main exits with 1 on bad usage, 2 on error
 * and 0 on success.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Deletes the netids read from input, one per line, from our data stores
 * (provisioning, DS and aliases), and from AD if AD deletions are enabled.
 * 
 * Netid must look like an ordinary netid.
 * Entries that are not found in a data store are logged and skipped.
 */
public class TestAccountDeleter {
    
    private ActiveDirectory ad = null;
    private IdMgtDB idm = null;
    private DirectoryServer ds = null;
    private AliasDB al = null;
    /**
     * Passed to the alias database as the requester for every alias deletion.
     */
    private static final String netidMakingThisRequest = "fimtest"; // for canceling aliases
    /**
     * This stays false unless the property turns it on, and while it is false AD is never touched.
     */
    private boolean attemptToDeleteFromAdMode = false;
        
    private InputStream inputStream = System.in;
    private final Log l = LogFactory.getLog(getClass());
    
    public static final String PROP_ATTEMPT_AD_DELETIONS = 
        "idm.fim.test_account_deleter.attempt_ad_deletions";

/**
 * Builds the handles for all stores from the same properties but opens no connections.
 */
public TestAccountDeleter(Properties p) throws BadConfigException {
    idm = new IdMgtDB();
    idm.setProperties(p);
    ad = new ActiveDirectory(p);
    ds = new DirectoryServer(p);
    al = new AliasDB();
    al.setProperties(p);  
    
    Config c = new Config(p);
    attemptToDeleteFromAdMode = c.getOptionalBooleanPropertyWithDefault(PROP_ATTEMPT_AD_DELETIONS, false);
   
}

/**
 * process calls this inside its try, so if a later connect fails, the finally still closes the
 * ones already opened.
 */
public void persistentConnect() throws Exception {
    idm.persistentConnect();
    ad.persistentConnect();
    ds.persistentConnect();
    al.persistentConnect();
}

public void persistentClose() {
    idm.persistentClose();
    ad.persistentClose();
    ds.persistentClose();
    al.persistentClose();
}

public void setInputStream(InputStream newIn) {
    inputStream = newIn;
}


public void process() throws Exception {
    
    try {
    
        persistentConnect();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        int linesRead = 0;
        while ((line = reader.readLine()) != null) {
            
            // Trimming lets surrounding whitespace pass, and a line that is empty after trimming
            // is skipped.
            String netid = line.trim();
            
            if (netid.isEmpty()) {
                continue;
            }
            
            // Only letters, digits, dots, underscores and hyphens are allowed. For example,
            // "jd12-x" passes, but "jd 12" throws and ends the run, and netids handled on earlier
            // lines stay deleted.
            if (!netid.matches("^[a-zA-Z0-9\\._-]+$")) {
                // netid is not a regular netid
                throw new Exception("invalid-looking netid: " + netid);
            }
            
            // delete the account given on this line
            deleteAccount(netid);
            
            // Only accepted netids are counted, so input made only of blank lines still raises the
            // error below.
            linesRead++;
            
        }
        
        if (linesRead == 0) {
            throw new Exception("no lines read from stdin!");
        }
       
    }  finally {
        persistentClose();
    }
}

/*
 * Delete the given netid from AD/DS/PM/Alias etc
 */
public void deleteAccount(String netid) throws Exception {
    
    l.info("deleting account: " + netid);
    
    /*******************
     * Try to delete from AD, but don't stress too much if we can't
     *******************/
    if (attemptToDeleteFromAdMode) {

        // delete from AD
        try {
            // Only the AD not-found exception is caught here; any other AD failure propagates and
            // skips the remaining stores.
            ad.deleteEntry(netid);
            l.info(netid + " - AD deleted");
        } catch (ActiveDirectoryAccountNotFoundException nfe) {
            l.info(netid + " - AD not found: " + nfe);
        }

        // delete from AD PDG container
        try {
            // The entry name is the netid with a "pdg." prefix, so "jd12" becomes "pdg.jd12",
            // searched under any base. Every failure here is logged and the deletion goes on.
            ad.deleteEntryAnyBase("pdg." + netid);
            l.info(netid + " - AD PDG deleted");
        } catch (ActiveDirectoryAccountNotFoundException nfe) {
            l.warn(netid + " - AD PDG not found: " + nfe);
        } catch (Exception ex) {
            l.error(netid + " - failed to delete PDG: " + ex);
        }
    }
    
    
    /*******************
     * Delete from prov master
     *******************/
    
    try {
        // A missing record is only logged. Any other exception stops this netid before the
        // directory server and alias steps.
        idm.deleteProvisioningRecord(netid);
        l.info(netid + " - PM deleted");
    } catch (NotFoundException nfe) {
        l.info(netid + " - PM record not found: " + nfe);
    }
    
    /*******************
     * Delete from Dir Server
     *******************/
    
    try {
        ds.deleteEntryNetId(netid);
        l.info(netid + " - DS deleted");
    } catch (NotFoundException nfe) {
        l.info(netid + " - DS record not found: " + nfe);
    }
    
    /*******************
     * Delete from AliasDB
     *******************/
    try {
        // The fixed requester netid goes with the deletion.
        al.deleteEntry(netid, netidMakingThisRequest);
        l.info(netid + " - Alias deleted");
    } catch (AliasNotFoundException nfe) {
        l.info(netid + " - Alias record not found: " + nfe );
    }
  
}


public static void main(String[] argv) {
    
    final String USAGE = TestAccountDeleter.class.getSimpleName() + " <properties-file> < attributes";
    
	// Exactly one argument is expected, the properties file; the netids come from standard input.
	if (argv.length != 1) {
        System.err.println(USAGE);
        System.exit(1);
    }
    
    try {
        
        String propertiesFileName = argv[0];
        
        LoadProperties loader = new LoadProperties();
        loader.setPropertiesFileName(propertiesFileName);
        TestAccountDeleter me = new TestAccountDeleter(loader.getProperties());
        
        me.setInputStream(System.in);
        me.process();
        
    } catch (Exception e) {
        System.err.println("Error: unhandled exception: " + e);
        e.printStackTrace();
        System.exit(2);
    }
    
    System.exit(0);
}

}
