package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares each employee's WD ref groups against the employee's Active
 * Directory ref group memberships and queues a resync for every mismatch.
 */
public class VerifyWDRefGroupJob extends BatchJob {
   
   public static final String DEFAULT_PROPERTIESFILE = "VerifyRefGroup.properties";
   private String programName = this.getClass().getSimpleName();

   private int lineNumber = 0;
   private int errCnt = 0;
   protected int changeWriteAttemptCnt = 0;
   protected int changeWriteCnt = 0;
   protected int changeErrCnt = 0;

   private IdMgtDB idMgtDB = null;
   private ChangesDB changesDB; 
   private ProcessWDRefGroups p = null;
   private ActiveDirectory ad = null;

   private boolean valid = false;

   // === Constructors, setters, and getters ==================================

   public VerifyWDRefGroupJob() {
      super(DEFAULT_PROPERTIESFILE);
      this.setApplicationCode("VR");
   }
   
   // Constructor for using a different file from the "standard" one
   public VerifyWDRefGroupJob(String propertiesFileName) {
     
      // call the super and indicate what file to use for configuration parameters
      super (propertiesFileName);
      this.setApplicationCode("VR");
      
   }

   public boolean isValid() {
      return valid;
   }

   // === Initialization ======================================================

   public boolean init() {
      String methodName = programName + ".init: ";
      boolean ok = false;

      try {
         //call super init method in BatchJob
         boolean success = super.init();
         if(!success) {
            throw new Exception("super.init() returned false!");
         }

         p = new ProcessWDRefGroups();
        
         // Pass this job's application code and properties on to ProcessWDRefGroups
         
         p.setApplicationCode(applicationCode);
         p.setProperties(getProperties());
         

         if(!p.init() || !p.isValid()) {
            throw new Exception("ProcessWDRefGroups.init() or .isValid() returned false!");
         }

         // idMgtDB and ad are taken from p, so this must stay after p.init() has succeeded.
         idMgtDB = p.getIdmDb();

         //Set the application code so that logging and dbFetches can pick up the application
         // code upon creation of the IdMgtDB
         idMgtDB.setApplicationCode(applicationCode);
         
         //Reuse the Active Directory connection set up by ProcessWDRefGroups
         ad = p.getActiveDirectory();

         // Initialize the changesDB
         changesDB = new ChangesDB(applicationCode);
         changesDB.setProperties(myProperties);
         if(!changesDB.isValid()) {
            throw new Exception("changesDB.isValid() returned false!");
         }

         // Make sure the changesDB connection is good
         int result = changesDB.ping();
         this.logger.info(methodName + "ChangesDB.ping elapsed time is " + result);

         // Persistent connections are opened only after every check has passed. finish() closes
         // them.
         p.persistentConnect();
         changesDB.persistentConnect();
         ok = true;
      } catch (Exception e) {
         logger.error("error during init(): " + e, e);
         ok = false;
      }

      this.valid = ok;
      return ok;
   }

   /** Clean up any open connections, etc at the end of the job.
    */
   public boolean finish() {
      // p and changesDB may be null if init() failed early. process() calls this even when the
      // run failed.
      if (p != null) {
         p.persistentClose();
      }
      if (changesDB != null) {
         changesDB.persistentClose();
      }
      return true;
   }

   /**
    * Reduces each DN to its leading cn value and joins them with single spaces, in the input's
    * iteration order. For example, "cn=abc,ou=groups,dc=x" gives "abc". A DN that does not start
    * with "cn=" is left as is, and an empty input gives "".
    */
   public static String dnListToCnString(Iterable<String> lowercaseDnList) {
      StringBuffer answer = new StringBuffer();
      for (String dn : lowercaseDnList) {
         answer.append(" " + dn.replaceAll("^cn=([^,]*),.*$", "$1"));
      }
      return answer.toString().trim();
   }

