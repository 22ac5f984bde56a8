package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.IdmAttributeOverrideManager;
import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a test tool, used to write strings from stdin to our persistent stores.
 */

public class MockDataOfRecordSyncer {
    
    protected IdmDatastoreSyncer syncer = null;
    protected IdmAttributeOverrideManager overrideLookup = null;
    protected MockExternalDataOfRecordLookup mockLookup = null;
    protected final static String netidMakingThisRequest = "fimtestharn";
    
    // leaves all stores unset; no connections are made
    protected MockDataOfRecordSyncer() {}
    
    /**
     * Wires the override manager to the same IdM database object the syncer uses, so override
     * lookups read the store that the sync writes to.
     */
    public MockDataOfRecordSyncer(Properties p) throws Exception {
        syncer = new IdmDatastoreSyncer(p);
        mockLookup = new MockExternalDataOfRecordLookup(p);
        overrideLookup = new IdmAttributeOverrideManager();
        overrideLookup.setIdmDb(syncer.getIdmDbForTestingOnly());
    }
    
    public void setInputStream(InputStream newIn) {
   	mockLookup.setInputStream(newIn);
    }
    
    /*
     * This is a stand-in for the external lookup api
     */
    public void readIntoLookupBundle() throws Exception {
	mockLookup.readFromStream();
    }
    
    /**
     * Only use this if you know what you're doing.
     * 
     * Gives test harnesses direct access to the syncer and the sub-stores it encapsulates,
     * e.g. syncer.getPmForTestingOnly().
     */
    public IdmDatastoreSyncer getSyncerForTesting() {
	return syncer;
    }
    
    /**
     * A way of simulating the call to the external dataofrecord server and returning what it returns.
     * 
     * The bundle read from the input is completed with the directory, provisioning master and
     * override records for its netid, where those exist.
     */
    public LookupResultBundle getBundle() throws Exception {
	LookupResultBundle bundle = mockLookup.getBundle();
	String netid = bundle.idmDbInfo.getNetid();
	// Without a netid there is nothing to look up: the bundle is returned as read, with no COEA
	// flag and no store records added.
	if ( netid == null || netid.isEmpty() ) return bundle;
	bundle.idmDbInfo.putBoolean("COEA", syncer.getIdmDbForTestingOnly().isCoeaUser(netid));

	// A NotFoundException leaves that field as the input left it, and the other lookups still run.
	// Any other exception propagates.
	try { bundle.dirInfo = syncer.getDsForTestingOnly().lookupByNetid(netid); } catch ( NotFoundException nfe ) {}
	try { bundle.provMasterInfo = syncer.getPmForTestingOnly().lookupByNetid(netid); } catch ( NotFoundException nfe ) {}
	try { bundle.idmOverrideInfo = overrideLookup.lookupOverridesForNetid(netid);  } catch ( NotFoundException nfe ) {}

	return bundle;
    }
    
    /*
     * This is a stand-in for contacting the external sync program
     */
    public void syncBundle(LookupResultBundle bundle) throws Exception {
	PersonInfo mergedPersonInfo = RecordMerger.dataToPersonInfo(bundle);
	log.info("about to sync personInfo: "+mergedPersonInfo.allToString());
	// Additive sync of the merged record, always tagged with the fixed requesting netid.
	syncer.additiveSyncIdmDataStores(mergedPersonInfo, netidMakingThisRequest);
    }
    
    /**
     * The read must come first, because getBundle returns the bundle that readFromStream rebuilds
     * on each call.
     */
    public void process() throws Exception {
	readIntoLookupBundle();
	syncBundle(getBundle());
    }
    
    /**
     * Exit codes are 1 for bad usage, 0 for success and 2 for any exception. Records come from
     * stdin.
     */
    public static void main( String[] argv ) {
        final String USAGE = MockDataOfRecordSyncer.class.getSimpleName()+" <properties-file> < attributes";
        final String propertiesFileName;
        if ( argv.length != 1 ) {
            System.err.println( USAGE );
            System.exit( 1 );
        }
        try {
            propertiesFileName = argv[0];
            LoadProperties loader = new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            MockDataOfRecordSyncer me = new MockDataOfRecordSyncer(loader.getProperties());
            me.setInputStream(System.in);
            me.process();
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: "+e);
            e.printStackTrace();
            System.exit(2);
        }
    }
    
    protected final Log log = LogFactory.getLog(getClass());
    
}
