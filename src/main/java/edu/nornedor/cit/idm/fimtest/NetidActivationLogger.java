/*
 * Command-line tool that records the activation of one netid through
 * IdmDatastoreSyncer.logNetidActivation. main loads the properties file named by the first
 * argument, builds the syncer from it, sets the netid from the second argument and calls process,
 * turning the outcome into an exit status.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a test tool, used to log the activation of a netid.
 */

public class NetidActivationLogger {
    
    private IdmDatastoreSyncer syncer = null;
    protected String netid = null;

    public NetidActivationLogger(Properties p) throws Exception {
	syncer = new IdmDatastoreSyncer(p);
    }
    
    public void setNetid(String newNetid) {
	netid = newNetid;
    }
    
    public void process() throws NotFoundException, AlreadyActiveException, Exception {
        // Passes false and null as the other two arguments; a NotFoundException or
        // AlreadyActiveException from the syncer reaches the caller unchanged.
        syncer.logNetidActivation(netid, false, null);
        log.info("NetID activation logged: "+netid);
    }
    
    public static void main( String[] argv ) {
        final String USAGE = NetidActivationLogger.class.getSimpleName()+" <properties-file> <netid> ";
        final String propertiesFileName;
        // Exit statuses: 1 for wrong usage, 0 on success, 2 when the netid is not found, 3 when it
        // is already active, 4 for any other exception.
        if ( argv.length != 2 ) {
            System.err.println( USAGE );
            System.exit( 1 );
        }
        // Declared outside the try so the catch blocks can log through it; it stays null if
        // loading properties or building the syncer fails, and then only standard error gets the
        // message.
        NetidActivationLogger me = null;
        try {
            propertiesFileName = argv[0];
            String netid = argv[1];
            LoadProperties loader = new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            me = new NetidActivationLogger(loader.getProperties());
            me.setNetid(netid);
            me.process();
            System.exit(0);
        } catch ( NotFoundException nfe ) {
            if ( me != null ) { me.log.warn("netid not found: "+nfe); }
            System.err.println("Error: netid not found: "+nfe);
            System.exit(2);
        } catch ( AlreadyActiveException aa ) {
            if ( me != null ) { me.log.warn("netid already active: "+aa); }
            System.err.println("Error: netid already active: "+aa);
            System.exit(3);
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: "+e);
            e.printStackTrace();
            System.exit(4);
        }
    }
    
    private final Log log = LogFactory.getLog(getClass());
    
}
