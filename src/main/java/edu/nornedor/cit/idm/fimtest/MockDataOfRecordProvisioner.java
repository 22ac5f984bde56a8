/*
 * Test tool that reads attribute input into a lookup bundle, makes sure an alias row exists for
 * the person, and then provisions a skeletal netid for the merged record's primary affiliation.
 * The constructor replaces the inherited syncer with a Provisioner and installs a mock
 * data-of-record lookup. Later casts of syncer to Provisioner rely on that replacement. process
 * reads the input, merges once to get the name, seeds the alias table with the netid and emplid
 * held by the mock lookup, and then provisions.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

/**
 *    This is only used for testing.
 *    Reads input into a lookup bundle, makes sure an alias record
 *    exists and provisions the person it describes, using a mock
 *    data-of-record lookup.
 * 
 */
public class MockDataOfRecordProvisioner extends MockDataOfRecordSyncer
{
   
   public MockDataOfRecordProvisioner(Properties properties) throws Exception
   {
       super(properties);
       // Replaces the syncer set by the parent constructor; getProvForTesting, provBundle and the
       // alias check all cast syncer to Provisioner and depend on this line.
       syncer = new Provisioner(properties, true);
       // process takes the netid and emplid for the alias row from this lookup.
       mockLookup = new MockExternalDataOfRecordLookup(properties);
   }
   
   public Provisioner getProvForTesting()
   {
       return (Provisioner)syncer;
   }
   
   /**
    *    Calls syncer.provisionSkeletalNetid with the person's primary affiliation.
    */
   public void provBundle( LookupResultBundle bundle ) throws Exception
   {
       PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
       Affiliation roleToAdd = merged.getPrimaryAffiliation();
       ((Provisioner)syncer).provisionSkeletalNetid(merged, roleToAdd, "fimtestharn");
   }
   
   /**
    *   If the alias table does not have an entry for this netid, then
    *   insert into the alias table a record for this netid.
    */
   public void insertIntoAliasIfNotAlreadyThere( String netid, String emplid, Name name ) throws Exception
   {
       try 
       {
           // An existing alias passes only if its emplid equals the input one; e.g. a stored 123
           // with input 124 throws. AliasNotFoundException means no row exists and leads to the
           // insert.
           AliasInfo existing = ((Provisioner)syncer).getAlias().lookupInfoEnabledByNetid(netid);
           // record already exists, so verify emplid is correct
           if ( ! existing.getEmpId().equals(emplid) )
               throw new Exception("alias record already exists for netid " + netid + ", but emplid does not match! (" + emplid + " vs " + existing.getEmpId() + ")");
       }
       catch ( AliasNotFoundException nfe ) 
       {
           // The five placeholders take netid, emplid and the first, middle and last name; state,
           // suffix, owner, notes, add id and add date are fixed in the SQL.
           String sql = "" +
"insert into alias (netid, emplid, state, first_name, middle_name, last_name, suffix_name, owner, notes, add_id, add_date) " +
" values(?,?, 'A', ?,?,?,'',  'fimtestharn','abc12,idm,fim test harness', 'fimtestharn', SYSDATE) ";
           // connect must come before getConnection; the outer finally closes the database helper
           // and the inner one closes the statement, even if preparing or running the insert
           // fails.
           syncer.getIdmDbForTestingOnly().connect();
           try
           {
               Connection conn = syncer.getIdmDbForTestingOnly().getConnection();
               PreparedStatement ps = conn.prepareStatement(sql);
               try
               {
                   ps.setString(1, netid);
                   ps.setString(2, emplid);
                   // Name parts are looked up by the keys First, Middle and Last.
                   ps.setString(3, name.get("First"));
                   ps.setString(4, name.get("Middle"));
                   ps.setString(5, name.get("Last"));
                   ps.execute();
               }
               finally
               {
                   ps.close();
               }
           }
           finally
           {
               syncer.getIdmDbForTestingOnly().close();
           }
       }
   }
   /**
    *   Handles provisioning aka creation of identity.
    */
   @Override
   public void process() throws Exception
   {
       readIntoLookupBundle();
       // The bundle is merged here only to get the name, and merged again inside provBundle.
       Name name = RecordMerger.dataToPersonInfo(getBundle()).getName();
       // The alias row must exist before provisioning runs, so this step comes first.
       insertIntoAliasIfNotAlreadyThere(mockLookup.getNetid(), mockLookup.getEmplid(),name);
       provBundle(getBundle());
   }

   public static void main(String[] argv) {
       final String USAGE = 
               MockDataOfRecordProvisioner.class.getSimpleName() + 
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
           MockDataOfRecordProvisioner me =
                   new MockDataOfRecordProvisioner(loader.getProperties());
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
