package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *    Activates the AD account for a netid by setting a new password,
 *    unless the account is already active.
 */
public class AdAccountActivator extends NetidActivationLogger 
{
    private ActiveDirectory ad = null;
    private String password = null;
    private final Log log = LogFactory.getLog(getClass());
    
    /**
     * When cu.idm.fimtest.new_acct_password is set, every account activated by this instance gets
     * that same password. Otherwise each call to process draws a fresh random one.
     */
    public AdAccountActivator(Properties properties) throws Exception
    {
        super(properties);
        ad = new ActiveDirectory(properties);
        // see if a password was specified somewhere - otherwise use totally
        // random
        password = properties.getProperty("cu.idm.fimtest.new_acct_password");
        if ( null != password ) {
            log.warn("using password specified in properties file instead of " +
                     "random passwords...");
        }
    }

    @Override
    public void process() throws NotFoundException, AlreadyActiveException, Exception 
    {
        // test if AD account is active or not
        ActiveDirectoryInfo currentRecord = ad.getAdInfo(netid); // may throw NotFoundException
        String uacAsString = currentRecord.getUac();
        // Only bit 0x2 is tested. A uac of "514" (0x202) has it set and goes on to activation,
        // while "512" (0x200) does not and is rejected as already active.
        long uacAsLong = Integer.parseInt(uacAsString);
        // this userAccountControl bit marks the account as disabled
        long uacAccountDisabled = 0x00000002; 
        if ( 0L == (uacAsLong & uacAccountDisabled) ) 
            throw new AlreadyActiveException("Account [" + netid + "] already active - uac:" + uacAsString);
        
        // the account is not already active, so generate a password
        String newPassword = ( null == password ) ? RandomPasswordGenerator.generateRandomPasswordString(50) : password;
        // The parent's process runs only if this call returns. Any exception here ends processing
        // before it.
        ad.setPwdAndCheckActivation(netid, newPassword); // sets the password and checks the activation
        log.info("AD password set and account activated for: " + netid);
        
        // let the parent class handle the rest
        super.process();
    }
    
    public ActiveDirectory getAd() {
        return ad;
    }

    
    public static void main(String[] argv) {
        final String USAGE = AdAccountActivator.class.getSimpleName() + " <properties-file> " +
                                "<netid> ";
        if ( argv.length != 2 ) {
            System.err.println(USAGE);
            System.exit(1);
        }
        // This stays null until construction succeeds, so the handlers check it before logging. A
        // failing constructor still reaches the matching exit code.
        AdAccountActivator me = null;
        // Exit codes are 1 for usage, 2 for netid not found, 3 for already active and 4 for
        // anything else. The specific catches must come before the Exception catch, or Java
        // rejects them as unreachable.
        try {
            String propertiesFileName = argv[0];
            String netid = argv[1];
            LoadProperties loader = 
                    new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            me = new AdAccountActivator(loader.getProperties());
            me.setNetid(netid);
            me.process();
            System.exit(0);                
        } catch (NotFoundException nfe) {
            if ( null != me ) 
                me.log.warn("netid not found: " + nfe);
            System.err.println("Error: netid not found: " + nfe);
            System.exit(2);
        } catch (AlreadyActiveException aa)  {
            if ( null != me )
                me.log.warn("netid already active: " + aa);
            System.err.println("Error: netid already active: " + aa);
            System.exit(3);
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: " + e);
            e.printStackTrace();
            System.exit(4);
        }
    }
}
