/*
 * Recomputes the AD organizational units implied by each employee's top two non-student jobs.
 * Wherever they differ from the values stored in the idm database, it writes the new values,
 * marking the entry for the pipeline to update AD. process calls init, which builds one IdMgtDB
 * and derives the ProvisioningMaster and OrgDB from it. process then opens all three connections,
 * pings the idm database and loads NetIDs. In file mode, chosen by the two-argument constructor,
 * they come from a file; otherwise they come from everyone the idm database reports as having
 * positions. processNetid handles each NetID on its own and sorts it into same, changed or error,
 * and process emails a summary when any errors occurred.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// ---------------------------------------------------------------------
// IdM project
// ---------------------------------------------------------------------

/** Marks idmdb entries so they will be picked up by the pipeline for updating AD OU's.
 * In the general case takes no arguments and does all employees who have positions.
 * Optionally takes a second parameter: a file of netids, which switches on
 * 'loadFromFileMode' to do only that subset of people.
 */

public class RecalculateAdOuForEmployees extends BatchJob
{

  // ---------------------------------------------------------------
  // Members
  // ---------------------------------------------------------------

  protected IdMgtDB idm = null;

  /**
   * Built on the same IdMgtDB instance as idm; supplies the PersonInfo records with ranked jobs
   * and stored OU values.
   */
  protected ProvisioningMaster pm = null;

  /**
   * Maps a position ID and an emplid to an OU; its properties are loaded from the idm connection.
   */
  protected OrgDB orgs = null;

  protected Date startTime = null;

  protected int numAttempts = 0;
  protected int numCompleted = 0;
  /**
   * numSame plus numChanged equals numCompleted, since every NetID that finishes lands in exactly
   * one of them.
   */
  protected int numSame = 0;
  protected int numChanged = 0;
  /**
   * Incremented for any exception in processNetid except an OU-not-found, which only warns.
   */
  protected int numErrors = 0;

  protected String loadFromFile = null;
  /**
   * True only through the two-argument constructor; process then reads loadFromFile instead of
   * querying for everyone with positions.
   */
  protected boolean loadFromFileMode = false;

  /**
   * Recorded as the requester on every OU write.
   */
  protected String netidMakingThisRequest = "";

  protected List<String> netidsToProcess = new ArrayList<String>();

  public List<String> getNetidsToProcess() { return netidsToProcess; }

  public void setNetidsToProcess(List<String> newRecs) {
    netidsToProcess = newRecs;
    // Logs null as the count when given a null list.
    logger.info("loaded this many netids to process: "+ (newRecs==null ? null : newRecs.size()) );
  }

      // -----------------------------------
     // Constructors & finalization methods
    // -----------------------------------

  public RecalculateAdOuForEmployees()
  {
    super();
        setApplicationCode("RO");  // RecalculateAdOuForEmployees
        netidMakingThisRequest = "RO";
  }

  public RecalculateAdOuForEmployees(String propertiesFile)
  {
    super(propertiesFile);
        setApplicationCode("RO");  // RecalculateAdOuForEmployees
        netidMakingThisRequest = "RO";
  }

  /** Constructor for 'loadFromFileMode' */
  public RecalculateAdOuForEmployees(String propertiesFile, String fileOfNetids)
  {
    // Delegates first, so the application code and requester are set before the file-mode fields.
    this( propertiesFile);
    loadFromFile = fileOfNetids;
    loadFromFileMode = true;
  }



  // -----------------------
 // Initialization and core
// -----------------------


  @Override
  public boolean init()
  {
      try {
          // Basic setup and timing
          startTime = new Date();
          logger.info("Start time="+startTime+", propertiesFile="+propertiesFileName);

          // A false from the base init aborts before any data store is created.
          if (!super.init()) {throw new Exception("super.init(): returned false");}

          numAttempts = 0;
          numCompleted = 0;
          numErrors = 0;
          numChanged = 0;
          numSame = 0;
          // Any list set before process is discarded here; process reloads the list after init.
          netidsToProcess = new ArrayList<String>();


          // IdmDB - shared by the other data stores below
          idm = new IdMgtDB();
          idm.setProperties( getProperties() );
          idm.setApplicationCode(applicationCode);
          // Validity is checked before the other stores are derived from this connection.
          if (!idm.isValid()){
              throw new Exception("IdMgtDB reports invalid, aborting!");
          }
          // Both shared lookups are initialized from this idm connection during init, before any
          // NetID is looked up.
          Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
          SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
          
          pm = new ProvisioningMaster();
          // The ProvisioningMaster reuses the same IdMgtDB instead of opening its own.
          pm.setIdmDb(idm);


          orgs = new OrgDB();
          orgs.loadPropertiesFromOtherIdmDbConnection(idm);

          return true;

      } catch (Exception e) {
          logger.error("init failed: "+e);
          return false;
      }
  }


