/*
 * Command-line tool that builds a primary name override from name,value lines on an input stream
 * and writes it for one netid. main loads properties, builds an IdMgtDB from them, then sets the
 * netid and input before calling process. process fills a Name from every line and, when that
 * yields a non-empty full name, hands it to an IdmAttributeOverrideManager bound to the same
 * IdMgtDB.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.IdmAttributeOverrideManager;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a test tool, used to create primary name override records.
 */

public class PriNameOverrider {
    
    private IdMgtDB idm = null;
    
    private InputStream inputStream = System.in;

    private String netid = null;

    public PriNameOverrider(Properties p) throws BadConfigException {
	idm = new IdMgtDB();
	idm.setProperties(p);
    }
    
    public void setInputStream(InputStream newIn) {
	inputStream = newIn;
    }
    
    public void setNetid(String newNetid) {
	netid = newNetid;
    }
    
    public void process() throws Exception {
	// for high level doc on this tool, see the ProvMasterAttributeWriter
	
        Name overrideName = new Name();
        
        BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
            String line = null;
            int linesRead = 0;
            while ( (line = reader.readLine()) != null ) {
        	// Counted before the blank-line check, so the number in a parse error is the physical
        	// line in the input, blank lines included.
        	linesRead++;
        	if ( line.trim().isEmpty() ) continue;
        	// Only the first comma splits: the line 'a,b,c' sets field a to 'b,c'.
        	int firstDelim = line.indexOf(',');
        	if ( firstDelim < 0 ) {
        	    throw new Exception("failed to parse line, expected one comma delimiter, at line "+linesRead+": "+line);
        	}
                String fieldName = line.substring(0,firstDelim).trim();
                String fieldValue = line.substring(firstDelim+1).trim();
                // each field goes into the override name
                overrideName.put(fieldName, fieldValue);
            }
        
        // When nothing read reaches the full name, e.g. on empty input, no override is written and
        // the netid is not used.
        if ( ! overrideName.getFullName().isEmpty() ) {
    	    IdmAttributeOverrideManager overrider = new IdmAttributeOverrideManager();
    	    overrider.setIdmDb(idm);
    	    // The remaining arguments are fixed: an empty string, the harness id twice, a
    	    // descriptive note and null; the netid is whatever setNetid stored.
    	    overrider.overridePriNameByNetid(overrideName, netid
    		    , "", "fimtestharn", "FIM Test Harness name override test"
    		    , null, "fimtestharn");
    	    log.info("wrote pri name override record with "+overrideName+" for netid ["+netid+"]");
        }

    }
    
    public IdMgtDB getIdm() {
	return idm;
    }
    
    public static void main( String[] argv ) {
        final String USAGE = PriNameOverrider.class.getSimpleName()+" <properties-file> <netid> < list_of_attribute_value_pairs";
        final String propertiesFileName;
        // Exactly two arguments are needed; the name pairs come from standard input, and any
        // failure exits with status 2.
        if ( argv.length != 2 ) {
            System.err.println( USAGE );
            System.exit( 1 );
        }
        try {
            propertiesFileName = argv[0];
            String netid = argv[1];
            LoadProperties loader = new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            PriNameOverrider me = new PriNameOverrider(loader.getProperties());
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
