/*
 * Follows up on pending email-based NetID activations for staff-type employees, once per batch
 * run. main loads properties, init builds the data-of-record lookup, Workday, password scrambler,
 * activation-code store, email-activation store, message and email helpers, and process then
 * connects, pings, loads the pending records into the queue, handles each one and reports
 * statistics. Each record is rechecked against current data: it is cancelled if the netid or
 * employee provisionability is gone, completed once the I9 is done and the netid shows activity,
 * and otherwise gets reminders or a password scramble, depending on the deadline flags on the
 * record. Counters shared by all methods feed reportStats and the monitor line that main writes.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.EmailActivationDb;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;
import edu.nornedor.cit.idm.scramble.ScramblePassword;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailNetidActivationFollowUpper extends BatchJob
{
  // Logger
  private static final Log l = LogFactory.getLog(EmailNetidActivationFollowUpper.class);

  /**
   * Set by init to the application code, then stored as the requester in the email history entry
   * made by resendEmployeeNetidActivationCodeByEmail.
   */
  private String netidMakingThisRequest        = null; // netid recorded in email history entries

  private EmailActivationDb emailAcDb = null;
  private ActivationCodeDB ac         = null;
  private PersonDataOfRecordLookup lookup     = null;
  private WorkdayInterface workday    = null;
  private IdMgtDB idm                 = null;
  private ScramblePassword scrambler  = null;
  private Email eml                   = null;   // email
  private Messages msgs               = null;   // email messages
  /**
   * Starts true; init clears it only when the build config equals "prod" ignoring case, so any
   * other config keeps email routed to the test address.
   */
  private boolean testMode            = true;   // when true, all email goes to the test address

  /**
   * loadQueueFromDb appends to this list, so loading twice duplicates records; processAllInQueue
   * then skips the repeats by netid.
   */
  private List<EmailActivationInfo> queue = new ArrayList<EmailActivationInfo>();
  private int errors                = 0;
  private int skipped               = 0;
  private int processed             = 0;
  /**
   * markedCompleted and markedCancelled count only status changes made in this run, not records in
   * the database.
   */
  private int markedCompleted = 0; // activation was successful, so we are done and happy
  private int markedCancelled = 0; // record abandoned (deadline passed, netid gone, or job no longer provisionable)
  private int scrambled             = 0;
  private int numEmailsSent         = 0;
  /**
   * Counts per email type; being a TreeMap, reportStats lists the types in alphabetical order.
   */
  private Map<String,Integer> emailsSent = new TreeMap<String,Integer>();
  /**
   * Set when the object is built, so the elapsed seconds in reportStats include init time.
   */
  private Date startTime            = new Date();

  /**
   * Empty unless idm.hr_onboarding_email is set; toCommaDelimitedRecipientList drops empty
   * entries, so the onboarding address is then just left off.
   */
  private String hrOnboardingEmailAddress = "";

  /**
   * Holds only netids whose processing returned without an exception, so a duplicate queue entry
   * for a netid that failed is still tried.
   */
  private Set<String> alreadyProcessedNetids = new TreeSet<>();

  public final static String NETID_NOT_ACTIVATED_YET_REMINDER_EMAIL = "NETID_NOT_ACTIVATED_YET_REMINDER_EMAIL";
  public final static String I9_NOT_COMPLETED_YET_REMINDER_EMAIL = "I9_NOT_COMPLETED_YET_REMINDER_EMAIL";

  public EmailNetidActivationFollowUpper() {
    super();
  }

  /**
   * Create a queue of staff/student employees to process.
   * @throws Exception
   */
  public void loadQueueFromDb() throws Exception
  {
    // Adds to whatever is already queued rather than replacing it.
    List<EmailActivationInfo> fromDb = emailAcDb.lookupAllPendingEmailActivationRecords();
    queue.addAll(fromDb);
    l.info("Loaded "+fromDb.size()+" pending email activation records from DB. Queue size: "+queue.size());
  }

  public void processEmailActivationRecord(EmailActivationInfo rec) throws Exception
  {
    String netid = null;

    // A non-staff record throws here; processAllInQueue catches it and counts an error, and the
    // record stays pending in the database.
    if (! rec.getAffiliation().isStaffType()) {
      throw new Exception("Email netid activation is currently only implemented for employees. non-staff-type affiliation: "+rec.getAffiliation());
    }

    netid = rec.getNetid();

    PersonInfo pi = null;
    try {
      pi = lookup.lookupPersonInfoByNetid(netid);
    
      // Constructing the decider checks that the person is still provisionable as an employee;
      // it throws otherwise.
      PersonInfo futureJobInfo = null;
      // Future job info is looked up only when the person has a future-effective hire; otherwise
      // null is passed to the decider.
      if (pi.hasFutureEffectiveHire()) {
        futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(pi);
      }
      // The decider object is built only for its constructor check and then discarded;
      // NotProvisionableAsEmployeeException from it lands in the second catch.
      new StaffProvisioningNotificationDecider(pi, futureJobInfo, null, null);
    } catch (NotFoundException nfe) {
      // no active netid found (e.g. removed as a duplicate)
      l.warn(rec + " -- (active) netid not found, probably was de-duped. marking cancelled. -- "+nfe);
      // Cancelling returns at once, so no Workday I9 lookup or email happens for this record.
      emailAcDb.markCancelledByNetid(netid);
      markedCancelled++;
      return;
    } catch (NotProvisionableAsEmployeeException npe) {
      l.warn(rec + " -- employee not provisionable as employee in workday, probably job was rescinded or terminated. marking cancelled. -- "+npe);
      emailAcDb.markCancelledByNetid(netid);
      markedCancelled++;
      return;
    }

    /* Refresh onboarding data and make sure it matches what we are keeping in the 
     * email_activation table, update the email_activation table if necessary. */
    Date freshWorkdayStartDate = pi.getDate("Workday Hire Date");
    if (freshWorkdayStartDate != null) {
      // When the Workday hire date and the cached job start date are further apart than the
      // converter's tolerance, both the database row and rec are updated, so the rest of this run
      // reads the fresh date from rec.
      if (! DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(freshWorkdayStartDate, rec.getJobStartDate())) {
        l.warn(""+pi + rec + " - job start date appears to have changed. Updating database cache; replacing old date ["+rec.getJobStartDate()+"] with new date ["+freshWorkdayStartDate+"]");
        emailAcDb.updateJobStartDateByNetid(netid, freshWorkdayStartDate);
        rec.setJobStartDate(freshWorkdayStartDate);
      }
    } else {
      l.warn(""+pi + rec + " - workday hire date is null? that's weird. Proceeding using original date.");
    }

    boolean i9Completed = true;
    boolean netidActive = true;
    Date lastNetidActivity = null;

    // Any exception from the Workday lookup propagates, and processAllInQueue counts it as an
    // error for this record.
    I9CompletionAndHireInitiatorInfo i9AndHireInitiatorInfo = workday.lookupI9AndHireInitiatorInfoForEmplid(pi.getEmplid());
    i9Completed = i9AndHireInitiatorInfo.isI9Completed();
    String hireInitiatorNetid = i9AndHireInitiatorInfo.getHireInitiatorNetid();

    String hireInitiatorEmailAddress = null;
    String hireInitiatorName = "";
    // A null or empty initiator netid leaves the address null and the name blank; the recipient
    // list builders then simply omit the initiator.
    if (hireInitiatorNetid != null && ! hireInitiatorNetid.isEmpty()) {
      hireInitiatorEmailAddress = hireInitiatorNetid + "@university.example";

      // A failed name lookup is logged and the blank name used, so a bad initiator netid does not
      // stop reminders.
      try {
        ProvisioningRecord hireInitiatorProvMasterRecord = lookup.getProvMaster().lookupProvisioningRecordByNetid(hireInitiatorNetid);
        hireInitiatorName = hireInitiatorProvMasterRecord.getPref_name();
      } catch (Exception ex) {
        l.error(pi + " failed to look up hire initiator name by netid ("+hireInitiatorNetid+"), proceeding with blank name: "+ex, ex);
      }
    }

    lastNetidActivity = lookup.lookupLastUserActivityDateByNetid(netid);
    // Active means the last activity falls strictly after the provisioning date minus 604,800,000
    // ms (7 days, computed in long). Example: provisioned on the 10th, activity on the 4th is
    // after the 3rd, so active; null activity is always inactive.
    netidActive = lastNetidActivity != null &&
            lastNetidActivity.after(new Date(rec.getProvisioningDate().getTime() - (7L/*days*/ * 24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*milliseconds*/))); // last activity no earlier than a week before the provisioning date

    l.debug(pi + " looking up... i9Completed:" + i9Completed + " netidActive:" + netidActive + " lastNetidActivity:" + lastNetidActivity + " " + rec);
    // Both conditions true is the only case marked completed before the deadline check.
    if (i9Completed && netidActive) {
      l.info(""+pi + rec + " - i9 completed, and netid activated. Marking completed.");
      emailAcDb.markCompletedByNetid(netid);
      markedCompleted++;
    }
    else {
      // Either the netid isn't activated yet or the i9 isn't completed yet.
      // 1) If the scramble deadline is up, finish or scramble the password.
      // 2) Otherwise, send the applicable reminders.
      
      boolean timeToScrawlPassword = rec.isTimeToScramblePassword();
      
      // Past the scramble deadline, a completed I9 alone is enough to mark the record completed,
      // even with no netid activity.
      if (timeToScrawlPassword) {
        if (i9Completed) {
          // the netid is not activated yet, but the i9 was completed, so just mark it complete.
          l.info(""+pi + rec + " - i9 completed. netid not activated yet, but the scramble deadline is up. Marking completed.");
          emailAcDb.markCompletedByNetid(netid);
          markedCompleted++;
        } else {
          // Scrambling happens only once at least one disable warning is recorded; otherwise a
          // warning that includes the new hire is sent now and the record stays pending.
          if (rec.getNetidDisableWarningsSent() >= 1) {
            l.info(""+pi + rec + " - i9 not completed. scramble deadline is up. Marking cancelled and scrambling password.");
            // The scramble runs before the cancel mark; if it throws, the record stays pending and
            // is counted as an error, so a later run meets it again.
            scramblePassword(pi);
            emailAcDb.markCancelledByNetid(netid);
            markedCancelled++;
          } else {
            /* hold off on scrambling: only scramble once a warning about it has been sent */
            l.warn(""+pi + rec + " - i9 not completed. scramble deadline is up. BUT, we have not yet sent any I9 warnings. " +
                   "It is very unusual. I hesitate to scramble without warning. We will send a warning today, and then " +
                   "scramble next time the process runs.");
            sendI9NotCompletedYetReminder(pi, rec, hireInitiatorName, hireInitiatorEmailAddress, true);
          }
        }
      } else {
        // not at the deadline yet; send reminder emails if they are due:
        l.info(""+pi + rec + " - still pending (i9Completed?"+i9Completed+"; netidActive?"+netidActive+")");

        // The new hire gets a fresh activation code first, then the initiator and onboarding
        // addresses get the not-activated reminder.
        if (rec.isTimeToSendEmployeeNetidActivatedReminder() && ! netidActive) {
          resendEmployeeNetidActivationCodeByEmail(pi); 
          sendEmployeeNetidNotActivatedYetReminder(pi, rec, hireInitiatorEmailAddress);
        }
        if (rec.isTimeToSendI9Reminder() && ! i9Completed) {
          boolean includeNewHireOnCommunication = true;
          // The first I9 reminder goes only to the initiator and onboarding; the new hire is added
          // once the record shows at least one disable warning sent.
          if (rec.getNetidDisableWarningsSent() < 1) {
            // no disable warning has been sent yet, so leave the new hire off the first one:
            includeNewHireOnCommunication = false;
          }
          sendI9NotCompletedYetReminder(pi, rec, hireInitiatorName, hireInitiatorEmailAddress, includeNewHireOnCommunication);
        }
      }
    }
  }

  /**
   * Sends the not-activated reminder to the hire initiator and HR onboarding; the new hire is
   * never on this list.
   */
  public void sendEmployeeNetidNotActivatedYetReminder(PersonInfo pi, EmailActivationInfo rec, String hireInitiatorEmailAddress) throws Exception {
    String whichEmail = NETID_NOT_ACTIVATED_YET_REMINDER_EMAIL;

    // recipient list for email:
    String toAddr = toCommaDelimitedRecipientList(hireInitiatorEmailAddress, hrOnboardingEmailAddress, null);
    // With both the initiator and onboarding addresses blank nothing is sent and the attempt
    // counter is left unchanged.
    if (toAddr == null || toAddr.isEmpty()) {
      l.warn(""+pi + rec + " -- not sending " + whichEmail + " because the recipient list is all blank (no hire initiator(s)?).");
    } else {
      // increment counter:
      emailAcDb.incrementNetidNotActivatedYetRemindersAttemptedByNetid(pi.getNetid());

      String emailBody = msgs.getHtmlEmailEmployeeDidntActivateNetidYetReminder(pi, rec.getProvisioningDate());
      String subj = "New Hire Hasn't Activated Their NetID";
      eml.sendEmailHtml(toAddr, subj, emailBody, "noreply-netid@university.example");
      l.info(pi + "Email sent: " + whichEmail + " to " + toAddr);

      countEmailSent(whichEmail);
    }
  }

  /**
   * Unlike the other reminder, this one raises its attempt counter first and sends without
   * checking whether the recipient list is empty.
   */
  public void sendI9NotCompletedYetReminder(PersonInfo pi, EmailActivationInfo rec, String hireInitiatorName, String hireInitiatorEmailAddress, boolean includeNewHireOnEmail) throws Exception {
    String whichEmail = I9_NOT_COMPLETED_YET_REMINDER_EMAIL;

    // increment counter:
    emailAcDb.incrementNetidDisableWarningsAttemptedByNetid(pi.getNetid());
    // recipient list for email:
    String toAddr = null;
    if (includeNewHireOnEmail) {
      // Adds the new hire's HR activation email address as the third recipient.
      toAddr = toCommaDelimitedRecipientList(hireInitiatorEmailAddress, hrOnboardingEmailAddress, pi.getHrNetidAcEmail().getAddress());
    } else {
      toAddr = toCommaDelimitedRecipientList(hireInitiatorEmailAddress, hrOnboardingEmailAddress, null);
    }

    // The body names the date from the record on which the password will be scrambled if the I9
    // stays incomplete.
    String emailBody = msgs.getHtmlEmailEmployeeI9NotCompletedYetReminder(pi, hireInitiatorName, rec.getDateOnWhichWillScrableIfI9NotDone());
    String subj = "NetID will be Disabled";
    eml.sendEmailHtml(toAddr, subj, emailBody, "noreply-netid@university.example");
    l.info(pi + "Email sent: " + whichEmail + " to " + toAddr);

    countEmailSent(whichEmail);
  }

  /**
   * Joins the non-null, non-empty addresses in argument order with commas and no spaces. Example:
   * (null, "b", "") gives "b"; ("a", "b", "c") gives "a,b,c"; all blank gives an empty string,
   * never null.
   */
  public static String toCommaDelimitedRecipientList(String hireInits, String onboarding, String newHire) {
    String answer = "";
    for (String addr : Arrays.asList(hireInits, onboarding, newHire)) {
      if (addr != null && ! addr.isEmpty()) {
        if (! answer.isEmpty()) {
          answer += ",";
        }
        answer += addr;
      }
    }
    return answer;
  }

  /**
   * The decider is rebuilt here, so an employee who became unprovisionable makes this throw before
   * any code is created.
   */
  public void resendEmployeeNetidActivationCodeByEmail(PersonInfo pi) throws Exception {
    // send the employee a new activation code by email
    PersonInfo futureJobInfo = null;
    if (pi.hasFutureEffectiveHire()) {
      futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(pi);
    }
    StaffProvisioningNotificationDecider decider = new StaffProvisioningNotificationDecider(pi, futureJobInfo, null, null);

            StaffProvisioningNotificationDecider.WhichEmail whichEmail = decider.getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail();

              String netidAcEmail = pi.getHrNetidAcEmail().getAddress();
              // A new activation code entry is created before the body is built, so it exists even
              // when the body later turns out null.
              ActivationCodeInfo emailAci = ac.createEntry(pi.getNetid(), 120);
              String emailBody = msgs.getHtmlEmailNetidEmailAcForEmployeeOfType(whichEmail, pi, emailAci);
              // Only a non-null body leads to sending, the "EA" history entry and the count keyed
              // by the WhichEmail name.
              if (emailBody != null) {
                eml.sendEmailHtml(netidAcEmail, "Important Information About Your University NetID",
                        emailBody, "noreply-netid@university.example");
                l.info(pi + "Email sent: EA (" + whichEmail + ") to " + netidAcEmail);
                idm.createEmployeeEmailHistoryEntry(pi.getNetid(), netidAcEmail,  "EA", netidMakingThisRequest);
                countEmailSent(whichEmail.toString());
              } else {
                l.error(pi + "email activation enabled, but null emailBody?");
              }
  }

  /**
   * Scrambles the password and then expires every activation code for the netid, so old emailed
   * codes no longer work.
   */
  public void scramblePassword(PersonInfo pi) throws Exception {
    // scramble the password and expire all activation codes:
    String dirType = (pi.getDirectoryType()==null) ? "" : pi.getDirectoryType().getType();
    scrambler.scramble(pi.getNetid(), pi.getEmplid(), dirType, getApplicationCode());
    ac.expireAllAcsForNetId(pi.getNetid());
    scrambled++;
  }

  /**
   * Process all objects in the queue.
   */
  public void processAllInQueue()
  {
    // Each record is handled in its own try block, so one failure is counted and the loop moves on
    // to the next record.
    for (EmailActivationInfo thisEntry : queue)
    {
      // A netid seen earlier in this run is skipped and counted under skipped, not processed.
      if (alreadyProcessedNetids.contains(thisEntry.getNetid())) {
        l.warn("skipping record because the netid "+thisEntry.getNetid()+" was already processed this run. Is the user in the queue twice? "+thisEntry);
        skipped++;
        continue;
      }

      try
      {
        processEmailActivationRecord(thisEntry);
        // The netid is recorded only after success, and processed counts only records that
        // returned normally.
        alreadyProcessedNetids.add(thisEntry.getNetid());
        processed++;
      }
      catch (Exception ex)
      {
        l.error("Error while attempting to process "+thisEntry+" -- "+ex, ex);
        errors++;
      }
    }
  }

  /**
   * Write out run statistics.
   */
  public void reportStats()
  {
    l.info("started at: "   +startTime);
    // Integer division drops fractions, so a run of 59.9 seconds reports 59.
    l.info("elapsed seconds: "+((new Date().getTime()-startTime.getTime())/1000));
    l.info("queue size: "        + queue.size());

    l.info("records processed: " + processed);
    l.info("records marked completed: " + markedCompleted);
    l.info("records marked cancelled: " + markedCancelled);
    l.info("passwords scrambled: " + scrambled);
    l.info("errors: " + errors);
    l.info("records skipped: " + skipped);
    l.info("emails sent: " + numEmailsSent);
    for (Map.Entry<String,Integer> emailEntry : emailsSent.entrySet()) {
      l.info("    "+emailEntry.getKey()+": "+emailEntry.getValue());
    }
  }

  /**
   * Raises the overall total and the per-type count; a type's first use stores 1.
   */
  private void countEmailSent(String emailType) {
    numEmailsSent++;
    Integer soFar = emailsSent.get(emailType);
    emailsSent.put(emailType, (soFar == null ? 1 : soFar+1));
  }

  /**
   * primary function - all work done here.
   */
  @Override
  public boolean process()
  {
    // ok turns true only when connecting, pinging, loading, processing and reporting all finish
    // without throwing.
    boolean ok = false;

    try {
      persistentConnect();
      // ping throws if any store is unreachable, which stops the run before the queue is loaded.
      ping();
      loadQueueFromDb();
      processAllInQueue();
      reportStats();
      ok = true;
    } catch (Exception ex) {
      l.error("unhandled exception: " + ex, ex);
      errors++;
    } finally {
      // Connections are released whether or not the steps above succeeded.
      persistentClose();
    }

    return ok;
  }

  /**
   * Initialization
   */
  @Override
  public boolean init()
  {
    boolean ok = true;

    try
    {
      // A false result from the parent init is turned into an exception, so the catch below logs
      // it and returns false.
      if (!super.init()) throw new Exception("super.init(): returned false");

      Config c = new Config(myProperties);
      Properties p = c.getProperties();

      String sBuildConfig = c.getBuildConfig();
      l.info("Build Config: " + sBuildConfig);
      if (sBuildConfig.equalsIgnoreCase("prod"))
      {
        //live mode when production
        testMode = false;
      }
      l.info("Test mode: " + testMode);

      lookup = new PersonDataOfRecordLookup(c);
      workday = lookup.getWorkday();

      // The IdMgtDB comes from the lookup and must report valid; its application code is used for
      // scrambling and for email history entries.
      idm = lookup.getIdm();
      if (!idm.isValid()) throw new Exception("IdMgtDB reports invalid!");
      setApplicationCode(idm.getApplicationCode());

      scrambler = new ScramblePassword(p);

      ac = new ActivationCodeDB();
      ac.setProperties(p);

      // email activation record store:
      emailAcDb = new EmailActivationDb();
      // The email-activation store uses the same IdMgtDB instance as the lookup.
      emailAcDb.setIdmDb(idm);

      // email:
      msgs = new Messages();
      msgs.setNetidAcBaseUrl(c.getNetidAcBaseUrl());
      msgs.setNetidManUrl(c.getNetidManUrl());

      String sSmtpHost = c.getSmtpHost();
      l.info("Smtp host: " + sSmtpHost);
      eml = new Email(sSmtpHost, false);

      // In test mode the Email helper sends every message to the admin address read from the
      // config.
      eml.setSendAllEmailToTestEmailAddress(testMode); 
      l.info("Email test mode: " + eml.isSendAllEmailToTestEmailAddress());

      if (testMode) {
        String sTestEmailAddress = c.getAdminEmail();
        eml.setTestEmailAdress(sTestEmailAddress);
        l.info("Test email address: " + eml.getTestEmailAdress());
      }
     
      /* used in the email history entries, our netid: */
      netidMakingThisRequest = getApplicationCode();

      // Without this key the onboarding address stays empty and is left off every recipient list.
      if (p.containsKey("idm.hr_onboarding_email")) {
        hrOnboardingEmailAddress = p.getProperty("idm.hr_onboarding_email");
      } else {
        l.info("missing key [idm.hr_onboarding_email], defaulting to ["+hrOnboardingEmailAddress+"] ... ");
      }

    }
    catch (Exception e)
    {
      l.error("Exception during initialization: " + e, e);
      ok = false;
    }

    return ok;
  }

  /**
   * ping() - return ms latency, throw if any services not available
   *
   * @return
   */
  public int ping() throws Exception
  {
    // Adds up the latencies reported by three stores; an exception from any of them propagates to
    // process.
    int ms = ac.ping();
    ms += lookup.ping();
    ms += scrambler.ping();

    l.info("All data stores responding");
    return ms;
  }

  /**
   * Open connections
   */
  public void persistentConnect() throws Exception
  {
    // Opens lookup, scrambler and activation-code connections; persistentClose releases the same
    // three in the same order.
    lookup.persistentConnect();
    scrambler.persistentConnect();
    ac.persistentConnect();
  }

  /**
   * Release connections
   */
  public void persistentClose()
  {
    lookup.persistentClose();
    scrambler.persistentClose();
    ac.persistentClose();
  }

  public List<EmailActivationInfo> getQueue() { return queue; }
  public int getErrors() { return errors; }
  public int getSkipped() { return skipped; }
  public int getProcessed() { return processed; }
  public int getMarkedCompleted() { return markedCompleted; }
  public int getMarkedCancelled() { return markedCancelled; }
  public int getScrambled() { return scrambled; }
  public int getNumEmailsSent() { return numEmailsSent; }
  /**
   * Returns the live map, so a caller's changes alter what reportStats prints.
   */
  public Map<String,Integer> getEmailsSent() { return emailsSent; }
  public Date getStartTime() { return startTime; }
  public PersonDataOfRecordLookup getLookup() { return lookup; }
  public ScramblePassword getScrambler() { return scrambler; }

  public static void main(String args[])
  {
    String usage = "";
    try
    {
      // construct me
      EmailNetidActivationFollowUpper me = new EmailNetidActivationFollowUpper();

      // build simple config; load passed properties file
      String propertyFileName = "/EmailNetidActivationFollowUpper.properties";
      // Exactly one argument replaces the default properties path; any other number of arguments
      // keeps the default.
      if (args.length==1) propertyFileName = args[0];
      Config c = new Config(propertyFileName);
      me.setProperties(c.getProperties());

      // initialize, process, and write monitor file
      if (!me.init()) throw new Exception("init() returned false");
      // The monitor file is written only when both init and process return true.
      if (!me.process()) throw new Exception("process() returned false!");
      me.writeMonitorFile(me.getClass().getSimpleName() + " completed at " + new Date() + 
        "; processed: " + me.getProcessed() + 
        "; marked-completed: " + me.getMarkedCompleted() + 
        "; marked-cancelled: " + me.getMarkedCancelled() +
        "; scrambled: " + me.getScrambled() + 
        "; skipped: " + me.getSkipped() + 
        "; errors: " + me.getErrors());
    }
    catch (Exception e)
    {
      l.error("Unhandled exception: " + e, e);
      l.error(usage);
      // Any failure, including a false from init or process, ends the JVM with exit status -2.
      System.exit(-2);
    }
  }
}