  @Override
  public boolean process()
  {
      boolean ok = true;
      try {
          // process calls init itself, so the counters and the queue start fresh on every call.
          if (!init()) {throw new Exception("init() returned false; aborting...");}
          persistentConnect();
          // Only idm is pinged; trouble with OrgDB or ProvisioningMaster shows up from
          // persistentConnect or as per-NetID errors.
          ping();

          // Load the netids we want to process

          if (loadFromFileMode) {
                logger.info("Load from file mode - loading netids from file: " + loadFromFile + " ... ");
                // parseListOfNetidsFromFile is inherited; if reading fails it throws into the
                // catch below and the run fails.
                setNetidsToProcess(parseListOfNetidsFromFile(loadFromFile));
          } else {
                loadNetidsWhoHavePositions();
          }

          // Run through all the records
          processNetidsInQueue();

          // Report on final stats, and if needed, handle error situations

          Date endTime = new Date();
          // Whole seconds, truncated: 61900 ms reports 61.
          long elapsedSeconds = ((endTime.getTime()-startTime.getTime())/1000);
          logger.info("Completed at "+endTime+" ("+elapsedSeconds+" seconds)");

          logger.info("Number of netids in queue: "+netidsToProcess.size());
          logger.info("Number of attempts: "+numAttempts);
          logger.info("Number successfully completed: "+numCompleted);
          logger.info("Number with no change to OU: "+numSame);
          logger.info("Number with OU change: "+numChanged);
          logger.info("Number of errors: "+numErrors);

          // Per-NetID errors never throw out of the loop; here they become ok=false and one
          // summary email.
          if (numErrors>0) {
              logger.info("Errors detected, sending Email notification");
              sendEmail(this.getClass()+ " completed, but with errors: " + numErrors);
              ok=false;
          }

          logger.info("Completed, ok="+ok);

      } catch (Exception e) {

          logger.error("Unhandled exception: ",e);
          logger.info("Failed, sending Email notification");
          sendEmail(this.getClass()+ " error: "+e);
          ok=false;

      } finally {
        // Closes all three stores even after an init or connect failure, logging each failed close
        // separately.
        persistentClose();
      }
      return ok;
  }

	// ---------------------------
 // Ping & persistence methods
// ---------------------------

  /** throws Exception if we have trouble with the idm database */
  public void ping()
  throws Exception
  {
      idm.ping();
  }
  
  
  /** persistent connection helper */
  public void persistentConnect()
  throws Exception
  {
      // Opened in the order idm, orgs, pm; a failure skips the remaining connects, and process
      // still closes all three.
      idm.persistentConnect();
      orgs.persistentConnect();
      pm.persistentConnect();
  }


  /** persistent connection helper */
  public void persistentClose()
  {
      try {
              idm.persistentClose();
      } catch (Exception e) {
              logger.error("failure during idm.persistentClose(): ",e);
      }
      try {
              orgs.persistentClose();
      } catch (Exception e) {
              logger.error("failure during orgs.persistentClose(): ",e);
      }
      try {
              pm.persistentClose();
      } catch (Exception e) {
              logger.error("failure during pm.persistentClose(): ",e);
      }
  }


  	// ----------------
  // Supporting logic
  // ----------------

  public void loadNetidsWhoHavePositions() throws Exception {
    logger.info("Loading all netids that have positions ... ");
    setNetidsToProcess(idm.lookupNetIDsWithPositions());
  }

  public void processNetidsInQueue() {
      for(String netid : netidsToProcess) {
              // processNetid catches its own exceptions, so one bad NetID does not stop the rest.
              processNetid(netid);
      }
  }

