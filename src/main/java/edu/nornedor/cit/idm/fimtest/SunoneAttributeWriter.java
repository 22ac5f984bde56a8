/*
 * Reads "name,value" lines from an input stream and writes each one as a single-valued attribute
 * on one netid's directory server entry. process parses all the input first, then connects, writes
 * and closes, so a malformed line aborts the run before anything is written. Set the netid, and
 * the stream if standard input is not wanted, before calling process. main exits with 1 on bad
 * usage, 2 on error and 0 on success.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Process lines of input as "<attribute-name1>,<value>\n"
 *  and set those values to the given netid
 */
public class SunoneAttributeWriter  {
    
    private DirectoryServer ds = null;
    private InputStream inputStream = System.in;
    private String netid = null;
    private final Log l = LogFactory.getLog(getClass());

public SunoneAttributeWriter(Properties p) throws BadConfigException {
    ds = new DirectoryServer(p);
}

public void setInputStream(InputStream newIn) {
    inputStream = newIn;
}

public void setNetid(String newNetid) {
    netid = newNetid;
}

public void process() throws Exception {
    
    // read in STDIN and hold key/values in a map
    Map<String, String> updates = new TreeMap<String, String>();
    
    // The TreeMap writes attributes sorted by name, and a repeated name keeps only its last value.
    // For example, "mail,a" followed by "mail,b" writes only b.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    String line = null;
    int linesRead = 0;
    while ((line = reader.readLine()) != null) {
        linesRead++;
        
        // Blank lines are skipped but still counted, so line numbers in error messages match the
        // input.
        if (line.trim().isEmpty()) {
            continue;
        }
        
        // The line is split at the first comma only: "description, a, b" gives the name
        // "description" and the value "a, b". A line ending in a comma gives an empty value.
        int firstDelim = line.indexOf(',');
        if (firstDelim < 0) {
            throw new Exception("failed to parse line, expected one comma delimiter, at line " + linesRead 
                    + ": " + line);
        }
        String fieldName = line.substring(0, firstDelim).trim();
        String fieldValue = line.substring(firstDelim+1).trim();
        
        updates.put(fieldName, fieldValue);
        
    }
    
    // set the attributes in SunOne
    if (updates.size() > 0) {
        // This runs only when at least one pair was parsed, so empty input opens no connection.
        // finally closes the connection even if a write fails partway, and earlier writes stay in
        // place.
        try {
            ds.persistentConnect();
            for (Map.Entry<String, String> thisPair : updates.entrySet()) {
                ds.setSingleAttr(netid, thisPair.getKey(), thisPair.getValue());
            }
            
        } finally {
            ds.persistentClose();
        }
    }
   
}

public DirectoryServer getDs() {
    return ds;
}

public static void main(String[] argv) {
    
    final String USAGE = SunoneAttributeWriter.class.getSimpleName() + " <properties-file> <netid> < list_of_attribute_value_pairs";
    
    if (argv.length != 2) {
        System.err.println(USAGE);
        System.exit(1);
    }
    
    try {
        
        String propertiesFileName = argv[0];
        String netid = argv[1];
        
        LoadProperties loader = new LoadProperties();
        loader.setPropertiesFileName(propertiesFileName);
        SunoneAttributeWriter me = new SunoneAttributeWriter(loader.getProperties());
        me.setNetid(netid);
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
