/*
 * Provisions NetIDs for one term's new students, notifies each by the first route the provisioner
 * enables (shib email, applicant-id email, text-message email, or a postal letter plus an optional
 * email), and then runs follow-up passes. main stores the options, loads properties, then calls
 * init, ping and process in that order; init must run before anything that touches the database or
 * email. process loads the emplid set, provisions up to the limit, sends second shib and
 * applicant-id emails, and queues postal fallbacks. It then drains the postal queue into the
 * term's data file, logs the counters, and encrypts, emails and archives that file. The fallback
 * passes enqueue before onPostalQ drains the queue, so their students reach the same run's data
 * file.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.ApplidNetidActivationInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.ProvTermInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TermInfo;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.NewNetIdInfo;
import edu.nornedor.cit.idm.newnetid.StudentProvisioner;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;
import edu.nornedor.cit.idm.util.PgpEncrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewStudentNetid extends BatchJob
{

  /**
   * Raw database handle taken from the provisioner's lookup in init; stays null until then, and
   * setTerm uses that null to skip the label lookup.
   */
  private IdMgtDB idm             = null;
  private Email eml               = null;
  private StudentProvisioner prov = null;
  private Messages em             = null;
  /**
   * Caps how many emplids processEmplidsInQueue attempts, counting failures as well as successes.
   */
  private int iLimit              = 700;
  /**
   * Starts true and is cleared only when the build config is "prod", so any other config routes
   * all email to the admin address.
   */
  private boolean bTestMode       = true;

  private String sTerm           = "";
  /**
   * Term label as returned by the database, used in the data-file email subject and body.
   */
  private String sTermLabelOrig  = "";
  /**
   * Same label with spaces replaced by underscores, used in the postal file name and for letter
   * selection.
   */
  private String sTermLabel      = "";

  /**
   * Postal data file for this run; setTerm replaces it each time it runs with a database
   * available.
   */
  private StudentDataFile fData;
  /**
   * Placeholder name; setTerm replaces it with a term- and time-stamped name once idm exists.
   */
  private String sPostalFileName                          = "postalFileName.txt";
  private String mailEncryptedActivationCodeFileWhere     = "batch-admin@university.example";
  private boolean suppressPostal                          = false; // --no-postal sets this true
  private String sNetIdMakingThisRequest                  = "svc01";

  /**
   * A TreeSet, so emplids are processed in sorted order and duplicates collapse.
   */
  private Set<String> emplidsToProcess = new TreeSet<String>(); 
  private String loadFromFile = null;
  private boolean loadFromFileMode = false;
  
  /**
   * Counters below are reset in init and reported by logStats; they are not reset between passes
   * within one run.
   */
  private int iAdtx          = 0;
  private int iPostal        = 0;
  private int iAttempts      = 0;
  private int iNew           = 0;
  private int iActivated     = 0;
  private int iErrors        = 0;
  private int iNoNotify      = 0;
  private int iShib          = 0;
  private int iDeliverViaApplid   = 0;
  private int iPostalQ            = 0;
  private int iTenDayPostalFallback  = 0;
  private int iSecondShibEmails   = 0;
  private int iSecondApplidEmails = 0;
  private int iShibPostalFallback = 0;

  private final static Log l = LogFactory.getLog(NewStudentNetid.class);




  /**
   * This method is used when invoking the batch job from the command line.
   */
  public static void main(String[] args)
  {
    // Declared before the work so the catch block can print it; if the constructor throws, an
    // empty string is logged instead.
    String usage = "";
    try
    {
      NewStudentNetid me = new NewStudentNetid();

      usage = "Usage: NewStudentNetid [-propertyfile <filename>="
          + "NewStudentNetid.properties] -term <strm> "
          + "[-limit <int>=" + me.getLimit() + "] [--no-postal] " 
          + "[-emplidfile <filename>=load from peoplesoft]";

      // Default properties file name.
      String propertyFileName = "/NewStudentNetid.properties";

      l.info(" ");
      // Any failure in parsing, init or process ends the JVM with exit code -2 through the catch
      // below.
      if (args.length == 0) throw new Exception("No arguments?");
      
      ArgParse ap = new ArgParse(args);
      ap.throwIfUnrecognizedFlagOrOption(Arrays.asList(new String[] 
        { "no-postal" }), Arrays.asList(new String[] 
        { "propertyfile", "term", "limit", "emplidfile" }));

      if (!ap.isOptSet("term")) { throw new Exception(
          "argument '-term' is required (peoplesoft term number, e.g. '-term 2538')"); }
      // Runs before init while idm is still null, so only the term string is stored here; init
      // calls setTerm again to resolve the label and file name.
      me.setTerm(ap.getArgForOpt("term"));

      if (ap.isOptSet("limit"))
      {
        me.setLimit(ap.getArgForOptAsInt("limit"));
        // Inclusive range: a limit of 0 is accepted and makes the job attempt no emplids.
        if (me.getLimit() < 0 || me.getLimit() > 10000)
          throw new Exception("limit integer should be in range 0,10000");
      }

      if (ap.isOptSet("propertyfile")) 
        propertyFileName = ap.getArgForOpt("propertyfile");

      if (ap.isOptSet("emplidfile"))
      {
        // Both calls are needed, because process checks the mode flag rather than whether a file
        // name is set.
        me.setLoadFromFile(ap.getArgForOpt("emplidfile"));
        me.setLoadFromFileMode(true);
      }
      
      if (ap.isFlagSet("no-postal")) {
        me.setSuppressPostal(true);
      }
      
      // Start job
      Config c = new Config(propertyFileName);
      // Properties must be set before init, which builds its Config and the provisioner from them.
      me.setProperties(c.getProperties());
      if (!me.init()) throw new Exception("init() returned false!");
      
      me.ping();
      if (!me.process()) throw new Exception("process() returned false!");
    }
    catch (Exception e)
    {
      l.error("Unhandled exception: " + e, e);
      l.error(usage);
      System.exit(-2);
    }
  }




  /**
   * Specialized initialization for this job.
   */
  @Override
  public boolean init()
  {
    try
    {
      // Counters and the emplid set are reset here, so calling init again on the same object
      // starts clean statistics.
      if (!super.init()) throw new Exception("super.init(): returned false");

      Config c = new Config(myProperties);
      emplidsToProcess = new TreeSet<String>();
      
      // Initialize counters
      iAdtx            = 0;
      iPostal          = 0;
      iAttempts        = 0;
      iNew             = 0;
      iActivated       = 0;
      iErrors          = 0;
      iNoNotify        = 0;
      iShib            = 0;
      iDeliverViaApplid = 0;
      iPostalQ         = 0;
      iTenDayPostalFallback = 0;
      iSecondShibEmails = 0;
      iSecondApplidEmails = 0;
      iShibPostalFallback = 0;
      
      String sBuildConfig = c.getBuildConfig();
      l.info("Build Config: " + sBuildConfig);
      // Case-insensitive match; for example "PROD" also turns test mode off.
      if (sBuildConfig.equalsIgnoreCase("prod")) bTestMode = false;
      l.info("Test mode: " + bTestMode);

      // Setup DB store
      prov = new StudentProvisioner(myProperties);

      // kludge to expose the *original* IdMgtDB instance, so we can directly
      // inspect the uncached database contents.
      
      idm  = ((PersonDataOfRecordLookup)prov.getLookup()).getIdm();
      // idm is taken from the lookup rather than built separately so that the job reads uncached
      // database contents through the same connection setup; the cast assumes the lookup is a
      // PersonDataOfRecordLookup.
      if (!idm.isValid()) throw new Exception("IdMgtDB reports invalid!");
      em = prov.getMessageTexts();

      // Setup Email
      String sSmtpHost = c.getSmtpHost();
      l.info("Smtp host: " + sSmtpHost);

      eml = new Email(sSmtpHost, false);
      // In test mode every sendEmail call is redirected, including the encrypted data-file email
      // in onPostalDataFile.
      eml.setSendAllEmailToTestEmailAddress(bTestMode);
      l.info("Email test mode: " + eml.isSendAllEmailToTestEmailAddress());
      if (bTestMode)
      {
        String sTestEmailAddress = c.getAdminEmail();
        eml.setTestEmailAdress(sTestEmailAddress);
        l.info("Test email address: " + eml.getTestEmailAdress());
      }

      // set the term, lookup a proper label, and set a postal data file name.
      setTerm(sTerm);

      // Overrides the field default with the configured recipient of the encrypted data file.
      this.mailEncryptedActivationCodeFileWhere = c.getProperty("idm.encyrypted_postal_file_mailto");
      
      return true;
    }
    catch (Exception e)
    {
      l.error("Exception during initialization: " + e, e);
      return false;
    }
  }




  public int ping() throws Exception
  {
    // Returns whatever the provisioner's ping returns; a failing store is expected to surface as
    // an exception, which main treats as fatal.
    int ms = prov.ping();
    l.info("All data stores responding");
    return ms;
  }

  
  
  public void loadStudentsWhoNeedProv() throws Exception
  {
    l.info("Lookup New Students for: " + sTerm + ", (" + sTermLabel + ")");
    // Replaces, rather than adds to, any emplids already queued.
    setEmplidsToProcess(idm.lookupNewStudentList(sTerm));
  }

  /**
   * Main procedure for the batch run.
   */
  @Override
  public boolean process()
  {
    // Any exception that escapes a step makes process return false, which main turns into exit
    // code -2; most steps catch their own errors, but encryption or email failures in
    // onPostalDataFile propagate to here.
    try
    {
      l.info(" ");
      l.info("New Run - Limit: " + iLimit);
      l.info("______________________________________________");
      l.info("Data file name: " + sPostalFileName);      

      if (loadFromFileMode) {
        logger.info("Load from file mode - loading emplids from file: " +
                    loadFromFile + " ... ");
        // The file-based list replaces the queue, so the database lookup is skipped entirely in
        // this mode.
        setEmplidsToProcess(parseListOfEmplidsFromFile(loadFromFile));
      }
      else {
        loadStudentsWhoNeedProv();
      }
      processEmplidsInQueue();
      
      l.info(" ");
      
      // second shib email, postal fallbacks, etc
      if (!prov.isShibMethodDisabled())
        onSecondShibEmailCheck();
      else
        l.info("shib method disabled; skipping second shib email check.");
      
      // Runs whether or not the shib method is disabled, unlike the shib check above.
      onSecondApplidEmailCheck();
      
      l.info(" ");
      // Both fallback passes write postal-queue entries, so they must run before onPostalQ for
      // those students to land in this run's data file.
      onTenDayPostalFallbackToQueue();
      onShibPostalFallbackToQueue();
      onPostalQ();
      
      l.info(" ");
      logStats();

      l.info(" ");
      // get the postal data file and send it somewhere useful
      onPostalDataFile();
      
      return true;
    }
    catch (Exception e)
    {
      l.error("error during process(): " + e, e);
      return false;
    }
  }




  public void logStats() {
    l.info("Stats for: " + sTerm + " (" + sTermLabel + ")");
    l.info("------------------------------------------------------");
    l.info("Errors: " + iErrors);
    l.info("New NetID created: " + iNew);
    l.info("Existing NetIDs checked: " + iActivated);
    l.info("Shib: " + iShib);
    l.info("Deliver via Applid: " + iDeliverViaApplid);
    l.info("ADTX: " + iAdtx);
    l.info("Postal: " + iPostal);
    l.info("No Notify: " + iNoNotify);
    l.info("Total Provisioned (created + activated): " + (iNew + iActivated));
    l.info("Total Attempts: " + iAttempts);
    l.info("Postal Q additions: " + iPostalQ);
    l.info("Adtx Ten Day Postal Fallback additions: " + iTenDayPostalFallback);
    l.info("Second shib emails sent: " + iSecondShibEmails);
    l.info("Second applid emails sent: " + iSecondApplidEmails);
    l.info("Shib postal fallback additions: " + iShibPostalFallback);
  }
  
  
  public void processEmplid(String emplid) throws Exception {
    // A lookup failure throws to processEmplidsInQueue, which counts it as an error and moves on
    // to the next emplid.
    PersonInfo pi = prov.getLookup().lookupPersonInfoByEmplid(emplid);
    processPersonInfo(pi);
  }
  
  /**
   * Exactly one notification route is taken, checked in order: shib, applicant id, text message,
   * then postal. Each route writes an email-history entry whose type code (SH, AP, TM, PO) is what
   * the second-email checks count later.
   */
  public void processPersonInfo(PersonInfo si) throws Exception
  {
    l.info(" ");
    l.info(si + " Start provisioning");
    l.info(si + " Term: " + sTerm + ", (" + sTermLabel + ")");
    // Provisioning happens before any notification, so a student is counted as new or activated
    // even if sending the email throws afterwards; in that case the exception skips the counters
    // below.
    NewNetIdInfo nni = prov.provisionStudent(si, sTerm, sNetIdMakingThisRequest);
    
    String sNetId   = si.getNetid();
    String sDsType  = nni.getDsType();
    boolean bNotify = nni.isNotify();
    boolean bHasEmailAddr = nni.isEmailEnabled();
    String sEmailAddr     = nni.getEmailAddr();

    if (bNotify)
    {
      // Stays null when no preferred name is found; the message builders then receive null and
      // provisioning still continues.
      Name name = null;
      try {
        name = si.getPreferredName();
      } catch (NotFoundException nfe) { 
        l.warn(si+" "+nfe); 
      }
      
      if (nni.isShibEnabled())
      {
        sendShibEmail(name, sNetId, sEmailAddr, nni.getShibIdp());
        iShib++;
      }
      else if(nni.isDeliverAcViaApplidEnabled()) {
        sendApplidEmail(name, sNetId, sEmailAddr);
        iDeliverViaApplid++;
      }
      else if (nni.isTmEnabled())
      {
        String sEmailMessage = em.getEmailTextMessage(sNetId, nni.getUuid());
        eml.sendEmail(sEmailAddr, "Important Information About Your Cornell NetID", sEmailMessage, "noreply@university.example");
        l.info(si + " Sent text message email to: " + sEmailAddr);
        //record to db
        idm.createStudentEmailHistoryEntry(sNetId, sEmailAddr, "TM", sTerm, sNetIdMakingThisRequest);
        iAdtx++;
      }
      else
      {
        // Without an email address only the postal letter goes out; iPostal counts the letter
        // either way.
        if (bHasEmailAddr)
        {
          String sEmailMessage = em.getEmailPostalLetter();
          eml.sendEmail(sEmailAddr, "Important Information About Your Cornell NetID", sEmailMessage, "noreply@university.example");
          l.info(si + " Sent email to: " + sEmailAddr);
          //record to db
          idm.createStudentEmailHistoryEntry(sNetId, sEmailAddr, "PO", sTerm, sNetIdMakingThisRequest);
        }
        // Postal 
        iPostal++;
        // Write data file and postal history for the new student
        writeDataFileAndPostalHistory(nni, "BA");
      }
    }
    else
    {
      l.info(si + ": No notify. Ds type is "   + sDsType);
      iNoNotify++;
    }

    // Every student reaching here counts once, either as a newly created NetID or as an existing
    // one checked, whatever notify path was taken.
    if (nni.isNewNetId())
      iNew++;
    else
      iActivated++;
  }
  
  
  
  /**
   * Also used by the second-email check, so each call records another SH history entry that later
   * limits further sends.
   */
  public void sendShibEmail(Name name, String sNetId, String sEmailAddr, ShibNetidActivationIdentityProvider idp) throws Exception {
    
    String emailMessage = em.getEmailStudentShib(name, sNetId, idp);
    eml.sendEmail(sEmailAddr, "Important Information About Your Cornell NetID", emailMessage, "noreply@university.example");
    l.info(sNetId + " Sent shib email for IdP " + idp + " to: " + sEmailAddr);
    //record to db
    idm.createStudentEmailHistoryEntry(sNetId, sEmailAddr, "SH", sTerm, sNetIdMakingThisRequest);

  }
  
  /**
   * Also used by the second applicant-id check, so each call records an AP entry counted there.
   */
  public void sendApplidEmail(Name name, String sNetId, String sEmailAddr) throws Exception {
    
    String emailMessage = em.getEmailStudentApplid(name, sNetId);
    eml.sendEmail(sEmailAddr, "Important Information About Your Cornell NetID", emailMessage, "noreply@university.example");
    l.info(sNetId + " Sent 'deliver activation code via applicantid' email to: " + sEmailAddr);
    //record to db
    idm.createStudentEmailHistoryEntry(sNetId, sEmailAddr, "AP", sTerm, sNetIdMakingThisRequest);

  }
  
  public void processEmplidsInQueue() {
    // Retrieve new student list
    try 
    {
      // Sorted iteration over the TreeSet decides which emplids are reached when the limit cuts
      // the run short; for example, with 1000 emplids and limit 700, only the first 700 in sort
      // order are attempted.
      Iterator<String> it = emplidsToProcess.iterator();
      
      l.info("Number of new students: " + emplidsToProcess.size());
      // One persistent connection serves the whole loop and is closed in the finally block, even
      // when the loop exits early.
      prov.persistentConnect();
      
      // iAttempts is not reset here, so a second call within the same run shares the remaining
      // budget with the first.
      while (it.hasNext() && (iAttempts < iLimit))
      {
        String sEmpId = it.next();
        try
        {
          processEmplid(sEmpId);
        }
        catch (Exception e)
        {
          l.error("EmpID: " + sEmpId + ", " + e);
          iErrors++;
        }
        finally
        {
          // Incremented in finally so that failed emplids also use up the limit.
          iAttempts++;
        }
      }
    }    
    catch(Exception e) {
      l.error(e);
      return;
    }
    finally {
      prov.persistentClose();
    }
    
  }
  
  
  /**
   * Moves the file into the archive directory under the same name; renameTo reports failure with
   * false rather than an exception, so it is turned into one here.
   */
  private void moveFileToArchive(String sFile, String sArchiveDir)
     throws Exception
   {
     File fFile           = new File(sFile);
     File fArchiveDir     = new File(sArchiveDir);
     if (!fFile.renameTo(new File(fArchiveDir, fFile.getName())))
       throw new Exception("Could not move " + sFile + " to " + sArchiveDir);
   }

  
  
  /**
   * The data-file line is written before the postal history entry, so a failed write leaves no
   * history behind; the history entry is what later runs check to avoid sending a second letter.
   */
  public void writeDataFileAndPostalHistory(NewNetIdInfo nni, String typeOfSendCode) throws Exception {
    
    ActivationCodeInfo aci = nni.getActivationCodeInfo();
    String sAc = aci.getActivationCode();
    PersonInfo si = nni.getSuperInfo();
    // Uses the admissions postal address of the person wrapped in the provisioning result rather
    // than any other address.
    Address mailToAddr = si.getAdmissionsNetidAcPostal();
    String whichLetter = whichLetterToSend(si, sTerm, sTermLabel);    
    this.fData.writeLine(si, mailToAddr, this.sTerm, this.sTermLabel, whichLetter, nni.getDsType(), sAc);
    idm.createStudentPostalHistoryEntry(si, sTerm, typeOfSendCode, whichLetter, sNetIdMakingThisRequest);

  }

  
  
  /**
   * The Johnson checks come first, so a Johnson student gets a Johnson letter even in summer.
   * Otherwise a label starting with "Summer" (any case) gets "summer", Fall/Spring/Winter gets
   * "undergrad-grad", and any other label gets "UNKNOWN" with a warning.
   */
  private static String whichLetterToSend(PersonInfo si, String sTerm, String sTermLabel) {
    String whichLetter = "UNDEFINED";
    
    boolean summerTerm = false;
    boolean possibleMisparse = false;
    if (sTermLabel.matches("(?i)Summer.*")) summerTerm = true;
    else if (!sTermLabel.matches("(?i)(Fall|Spring|Winter).*")) {
      possibleMisparse = true;
      l.warn("Did not understand term label ["+sTermLabel+"] when trying to parse" +
      		" semester to decide whether or not to use the Summer letter "+
          "[emplid:" + si.getEmplid() + "].");
    }

      if (si.isJgsm()) {
        // Within the Johnson group, the CQ check wins over residential status; a non-CQ,
        // non-residential student gets the emba letter.
        if (si.isJgsmCq())
          whichLetter = "johnson-queens";
        else if (!si.isJgsmResidential())
          whichLetter = "johnson-emba";
        else
          whichLetter = "johnson-other";
      }
      else if (summerTerm) {
        whichLetter = "summer";
      }
      else if (possibleMisparse) {
        whichLetter = "UNKNOWN";
      }
      else {
        whichLetter = "undergrad-grad";
      }
    
    return whichLetter;
    
  }
  
  
  /**
   * Matches the term code exactly against recent terms only, so an older term that is no longer in
   * that list fails init through the exception.
   */
  public String lookupTermLabel(String term) throws Exception {
    List<TermInfo> list = idm.lookupRecentTermList();
    for (TermInfo foo : list) {
      if (term.equals(foo.getStrm()))
        return foo.getLabel();
    }
    throw new Exception("No term label found for term: " + sTerm);
  }  
  

  /**
   * Matches keys case-insensitively across the whole term map; a database failure is only logged
   * and then shows up as the same "No term label found" exception.
   */
  public String lookupTermLabelOrig(String sTerm) throws Exception
  {
    boolean bFoundLabel  = false;
    String sTermLabel    = "";

    HashMap<String, String> hmTerms = null;

    try
    {hmTerms = idm.lookupTerms();

    Iterator<String> it = hmTerms.keySet().iterator();
    while (it.hasNext())
    {
      String sKey = it.next();
      if (sKey.equalsIgnoreCase(sTerm))
      {
        sTermLabel = hmTerms.get(sKey);
        bFoundLabel = true;
        break;
      }
    }}
    catch(Exception e) {
      l.error(e);
    }
    
    if (!bFoundLabel) throw new Exception("No term label found for term: " + sTerm);

    return sTermLabel;
  }




  /**
   * Send the student data file if we have one. 
   *
   */
  public void onPostalDataFile()
  {
    // Looks for the data file in the working directory, because the postal file name carries no
    // path and StudentDataFile is given that bare name.
    boolean bHasPostalFile;

    String sAppBase              = "./";
    String sPostalFullPathSpec   = sAppBase + sPostalFileName;

    bHasPostalFile = false;
    try
    {
      // Do a safe check to verify that the file exists
      File fPostal = new File(sPostalFullPathSpec);
      // The file exists only if some line was written this run or an earlier file with the same
      // minute-stamped name was left unarchived; otherwise nothing is encrypted or sent.
      bHasPostalFile = fPostal.exists();
    }
    catch (Exception e)
    {
      l.error(e);
    }
      
    if (bHasPostalFile)
    {
      l.info(" ");
      l.info("We got us a postal data file: " + sPostalFullPathSpec);

      l.info(" ");
      l.info("Encrypting " + sPostalFileName + " for Mailing Services");
      //
      // Encrypt using PGP - ensure that the pubring.gpg file in the exec directory contains 
      // the public key for the key specified below.
      //
      String sPublicKeyRing  = "./pubring.gpg";
      long lKeyId            = 6416804136580646518L;
      try
      {
        PgpEncrypt enc = new PgpEncrypt();
        // The encrypted copy is expected next to the input as the same name plus ".pgp"; that is
        // the path attached and archived below.
        enc.encryptYeFile(sPostalFullPathSpec,  sPublicKeyRing, lKeyId);
      }
      catch (Exception e)
      {
        l.error(e);
        throw new RuntimeException("Encryption of " + sPostalFullPathSpec + " failed: " + e, e);
      }

      // Count the records
      int iRecords = 0;
      try
      {
        // Counts lines of the plaintext file, one per letter, for the email body; if counting
        // fails the email still goes out with a count of 0.
        BufferedReader rData = new BufferedReader(new FileReader(sPostalFullPathSpec));
        while (rData.readLine() != null) iRecords++;
        rData.close();
      }
      catch (Exception e)
      {
        l.error(e);
      }

      // Get the encrypted file ready for emailing.
      String sPgpFileName           = this.sPostalFileName + ".pgp";
      String sPgpFullPathSpec       = sAppBase + sPgpFileName;

      // Suppression skips only this email; encryption and archiving still happen.
      if (suppressPostal) {
        l.info("suppressPostal is is true, skipping the encrypted postal email.");
      }
      else {
        // Email the encrypted postal data file to the configured address
        String sToAddr               = this.mailEncryptedActivationCodeFileWhere;

        l.info("Email to " + sToAddr);
        Date dtShort              = new Date();
        // Long month-name format, used only for the subject and body text.
        SimpleDateFormat sdfShort = new SimpleDateFormat("MMMM d, yyyy");
        String sDateShort         = sdfShort.format(dtShort);
        try
        {
          String sSubject       = "New Student Data File for " + this.sTermLabelOrig + " for " + sDateShort;
          String sMsg           = "Attached is the new student data file for " + this.sTermLabelOrig + " for " + sDateShort
          + ".\n\n" + sPgpFileName + " - " + iRecords + " records\n\n";
          String sFromAddress   = "batch-admin@university.example";
          String sAttachmentName = sPgpFileName;
          eml.sendEmailWithAttachment(sToAddr, sSubject, sMsg, sFromAddress, sPgpFullPathSpec, sAttachmentName);
        }
        catch (Exception e)
        {
          l.error(e);
          throw new RuntimeException("Sending " + sPgpFullPathSpec + " failed: " + e, e);
        }
      }

      // Move the data and encrypted files to the archive directory after sending
      l.info("Move files to archive");
      String sPostalArchiveDir  = "./postal_archive";
      String sPgpArchiveDir     = "./pgp_archive";
      // Counting and archiving each catch their own errors. A failed encryption or email stops
      // the job before this point.
      try
      {
        // Both files are moved even when the email was suppressed, so a later run will not find or
        // resend them; if the first move throws, the second is not attempted.
        moveFileToArchive(sPostalFullPathSpec, sPostalArchiveDir);
        moveFileToArchive(sPgpFullPathSpec, sPgpArchiveDir);
      }
      catch (Exception e)
      {
        l.error(e);
      }
    }
    else
    {
      l.info("No postal data file.");
    }

    l.info("We are done.");
    l.info(" ");
  }




  /**
   * If existing student has not yet activated netid and has yet
   * to be deprovisioned, and he has been provisioned 10 days ago, and he has not
   * been sent a postal mailing recently, add to postal queue.  For the
   * second Shib email check, see onSecondShibEmailCheck().
   */
  public void onTenDayPostalFallbackToQueue()
  {
    // Covers students from the text-message records and students with Indian phone numbers who
    // tried text-message activation for this term; anyone who had a postal history entry in the
    // last eleven days or activated in the last 180 days is skipped.
    l.info("Ten day postal fallback check");
    Date now                          = new Date();
    // Eleven days is 950,400,000 ms, which still fits in int arithmetic (max 2,147,483,647).
    Date elevenDaysAgo                = new Date(now.getTime() - 11*(1000*(60*(60*(24)))));
    // The L suffix forces long arithmetic: 180 days is 15,552,000,000 ms, which would overflow an
    // int.
    Date sixMonthsAgo                 = new Date(now.getTime() - (180L*(1000*(60*(60*(24))))));
    boolean alreadyGotPostal          = false;
    boolean bNeedsPostal              = false;
    boolean bActivated                = false;

    try
    {
      prov.persistentConnect();
      Set<String> hsNetIdRecentPostalHistory = idm.lookupPostalHistorySince(elevenDaysAgo);
      Set<String> alNetId = idm.lookupTenDayFolksFromTmDb();
      l.info("possible ten-day fallback folks: " + alNetId.size());

      Set<String> indiaHackNetids = idm.lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm(sTerm);
      l.info("adding in students with India phone numbers for term " + sTerm 
          + " who have tried TMA but not activated yet: " + indiaHackNetids.size());
      // Merging into the Set means a NetID found by both lookups is checked only once.
      alNetId.addAll(indiaHackNetids);
      
      l.info("Checking (distinct) NetIDs: " + alNetId.size());

      // Only NetIDs provisioned for the current term are considered.
      for (String sNetId : alNetId)
      {
        bNeedsPostal      = false;
        // Any exception in this loop, such as a failed lookup for one NetID, ends the whole pass
        // through the outer catch; entries already queued stay queued.
        ProvTermInfo pti  = idm.lookupEmpIdProvForTermEntry(sNetId);
        String sTermQ     = pti.getTerm(); 
        if (sTerm.equals(sTermQ))
        {
          alreadyGotPostal = hsNetIdRecentPostalHistory.contains(sNetId);
          if (!alreadyGotPostal)
          { 
            bActivated = idm.hasActivatedNetidSince(sNetId, sixMonthsAgo); 
            if (!bActivated)
            {
              bNeedsPostal = true;
              //stash person for later
              idm.createStudentPostalQEntry(sNetId, sTerm, "FB", sNetIdMakingThisRequest);
              iTenDayPostalFallback++;
            }
          }
          l.info("NetId: " + sNetId + ", term: " + sTermQ + ", alreadyGotPostal: " + alreadyGotPostal 
              + ", activated: " + bActivated + ", Needs postal: " + bNeedsPostal);
        }
      }
    }
    catch (Exception e)
    {
      l.error(e);
    }
    finally
    {
      prov.persistentClose();
    }
  }




  /**
   * For candidates from the shib-activation lookup, counts this term's SH email-history entries
   * and resends the shib email only while that count is below two. With one earlier SH entry a
   * second email goes out; with two, the candidate is skipped.
   */
  public void onSecondShibEmailCheck() {

    Date now = new Date();
    // Six days is 518,400,000 ms, within int range, so no long suffix is needed.
    Date sixDaysAgo = new Date(now.getTime() - (6*(1000*(60*(60*(24))))));  
    
    try {
      prov.persistentConnect();
      
      List<ShibNetidActivationInfo> secondShibEmailList = idm.lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince(sTerm, sixDaysAgo);
      
      l.info("6-day check for second Shib email, candidate list size: "+secondShibEmailList.size());
      
      // for every muggle in the secondShibEmail list, do
      for (ShibNetidActivationInfo candidate : secondShibEmailList) {
        
        String netid = candidate.getNetid();
        // lookup historical email send records 
        List<EmailHistoryInfo> emailHistory = idm.lookupEmailHistory(netid);
        
        int numShibEmailsSentSoFar = 0;
        for (EmailHistoryInfo thisEmailHistory : emailHistory) {
          // Only history for the current term counts, so shib emails from an earlier term do not
          // block a resend in this one.
          if (sTerm.equals(thisEmailHistory.getTerm())) {
            // count past send count
            if ("SH".equals(thisEmailHistory.getType())) {
               numShibEmailsSentSoFar++;
            }
          }
        }

        // fewer than two previous shib emails means we can go ahead and send this one
        if (numShibEmailsSentSoFar < 2) {
          // retrieve preferred email address
          try {
            PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
            // A missing admissions email throws NotFoundException, handled below; other exceptions
            // go to the outer catch and end the pass for all remaining candidates.
            EmailAddress mailTo = pi.getAdmissionsNetidAcEmail();
            Name name = null;
            try {
              name = pi.getPreferredName();
            } catch (NotFoundException nfe) { 
              l.warn(pi+" "+nfe); 
            }
            // send a shib email in exactly the same way as the original
            sendShibEmail(name, netid, mailTo.get("Email"), candidate.getVendor());
            iSecondShibEmails++;
          }
          catch (NotFoundException nfe) {
            l.warn(netid + " - during shib second email check, couldn't find a netid ac email address. " +
            		"This is very odd because he had one a few days ago when we did the original shib prov: " + nfe);
          }
        }
        else {
          // we should kinda log that we are skipping this one
          l.debug(netid + " - already sent more than one shib email for this term; skipping...");
        }
        
      }
      
      
      
    } catch (Exception ex) {
      l.error("Exception during second shib email check: "+ex, ex);  
    }
    
    finally {
      prov.persistentClose();
    }
    
  }
  
  /**
   * Mirrors the shib check for the applicant-id route: counts this term's AP history entries and
   * resends only while fewer than two exist.
   */
  public void onSecondApplidEmailCheck() {
    Date now = new Date();
    Date sixDaysAgo = new Date(now.getTime() - (6*(1000*(60*(60*(24))))));  
    
    try {
      prov.persistentConnect();
      
      List<ApplidNetidActivationInfo> secondApplidEmailList = idm.lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince(sTerm, sixDaysAgo);
      
      l.info("6-day check for second Applid email, candidate list size: "+secondApplidEmailList.size());
      
      // for every muggle in the secondApplidEmail list, do
      for (ApplidNetidActivationInfo candidate : secondApplidEmailList) {
        
        String netid = candidate.getNetid();
        // lookup historical email send records 
        List<EmailHistoryInfo> emailHistory = idm.lookupEmailHistory(netid);
        
        int numApplidEmailsSentSoFar = 0;
        for (EmailHistoryInfo thisEmailHistory : emailHistory) {
          // Entries from other terms are ignored, so the limit of two applies per term.
          if (sTerm.equals(thisEmailHistory.getTerm())) {
            // count past send count
            if ("AP".equals(thisEmailHistory.getType())) {
               numApplidEmailsSentSoFar++;
            }
          }
        }

        // fewer than two previous applid emails means we can go ahead and send this one
        if (numApplidEmailsSentSoFar < 2) {
          // retrieve preferred email address
          try {
            PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
            EmailAddress mailTo = pi.getAdmissionsNetidAcEmail();
            Name name = null;
            try {
              name = pi.getPreferredName();
            } catch (NotFoundException nfe) { 
              l.warn(pi+" "+nfe); 
            }
            // send a applidac email in exactly the same way as the original
            sendApplidEmail(name, netid, mailTo.get("Email"));
            iSecondApplidEmails++;
          }
          catch (NotFoundException nfe) {
            l.warn(netid + " - during applidac second email check, couldn't find a netid ac email address. " +
                        "This is very odd because he had one a few days ago when we did the original applidac prov: " + nfe);
          }
        }
        else {
          // we should kinda log that we are skipping this one
          l.debug(netid + " - already sent more than one applidac email for this term; skipping...");
        }
        
      }
      
      
      
    } catch (Exception ex) {
      l.error("Exception during second applidac email check: "+ex, ex);  
    }
    
    finally {
      prov.persistentClose();
    }
    
  }
  
  /**
   * Queues a postal letter (type "SF") for shib candidates found with the eleven-day cutoff,
   * unless they had any postal history or an activation in the last 180 days.
   */
  public void onShibPostalFallbackToQueue() {
    
    Date now = new Date();
    Date elevenDaysAgo = new Date(now.getTime() - (11*(1000*(60*(60*(24))))));  
    Date sixMonthsAgo   = new Date(now.getTime() - (180L*(1000*(60*(60*(24))))));
      
    try {
      prov.persistentConnect();
      // Uses a six-month postal window, which is wider than the eleven-day window in the ten-day
      // fallback, so a student already queued there is not queued again here.
      Set<String> hsNetIdRecentPostalHistory = idm.lookupPostalHistorySince(sixMonthsAgo);
      
      List<ShibNetidActivationInfo> secondShibEmailList = idm.lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince(sTerm, elevenDaysAgo);
      
      l.info("10-day check for Shib postal fallback, candidate list size: "+secondShibEmailList.size());
    
      // for every muggle in the secondShibEmail list, do
      for (ShibNetidActivationInfo candidate : secondShibEmailList) {
        String netid = candidate.getNetid();
        
        // let's make sure we didn't recently send the user a postal letter, or that 
        // he didn't recently activate.
        if (hsNetIdRecentPostalHistory.contains(netid)) {
          l.debug(netid + " - already got postal recently; skipping...");
          continue;
        }
        
        // Checked only after the cheaper in-memory postal test, since it needs a database query
        // per candidate.
        if (idm.hasActivatedNetidSince(netid, sixMonthsAgo)) {
          l.debug(netid + " - already activated recently; skipping...");
          continue;
        }
        
        // if we got this far, throw on the postal queue
        idm.createStudentPostalQEntry(netid, sTerm, "SF", sNetIdMakingThisRequest);
        l.info(netid + " - enqueued for shib postal fallback");
        iShibPostalFallback++;
      }
      
    } catch (Exception ex) {
      l.error("Exception during second shib postal fallback check: "+ex, ex);
    } finally {
      prov.persistentClose();
    }
    
  }
  
  
  /**
   * Lookup the Postal Queue.  If it is not empty, process each report
   * by pulling the student from the db along with a postal override.
   * Add the student to the data file and write an easily localized postal history
   * record for determining if a postal has been sent for a student in the
   * event of multiple runs of a term.
   */
  public void onPostalQ()
  {
    // Only unprocessed entries for the current term are read, so entries from other terms wait for
    // a run with that term.
    try
    {
      prov.persistentConnect();
      ArrayList<PostalQInfo> alPqi  = idm.lookupStudentPostalQUnProcessedByTerm(sTerm);
      if (!alPqi.isEmpty())
      {
        l.info("Postal Q has records: " + alPqi.size());
        // We have a postal_q entry.
        Iterator<PostalQInfo> it = alPqi.iterator();
        while (it.hasNext())
        {
          PostalQInfo pqi = it.next();
          try
          {
            pqi.dump();

            String sNetId   = pqi.getNetId();
            // Provisioning data for the letter is rebuilt from the NetID through the provisioner,
            // not from the queue record.
            NewNetIdInfo nni = prov.lookupPostalOverrideInfo(sNetId);

            // The queue entry's own type (for example FB or SF) becomes the postal history type,
            // so the history shows which pass caused the letter.
            writeDataFileAndPostalHistory(nni, pqi.getPostalHistoryType());

            //set done
            idm.markStudentProcessedInPostalQ(sNetId);
            iPostalQ++;
          }
          catch (Exception e)
          {
            l.error(e);
          }
        }
      }
      else
      {
        // We do not have a postal_q entry.
        l.info("Postal Q is empty");
      }
    }
    catch(Exception e) {
      l.error(e);
    }
    finally{
      prov.persistentClose();
    }

    return;
  }




  public String getTerm() {
    return sTerm;
  }

  public void setTerm(String newTerm) throws Exception {
    this.sTerm = newTerm;
    sTermLabelOrig = "";
    // set term label if there is an idm to do it with
    if (idm != null) {
      // An unknown term throws here, before the file name or data file change.
      this.sTermLabelOrig = lookupTermLabel(this.sTerm);
      this.sTermLabel = sTermLabelOrig.replace(' ', '_');
      // Minute precision: two setTerm calls within the same minute for the same term produce the
      // same file name.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm");
      String sDataFileTime = sdf.format(new Date());
      // create a postal fileName for this NewStudentNetid run
      this.sPostalFileName = "students-" + sTermLabel  + "-" + sDataFileTime + ".txt";
      // if we have written to the previously named file, and the new name is different,
      // throw an Exception.
      if (fData != null) if (fData.getLinesWritten() > 0 && !sPostalFileName.equals(fData.getFileName())) {
        throw new Exception("error: changing the postal data filename from [" + fData.getFileName() +
            "] to [" + this.sPostalFileName + "] after [" + fData.getLinesWritten() + "] lines have already been written!");
      }
    
      this.fData = new StudentDataFile();
      this.fData.setFileName(this.sPostalFileName);
    }

  }

  /**
   * Fetches the db store used by the person data of record lookup, so tests
   * can pre- or post-process the db based on previous or expected contents.
   */
  public IdMgtDB getIdmForTesting() {
    // Returns the same uncached handle the job itself uses, so changes made by a test are seen by
    // the job.
    return this.idm;
  }
  

  public StudentProvisioner getProvForTesting() {
    return prov;
  }
  
  
  public Email getEmailForTesting() {
    return eml;
  }
  
  
  public int getLimit() {
    return iLimit;
  }
  
  
  public void setLimit(int newLimit) {
    iLimit = newLimit;
  }
  
  public Set<String> getEmplidsToProcess() {
    // Returns the live set, so callers can change what processEmplidsInQueue will iterate.
    return emplidsToProcess;
  }
  
  public void clearEmplidsToProcess() {
    emplidsToProcess.clear();
  }
  
  public void setEmplidsToProcess(Collection<String> newSet) {
    // Copies into a new TreeSet, so later changes to the caller's collection do not affect the
    // queue, and duplicates collapse.
    emplidsToProcess = new TreeSet<String>(newSet);
  }
  
  public void addEmplidsToProcess(Collection<String> newSet) {
    // Merges into the current set; emplids already present are not added twice.
    emplidsToProcess.addAll(newSet);
  }
  
  public void setLoadFromFile(String filename) {
    loadFromFile = filename;
  }
  
  public void setLoadFromFileMode(boolean b) {
    loadFromFileMode = b;
  }
  
  
  /*
   * call this to turn off the sending of an email with the
   * encrypted activation codes file attached.
   * 
   * this is invoked whenever the --no-postal flag appears in the runtime
   * options.
   */
  public void setSuppressPostal(boolean b) {
    // Archiving in onPostalDataFile still happens when this is true.
    suppressPostal = b;
    l.info("suppress encrypted postal email: "+suppressPostal);
  }
  
}
