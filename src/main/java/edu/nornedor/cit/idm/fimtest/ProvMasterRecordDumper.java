/*
 * Prints one netid's provisioning master record to a chosen PrintStream as "name:value" lines, one
 * per line. Properties, given directly or loaded from a file, configure the shared IdMgtDB handle.
 * The handle must be connected before dumpByNetid runs; main connects it, dumps, then closes it.
 * The single-valued pairs come first, then each multivalued set as repeated lines under a fixed
 * label, and finally one primaryProxy line. main exits with 1 on bad usage, 2 when the record is
 * not found, 3 on any other error and 0 on success.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*
 * Display the fields in a PM record in name:value pair format, one per line, 
 * for the given netid.
 */
public class ProvMasterRecordDumper {

    /**
     * The one database handle behind every lookup in dumpByNetid; it gets its settings through
     * setProperties and its connection from the caller.
     */
    private IdMgtDB idm = new IdMgtDB();
    /**
     * Every line dumpByNetid writes goes to this stream, so replace it before dumping if output
     * should go elsewhere.
     */
    private PrintStream dumpToWhat = System.out; // default until a stream is set
    
    // names of pseudo-fields for multivalued attributes
    public static final String ENTITLEMENT = "entitlement";
    /**
     * These labels go before the colon for multivalued data, so a label printed on several lines
     * means several values.
     */
    public static final String OPTIN = "entitlementOptin";
    public static final String DELIVERY = "mailDelivery";
    public static final String AFFILIATION = "affiliation";
    public static final String CURRENT_AFFILIATION = "currentAffiliation";
    public static final String PRIMARY_PROXY = "primaryProxy";
    
    public void setStream(PrintStream s) {
        dumpToWhat = s;
    }
    
    public PrintStream getStream() {
        return dumpToWhat;
    }
    
    public void setProperties(Properties p) {
        idm.setProperties(p);
    }
    
    /**
     * Loads the named file and hands the result to the database handle; loader failures propagate
     * to the caller.
     */
    public void setPropertiesFile(String filename) throws Exception {
        LoadProperties loader = new LoadProperties();
        loader.setPropertiesFileName(filename);
        setProperties( loader.getProperties() );
    }
    
    /**
     * Output order is the pairs first, then entitlements, opt-ins, mail delivery, affiliations,
     * current affiliations and last primaryProxy. For example, entitlements "a" and "b" print as
     * "entitlement:a" and "entitlement:b".
     */
    public void dumpByNetid(String netid) throws NotFoundException, Exception {
        
        // ask IdMgtDB for key/value pairs
        Map<String,String> nvps = idm.lookupProvMasterRecordAsNameValuePairs(netid);
        // Lines follow whatever iteration order the returned map has.
        for (Map.Entry<String, String> pair : nvps.entrySet()) {
            dumpToWhat.println(pair.getKey() + ":" + pair.getValue());
        }
        
        // now print multivalued fields
        // entitlements
        List<String> entitlements = Entitlement.getEntitlementList(idm.lookupEntitlements(netid));
        for (String ent : entitlements) {
            dumpToWhat.println(ENTITLEMENT + ":" + ent);
        }
        
        // optins
        List<String> entitlementOptins = Entitlement.getEntitlementList(idm.lookupEntitlementsOptin(netid));
        for (String optin : entitlementOptins) {
            dumpToWhat.println(OPTIN + ":" + optin);
        }
        
        // mail delivery
        List<String> mailDelivery = Entitlement.getEntitlementList(idm.lookupMailDelivery(netid));
        for (String md : mailDelivery) {
            dumpToWhat.println(DELIVERY + ":" + md);
        }
        
         // affiliations
        List<String> affiliations = AffiliationRecord.getAffiliationList(idm.lookupAffiliations(netid));
        for (String aff : affiliations) {
            dumpToWhat.println(AFFILIATION + ":" + aff);
        }
        
        // current affiliations
        List<String> currentAffiliations = AffiliationRecord.getAffiliationList(idm.lookupCurrentAffiliations(netid));
        for (String aff : currentAffiliations) {
            dumpToWhat.println(CURRENT_AFFILIATION + ":" + aff);
        }
        
        // primary proxy address type
        String primaryProxyType = "";
        try {
            primaryProxyType = idm.getPrimaryProxyAddressType(netid);
        } catch (SQLException sqle) {
            // Only error code 20000 is absorbed. Any other SQL error propagates after the earlier
            // lines have already been printed.
            if (sqle.getErrorCode() != 20000) {
                // if it's not a 20000 error, rethrow it
                throw sqle;
            }
        }
        dumpToWhat.println(PRIMARY_PROXY + ":" + primaryProxyType);

    }
    
    public static final String USAGE = ProvMasterRecordDumper.class.getSimpleName() + " <poperties file> <netid to dump>" ;

    public static void main(String[] argv) {
        if (argv.length != 2) {
            System.err.println(USAGE);
            System.exit(1);
        }
        
        try {
            ProvMasterRecordDumper me = new ProvMasterRecordDumper();
            me.setPropertiesFile( argv[0] ); // first argument is properties file
            // dumpByNetid does not connect by itself, so main opens the connection before dumping.
            me.idm.persistentConnect();
            me.dumpByNetid( argv[1] ); // second argument is netid
            me.idm.persistentClose();
            System.exit(0);
        } catch (NotFoundException nfe) {
            System.err.println("Not Found: " + nfe.getMessage());
            System.exit(2);
        } catch (Exception e) {
            System.err.println("Error: " + e);
            e.printStackTrace(System.err);
            System.exit(3);
        }
        
    }

}
