/*
 * Test tool that reads attribute input into the inherited lookup bundle, merges the bundle into
 * one person record, and removes that person's directory-type affiliation through the inherited
 * syncer under a fixed requester id. process reads first and then passes the bundle it filled to
 * deprovBundle.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.util.Properties;

/**
 *    This is only used for testing.
 *    Reads input into a lookup bundle and deprovisions the
 *    person it describes.
 * 
 */
public class MockDataOfRecordDeprovisioner extends MockDataOfRecordSyncer
{
   /**
    * Holds the affiliation passed to the most recent removeAffiliation call.
    */
   private Affiliation affilToRemove = null;
   
   public MockDataOfRecordDeprovisioner(Properties properties) throws Exception
   {
       super(properties);
   }
   
   /**
    *   Handles deprovisioning aka termination.
    */
   @Override
   public void process() throws Exception
   {
       readIntoLookupBundle();
       deprovBundle(getBundle());
   }
   
   /**
    *   Calls syncer.removeAffiliation with the person's directory type.
    */
   public void deprovBundle( LookupResultBundle bundle ) throws Exception
   {
       // The affiliation removed is the merged record's directory type, not its primary
       // affiliation, which is what the provisioning tool adds.
       PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
       affilToRemove = merged.getDirectoryType();
       syncer.removeAffiliation(merged, affilToRemove, "fimtestharn");
   }

   public static void main(String[] argv) {
       final String USAGE = 
               MockDataOfRecordDeprovisioner.class.getSimpleName() + 
                       " <properties-file> < attributes";
       // Exit codes are 1 for a wrong argument count, 0 on success, and 2 for any exception.
       if ( argv.length != 1 ) {
           System.err.println(USAGE);
           System.exit(1);
       }
       try {
           String propertiesFileName = argv[0];
           LoadProperties loader = 
                   new LoadProperties();
           loader.setPropertiesFileName(propertiesFileName);
           MockDataOfRecordDeprovisioner me = 
                   new MockDataOfRecordDeprovisioner(loader.getProperties());
           me.setInputStream(System.in);
           me.process();
           System.exit(0);                
       } catch (Exception e) {
           System.err.println("Error: unhandled exception: " + e);
           e.printStackTrace();
           System.exit(2);
       }
   }
}
