package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Master attribute write side
 * This is a test tool, used to write strings from stdin to our persistent stores.
 * 
 * Because prov master has child tables, we have to know which names are multi-valued lists.
 * 
 * - if we got a scalar, just save it in our central map as is
 * - if we got a value for one of the known list names, collect it in a set for that name
 * 
 * e.g. writing prov master record attrs for a student with emplid 10, using NVP_MASTER-style names: 
 * 
 *   studentID,10
 *   affiliation,affiln1
 *   affiliation,affiln2
 *   affiliation,affiln3
 *   
 * The use of a set removes duplicates, thus preventing writing of duplicate child prov master table records.
 */
public class ProvMasterAttributeWriter {
    
    private IdMgtDB idm = null;
    /**
     * Taken from the database configuration and stamped as update_app on the written record.
     */
    private String appCode = "";
    
    private InputStream inputStream = System.in;

    private String netid = null;

    public ProvMasterAttributeWriter(Properties p) throws BadConfigException {
	idm = new IdMgtDB();
	idm.setProperties(p);
	appCode = idm.getApplicationCode();
    }
    
    public void setInputStream(InputStream newIn) {
	inputStream = newIn;
    }
    
    public void setNetid(String newNetid) {
	netid = newNetid;
    }
    
    public void process() throws Exception {
        try {
            // One connection is held for the record write and all child table writes. The finally
            // block closes it even when a step fails.
            idm.persistentConnect();
            
            // holder for the updates from our stdin
            Map<String, String> updates = new TreeMap<String, String>();
            Map<String, Set<String>> subtableUpdates = new TreeMap<String, Set<String>>();

            // Every key here must also be a key of subtableNames and subtableValueColumnNames, or
            // the table and column lookups below return null.
            List<String> subtableKeys = Arrays.asList("affiliation", "currentAffiliation", "mailDelivery"
        	, "entitlement", "entitlementOptin");
            
            // These names are concatenated into the SQL, so only these fixed values ever reach a
            // statement. Input values are bound as parameters.
            Map<String, String> subtableNames = new TreeMap<String, String>();
            subtableNames.put("affiliation", "prov_affiliations");
            subtableNames.put("currentAffiliation", "prov_affiliations_current");
            subtableNames.put("mailDelivery", "prov_maildelivery");
            subtableNames.put("entitlement", "prov_entitlements");
            subtableNames.put("entitlementOptin", "prov_entitlements_optin");
            
            Map<String, String> subtableValueColumnNames = new TreeMap<String, String>();
            subtableValueColumnNames.put("affiliation", "affiliation");
            subtableValueColumnNames.put("currentAffiliation", "affiliation");
            subtableValueColumnNames.put("mailDelivery", "mailstore");
            subtableValueColumnNames.put("entitlement", "entitlement");
            subtableValueColumnNames.put("entitlementOptin", "entitlement");
            
            String primaryProxyType = null;
            
            BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
            String line = null;
            int linesRead = 0;
            while ( (line = reader.readLine()) != null ) {
        	linesRead++;
        	if ( line.trim().isEmpty() ) continue;
        	int firstDelim = line.indexOf(',');
        	if ( firstDelim < 0 ) {
        	    throw new Exception("failed to parse line, expected one comma delimiter, at line "+linesRead+": "+line);
        	}
                String fieldName = line.substring(0,firstDelim).trim();
                String fieldValue = line.substring(firstDelim+1).trim();
                // Matching is case-sensitive, so "Affiliation" is treated as a scalar and goes to
                // the main record.
                if ( subtableKeys.contains(fieldName) ) {
                    if ( ! subtableUpdates.containsKey(fieldName) ) {
                	subtableUpdates.put(fieldName, new TreeSet<String>() );
                    }
                    // The TreeSet drops duplicate values and yields them in sorted order, so
                    // inserts run alphabetically.
                    subtableUpdates.get(fieldName).add(fieldValue);
                } else if ( "primaryProxy".equals(fieldName) ) {
                    // written separately from the record, via setPrimaryProxyAddressType
                    primaryProxyType = fieldValue;
                } else {
                    // A repeated scalar name keeps only its last value.
                    updates.put(fieldName, fieldValue);
                }
            }
            
            // first, write the provisioning_master record
            if ( updates.size() > 0 ) {
        	// Merges onto the existing record: input names replace existing values and all other
        	// attributes are kept. For example, 20 existing attributes plus 2 updates, one of them
        	// new, give origSize 20 and a final size of 21.
        	Map<String, String> recordAsNvp = idm.lookupProvMasterRecordAsNameValuePairs(netid);
        	int origSize = recordAsNvp.size();  // lets the log show whether updates added new attributes
        	for ( Map.Entry<String,String> update : updates.entrySet() ) {
        	    recordAsNvp.put(update.getKey(), update.getValue());
        	}
        	ProvisioningRecord pr = ProvisioningMaster.mapNameValuePairsToProvisioningRecord(recordAsNvp);
        	pr.setUpdate_app(appCode);   // mark the change as coming from this tool
        	idm.writeProvisioningRecord(pr);
        	String origSizeMatchesFinalSize = "";
        	if ( origSize != recordAsNvp.size() ) {
        	    origSizeMatchesFinalSize = " (orig size: "+origSize+"; final size: "+recordAsNvp.size()+") ";
        	}
        	log.info("wrote provisioning_master record with "+updates.size()+" updates out of "
        		+recordAsNvp.size()+origSizeMatchesFinalSize+" attributes for netid ["+pr.getNetID()+"]");
            }
            // Runs only when the input had a primaryProxy line, after the record write. The last
            // such line wins.
            if ( primaryProxyType != null ) {
        	idm.setPrimaryProxyAddressType(netid, primaryProxyType);
            }
            
            // second, write the provisioning_master child table records
            for ( Map.Entry<String,Set<String>> subtablePair : subtableUpdates.entrySet() ) {
                String tableName = subtableNames.get(subtablePair.getKey());
                String valueColumnName = subtableValueColumnNames.get(subtablePair.getKey());
                // wipe existing
                PreparedStatement ps = null;
                ps = idm.getConnection().prepareStatement(
            		    "delete from "+tableName+" where netid = ? ");
                ps.setString(1, netid);
                ps.executeUpdate();
                ps.close();
                // add the new ones, skipping blank values
                int valueCount = 0;
                for ( String value : subtablePair.getValue() ) {
                    // Values are already trimmed, so this skips only empty ones. A lone
                    // "affiliation," line therefore clears that table without inserting anything.
                    if ( value != null && ! value.trim().isEmpty() ) {
                	valueCount++;
                	ps = idm.getConnection().prepareStatement(
                		    "insert into "+tableName+" (netid,"+valueColumnName+") values (?,?) ");
                	ps.setString(1, netid);
                	ps.setString(2, value);
                	ps.executeUpdate();
                	ps.close();
                    }
                }
                log.info("wrote prov master child table "+tableName+" with "+valueCount+" values for netid ["+netid+"]");
            }

        } finally {
            idm.persistentClose();
        }
    }
    
    public IdMgtDB getIdm() {
	return idm;
    }
    
    /**
     * Exit codes are 1 for usage, 0 for success and 2 for any exception. Attribute lines come from
     * stdin.
     */
    public static void main( String[] argv ) {
        final String USAGE = ProvMasterAttributeWriter.class.getSimpleName()+" <properties-file> <netid> < list_of_attribute_value_pairs";
        final String propertiesFileName;
        if ( argv.length != 2 ) {
            System.err.println( USAGE );
            System.exit( 1 );
        }
        try {
            propertiesFileName = argv[0];
            String netid = argv[1];
            LoadProperties loader = new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            ProvMasterAttributeWriter me = new ProvMasterAttributeWriter(loader.getProperties());
            me.setNetid(netid);
            me.setInputStream(System.in);
            me.process();
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: "+e);
            e.printStackTrace();
            System.exit(2);
        }
    }
    
    private final Log log = LogFactory.getLog(getClass());
    
}