   // === Process =============================================================
      /*
    * Verify the ref group membership for the given netid. If there is a
    * mismatch then mark it for resync. If the netid is null or empty, the
    * method will return quietly.
    */
   public boolean verifyAndMaybeQueueResyncFor(String netid, String emplid, StringBuffer errBody) throws Exception {
      // Returns true only when the two group sets differ. Lookup exceptions go to the caller,
      // which counts them.
      boolean mismatch = false;
      if (netid == null || netid.isEmpty()) {
         return mismatch;
      }
      //WD side: the refgroups the employee should be a member of
      ArrayList<RefGroupRecord>refgroups = p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
   
      // On the AD side, look up the refgroups that the employee is already a member of in AD.
      // All DNs are lowercase.
      Set<String> currentlyHasTheseAdGroupDnsLowercase = ad.lookupEmployeeRefGroupDnsByNetid(netid);
   
      // Produce a list using the AD naming convention of what groups the employee *should* be a member of:
      Set<String> shouldHaveTheseAdGroupDnsLowercase = new TreeSet<>();
      for (RefGroupRecord rgr : refgroups) {
         String rgDn = ad.refGroupCnToDn(rgr.getRefgroupid());
         // The AD side is lowercase and Set.equals is case-sensitive, so this side must be
         // lowercased too.
         shouldHaveTheseAdGroupDnsLowercase.add(rgDn.toLowerCase());
      }
   
      //if the two sets differ in any way, report it and queue a resync
      if (!currentlyHasTheseAdGroupDnsLowercase.equals(shouldHaveTheseAdGroupDnsLowercase)) {
         String doesHaveCns = dnListToCnString(currentlyHasTheseAdGroupDnsLowercase);
         String shouldHaveCns = dnListToCnString(shouldHaveTheseAdGroupDnsLowercase);
   
         logger.info(netid + " " + emplid + " group mismatch: AD: " + doesHaveCns);
         logger.info(netid + " " + emplid + " group mismatch: WD: " + shouldHaveCns);
         errBody.append("\n\n" + netid + " " + emplid + " group mismatch: AD: " + doesHaveCns);
         errBody.append("\n" + netid + " " + emplid + " group mismatch: WD: " + shouldHaveCns);
         mismatch = true;
         
         // The queued change carries only the IDs, the creating app and source "D".
         ProvisioningChange change = new ProvisioningChange();
         change.setEmplID(emplid);
         change.setNetID(netid);
         change.setCreateApp(applicationCode);
         change.setSource("D");
         changeWriteAttemptCnt++;
         changesDB.tryToAddChange(change, applicationCode);
         changeWriteCnt++;
         historyLogger.info("Created/Updated record in provisioning_changes record: " + change);
      }
   
      return mismatch;
   }

   public boolean process() {
      Date startTime = new Date();
      String errSubject = programName + " detected mismatches between the orgmembers table and AD ref groups. ";
      StringBuffer errBody = new StringBuffer();
      errBody.append(programName + ": Job ran at " + Common.getTimeStamp(startTime) + " for config=" + propertiesFileName );
      errBody.append("\n\n");
      int mismatchCnt = 0;
      String method = programName + ".process: ";
      boolean ok = true;

      try {
         logger.info(method + "Started processing WD refgroup job verification at " + Common.getTimeStamp(new Date())
            + " for config=" + propertiesFileName);
         // process() runs init() itself.
         boolean status = this.init();
         if (!status) {
            throw new Exception("this.init() returned false!");
         }

         // The map is keyed by emplid, so each emplid is verified once.
         Map<String, String> emplidNetidMap = idMgtDB.lookupAllNetidsAndEmplidsOfEmployees();

         int count = 0;
         for (Map.Entry<String,String> emplidNetidPair: emplidNetidMap.entrySet()) {
            count += 1;

            String emplid = emplidNetidPair.getKey();
            String netid = emplidNetidPair.getValue();
            // Per-employee failures are caught here so that one bad record does not stop the run.
            try {

               if (verifyAndMaybeQueueResyncFor(netid,emplid,errBody)) {
                  mismatchCnt += 1;
               }
            }
            catch (Exception ex) {
               this.errCnt++;
               logger.error(netid + " " + emplid + " error verifying employee ref groups: " + ex, ex);
               // The run aborts on the 21st per-employee error.
               if (errCnt > 20) {
                  throw new Exception("maximum number of errors (" + errCnt + ") reached, aborting ...");
               }
            }
            // Logs progress every 500 employees. The estimate is elapsed × remaining / done: at
            // 500 of 2000 after 100 s it gives 100 × 1500 / 500 = 300 s. Elapsed time is truncated
            // to whole seconds.
            if (count % 500 == 0) {
               float elapsedSec = (new Date().getTime()-startTime.getTime())/1000;
               float estimatedTimeLeft = elapsedSec * (emplidNetidMap.size()-count)/count;
               logger.info("completed " + count + " of " + emplidNetidMap.size() + " in " + elapsedSec + "s, estimated time remaining: " + estimatedTimeLeft + "s");
            }
         }
      } catch (Exception ex) {
         logger.error("unhandled exception: " + ex, ex);
         errCnt++;;
         ok = false;
      }

      // Connections are closed whether or not the loop completed.
      finish();

      // Mail goes out only when there are mismatches. Errors alone are only logged.
      if (mismatchCnt > 0) {
       errBody.append ("\n\nNumber of mismatches " + mismatchCnt);
         try {
            sendEmail(errSubject + " ref group verification failure for empls: " + errBody.toString());
         } catch (Exception e) {
            logger.error(method + "Mailer.sendMail(ref group verification failure for empls: " + errBody.toString() + ") threw Exception", e);
         }
      }
      logger.info("Total db read, and AD read errors=" + errCnt);
      logger.info("Total mismatches between orgmember table and AD=" + mismatchCnt );
      logger.info(method + "Finished at " + Common.getTimeStamp(new Date()));
      logger.info(method + "Batch completed at " + Common.getTimeStamp(new Date()) + ", " + lineNumber + " records written with " + errCnt + " errors");
      return ok;
   }

   public IdMgtDB getIdm() {
      return idMgtDB;
   }

   public static void main(String[] args) {
      VerifyWDRefGroupJob me = new VerifyWDRefGroupJob();
      me.process();
      System.out.println("VerifyWDRefGroupJob All done.");
   }
}
