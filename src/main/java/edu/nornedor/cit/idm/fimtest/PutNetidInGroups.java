/*
 * Adds one netid to each Active Directory group whose DN is given on the command line, in argument
 * order. main loads a properties file, builds an ActiveDirectory handle from it, connects once,
 * adds the netid to every group and closes the connection in finally. Exit code 1 means fewer than
 * three arguments, 2 means an exception and 0 means success.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.util.Properties;

/*
 * Adds the netid passed in to main() to each of the
 * AD groups given by DN.
 */
public class PutNetidInGroups  {
   
    private ActiveDirectory ad = null;

    public PutNetidInGroups(Properties p) throws BadConfigException {
        ad = new ActiveDirectory(p);
    }

    public static void main(String[] argv) {
        
        final String USAGE = PutNetidInGroups.class.getSimpleName() + " <properties-file> <netid> <group-dn> [<group-dn> <group-dn> ...]";
        
        if (argv.length < 3) {
            System.err.println(USAGE);
            System.exit(1);
        }
        
        // store response code
        int rc = 0;
        // Stays null if loading the properties or building the handle fails, so finally can tell
        // whether there is anything to close.
        PutNetidInGroups me = null;
        try {
            
            String propertiesFileName = argv[0];
            
            LoadProperties loader = new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            me = new PutNetidInGroups(loader.getProperties());
            
            me.ad.persistentConnect();
            
            String netid = argv[1];
            
            // Starts at index 2 because the first two arguments are the properties file and the
            // netid. An exception stops the loop, and groups handled before it keep the netid.
            for (int i=2; i < argv.length; i++) {
                me.ad.addNetidToGroupByGroupDn(netid, argv[i]);
            }
           
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: " + e);
            e.printStackTrace();
            rc = 2;
        } finally {
            if (me != null) {
                me.ad.persistentClose();
            }
        }
        
        System.exit(rc);
        
        
    }


 
}
