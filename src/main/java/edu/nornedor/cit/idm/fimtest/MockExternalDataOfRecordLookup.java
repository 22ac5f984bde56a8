/*
 * Reads comma-prefixed records from a stream and turns them into a lookup bundle, playing the part
 * of the external data of record service. The constructor prepares the affiliation factory and a
 * fresh state. readFromStream then resets that state, groups lines by their leading datastore
 * code, parses the WD and PS groups into PersonInfo records, and builds an idmdb record from the
 * netid and emplid found in them. getBundle, getNetid and getEmplid return what the latest
 * readFromStream produced, so they are meant to be called after it.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the external data of record lookup; reads per-datastore records from an input stream.
 */

public class MockExternalDataOfRecordLookup {
    
    /**
     * Defaults to standard input; setInputStream has to be called before readFromStream to read
     * from anywhere else.
     */
    private InputStream inputStream = System.in;
    
    private final Log log = LogFactory.getLog(getClass());
    
    public final static String WORKDAY = "WD";
    public final static String PEOPLESOFT = "PS";
    
    // results of all queries/reads aggregate here
    private LookupResultBundle bundle;
    
    /**
     * Maps each datastore code to its lines, without the code, joined by newlines; as a TreeMap it
     * keeps the codes sorted.
     */
    private Map<String, String> datasourceToCrummyInternalCsvFormat;

    private String netid;
    private String emplid;
    
    public MockExternalDataOfRecordLookup(Properties p) throws Exception {
	// Prepares the affiliation factory from the properties before any record is parsed.
	Affiliation.lazyInitAffiliationFactoryFromProperties(p);
	reset();	
    }
    
    public void setInputStream(InputStream newIn) {
	inputStream = newIn;
    }
    
    public LookupResultBundle getBundle() {
	return bundle;
    }
    
    public String getNetid() {
	return netid;
    }
    
    public String getEmplid() {
	return emplid;
    }
    
    private void reset() {
	bundle = new LookupResultBundle();
	datasourceToCrummyInternalCsvFormat = new TreeMap<String,String>();
	netid = null;
	emplid = null;
    }
    
    public void readFromStream() throws Exception {
	// Clears the previous read, so each call starts from an empty bundle and no netid or emplid
	// carries over.
	reset();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new InputStreamReader(inputStream) );
            String line = null;
            int linesRead = 0;
            int lineNumber = 0;
            while ( (line = reader.readLine()) != null ) {
        	lineNumber++;
        	// Blank lines are skipped and not counted in linesRead.
        	if ( line.trim().isEmpty() ) continue;
        	// Only the first comma splits the line: 'WD,Name,Smith' gives code WD and rest
        	// 'Name,Smith'.
        	int firstDelim = line.indexOf(',');
        	if ( firstDelim < 0 ) {
        	    throw new Exception("failed to parse line, expected a comma delimiter, at line "+lineNumber+": "+line);
        	}
        	// read it into the temp map keyed by datastore codes
        	String datastoreCode = line.substring(0,firstDelim).trim();
        	String restOfTheLine = line.substring(firstDelim+1).trim();
        	if ( ! datasourceToCrummyInternalCsvFormat.containsKey(datastoreCode) ) {
        	    datasourceToCrummyInternalCsvFormat.put(datastoreCode, "");
        	}
        	// Appends this line's rest to its code's group, so the lines 'WD,a', 'PS,b', 'WD,c'
        	// yield WD mapped to 'a\nc\n' and PS mapped to 'b\n'.
        	datasourceToCrummyInternalCsvFormat.put(datastoreCode
        		, datasourceToCrummyInternalCsvFormat.get(datastoreCode)+restOfTheLine+"\n");  // newline-separated records
        	linesRead++;
            }
            // Input that is empty or made only of blank lines is rejected here.
            if ( linesRead == 0 ) {
        	throw new Exception("no lines read from stdin!");
            }
            // now move each thing in the map to the corresponding PersonInfo in the bundle
            int datastoresRecognized = 0;
            if ( datasourceToCrummyInternalCsvFormat.containsKey(WORKDAY) ) {
        	bundle.workdayInfo = (PersonInfo)PersonInfo.createFromCrummyInternalCsvFormat(datasourceToCrummyInternalCsvFormat.get(WORKDAY));
        	datastoresRecognized++;
        	String thisNetid = bundle.workdayInfo.getNetid();
        	if ( thisNetid != null && ! thisNetid.isEmpty() ) {
        	    netid = thisNetid;
        	}
        	String thisEmplid = bundle.workdayInfo.getEmplid();
        	if ( thisEmplid != null && ! thisEmplid.isEmpty() ) {
        	    emplid = thisEmplid;
        	}
            }
            // Read after WD, so a non-empty netid or emplid from PS replaces the one taken from
            // WD.
            if ( datasourceToCrummyInternalCsvFormat.containsKey(PEOPLESOFT) )  {
        	bundle.psInfo = (PersonInfo)PersonInfo.createFromCrummyInternalCsvFormat(datasourceToCrummyInternalCsvFormat.get(PEOPLESOFT));
        	datastoresRecognized++;
        	String thisNetid = bundle.psInfo.getNetid();
        	if ( thisNetid != null && ! thisNetid.isEmpty() ) {
        	    netid = thisNetid;
        	}
        	String thisEmplid = bundle.psInfo.getEmplid();
        	if ( thisEmplid != null && ! thisEmplid.isEmpty() ) {
        	    emplid = thisEmplid;
        	}
            }
            // Any code other than WD or PS leaves the count below the map size, e.g. keys [PS, WD,
            // XX] give 2 against 3, and the whole read fails.
            if ( datastoresRecognized != datasourceToCrummyInternalCsvFormat.size() ) {
        	throw new Exception("one of these is an unrecognized datastore code: "+datasourceToCrummyInternalCsvFormat.keySet());
            }
            if ( datastoresRecognized == 0 ) {
        	throw new Exception("no data for any datastore? was there no data?");
            }
            // Emplid may still be null at this point; only the netid is required.
            if ( netid == null ) {
        	throw new Exception("no netid found in any of the data, we need it to specify the test. aborting!");
            }
            // the idmdb record only carries the netid and emplid involved
            bundle.idmDbInfo = new PersonInfo();
            bundle.idmDbInfo.put("Netid", netid);
            bundle.idmDbInfo.put("Emplid", emplid);
            log.info("mock external data of record loaded("+bundle.idmDbInfo+"): WD:"+bundle.workdayInfo+"; PS:"+bundle.psInfo);
        } finally {
            // Closing the reader also closes the stream under it, standard input included; a
            // failure to close is logged, not thrown, so it cannot replace an exception from the
            // try block.
            try {
        	if ( reader != null ) {
        	    reader.close();
        	}
            } catch (Exception e) {
                log.error("failed to close reader: "+e);
            }
        }
    }

}