  public void processNetid(String netid) {
      try {
          // Counted before the lookup, so numAttempts equals numCompleted plus numErrors after the
          // loop.
          numAttempts++;

          PersonInfo pi = pm.lookupByNetid(netid);
          // Only the first two ranked jobs are used, as primary and secondary.
          List<Job> jobList = pi.getNonStudentJobsInRankedOrder();

          // An empty string means no OU: either there is no job at that rank or the OU lookup
          // found nothing.
          String priJobOu = "";
          String secJobOu = "";
          String emplID = "";
          if (jobList.size() > 0) {
              Job priJob = jobList.get(0);
              // The primary job's emplid is used for both OU lookups, including the secondary
              // job's.
              emplID = priJob.get("Emplid");
              try {
                  // A NotFoundException leaves this OU empty and processing continues; any other
                  // exception goes to the outer catch, counts as an error, and nothing is written.
                  priJobOu = orgs.lookupOuByPositionId(priJob.get("Position ID"),emplID);
              } catch (NotFoundException nfe) {
                  logger.warn(pi+"- for primary job: "+priJob+" -- failed to look up AD OU: "+nfe);
              }
          }
          // A secondary OU is computed only when there is a second ranked job; with one job it
          // stays empty.
          if (jobList.size() > 1) {
              Job secJob = jobList.get(1);
              try {
                  secJobOu = orgs.lookupOuByPositionId(secJob.get("Position ID"),emplID);
              } catch (NotFoundException nfe) {
                  logger.warn(pi+"- for secondary job: "+secJob+" -- failed to look up AD OU: "+nfe);
              }
          }
          
          String oldPriJobOu = pi.get("Provisioning Master Primary Dept Node4");
          String oldSecJobOu = pi.get("Provisioning Master Secondary Dept Node4");

          // Both values must match to skip the write, and a null stored value never equals the
          // computed string; for example, stored (A, null) and computed (A, empty) leads to
          // writing (A, empty).
          if ( priJobOu.equals(oldPriJobOu) && secJobOu.equals(oldSecJobOu) ){
              logger.debug(pi+"- OUs stay the same as previous (pri:"+oldPriJobOu+" ; sec:"+oldSecJobOu+"), no update.");
              numSame++;
          } 
          else {
              logger.info(pi+"- updating OUs -- primary: ["+oldPriJobOu+"]->["+priJobOu+"] ; secondary: ["+oldSecJobOu+"]->["+secJobOu+"]");
              // Both OUs are written together even when only one changed, tagged with the
              // requester code.
              idm.writeProvMasterDeptNode4sByNetid(netid, priJobOu, secJobOu, netidMakingThisRequest);
              numChanged++;
          }

      // Reached from both the unchanged and the changed branch.
      numCompleted++;

      } catch (Exception e) {
              logger.error(netid+" - error processing; failed: "+e,e);
              numErrors++;
      }
  }

  	// ---------------------------
 // Getters and setters
// ---------------------------

  /** returns number of errors */
  public int getNumErrors()
  {
      return numErrors;
  }

  /** returns number of attempted accounts */
  public int getNumAttempts()
  {
      return numAttempts;
  }


  /** returns number of completed accounts */
  public int getNumCompleted()
  {
      return numCompleted;
  }

  /** returns number of accounts whose OUs changed */
  public int getNumChanged()
  {
      return numChanged;
  }

  /** returns number of accounts whose OUs stayed the same */
  public int getNumSame()
  {
      return numSame;
  }

  public IdMgtDB getIdm() {
    return idm;
  }
  // ---------------------
  // Command-line Driver
  // ---------------------

  /**
   * Main for command line invocation:
   * Takes optional complete filename for properties file as first argument,
   * or uses local default.
   * Second optional parameter is the file of newline-delimited netids to load,
   * which switches on 'loadFromFileMode'.
   */
  public static void main(String[] args)
  {
    RecalculateAdOuForEmployees me = null;

    // Two or more arguments select file mode, with args[0] as the properties file and args[1] as
    // the NetID file; extra arguments are ignored.
    if ( args.length > 1 ) {
      me = new RecalculateAdOuForEmployees( args[0], args[1] );
    } else if ( args.length > 0 ) {
      me = new RecalculateAdOuForEmployees(args[0]);
    } else {
      me = new RecalculateAdOuForEmployees();
    }

    boolean ok = me.process();

    System.out.println("All done. ok:"+ok);
	// The exit status reflects ok: 0 on success, 2000 when process reported any failure.
	if (ok) {System.exit(0);}
	else {System.exit(2000);}
  }


}
