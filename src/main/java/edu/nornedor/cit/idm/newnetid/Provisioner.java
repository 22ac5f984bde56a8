/*
 * Provisions staff netids and tells new staff how to activate them. The notifying path runs from
 * provisionStaffFromDataOfRecordWithPossibleNotification, which looks up current and future data,
 * into provisionStaffWithPossibleNotification. There a StaffProvisioningNotificationDecider picks
 * the role, whether an activation code is needed and the notification channel, and a
 * netidadm_history entry is written last. The provisioning itself is provisionSkeletalNetid: it
 * resolves or creates the alias entry, then calls addRole on each connected system, and backs out
 * the flagged systems in roughly reverse order when any step throws. The PersonInfo passed in is
 * shared and changed along the way: it gains the role and carries the resolved netid under the
 * Netid key. The Properties constructor, which the file and Config constructors delegate to, ends
 * in init, which builds the datastore, email and message objects the methods rely on.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.Lookupable;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.AliasDbInterface;
import edu.nornedor.cit.idm.datastore.EmailActivationDb;
import edu.nornedor.cit.idm.datastore.MitKdcInterface;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.TextMessageDB;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.MockProvisionable;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.ProvPositionsUpdateFailedException;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Provisions staff netids across the IdM datastores and connected systems, and notifies new users
 * about how to activate their netid.
 */
public class Provisioner extends IdmDatastoreSyncer {

    /**
     * Provisionable systems that provisionSkeletalNetid calls addRole on in turn, and
     * backOutAddRole on when a later step fails. init takes ps and workday from the data-of-record
     * lookup and builds ga itself, while the harness constructor and the setters can swap in any
     * Provisionable.
     */
    protected Provisionable ps = null;
    protected Provisionable workday = null;
    protected Provisionable ga = null;
    /**
     * Also gets addRole and, on failure, backOutAddRole in provisionSkeletalNetid; init takes it
     * from the data-of-record lookup and the harness constructor installs MitKdcMock.
     */
    protected MitKdcInterface mit = null;

    /**
     * Alias store consulted by aliasLookupNetidOrCreateIfNew to find or create the netid; a failed
     * provision deletes the entry only when this run created it.
     */
    protected AliasDbInterface al = null;
    /**
     * Activation code store used in two ways during notification: with the primary affiliation
     * when the decider needs a code, and through an overload taking a number for email activation.
     */
    protected ActivationCodeDB ac = null;
    /**
     * Gets one row per SMS notification, keyed by a random UUID string.
     */
    protected TextMessageDB tm = null;
    protected OrgDB orgDB = null;
    /**
     * Only init builds this, around the shared idm database object; it is used only by the
     * EMAIL_AC notification branch.
     */
    protected EmailActivationDb emailAcDb = null;
    /**
     * Data-of-record source for provisionStaffFromDataOfRecordWithPossibleNotification, opened and
     * closed with the other persistent connections; init sets it to a PersonDataOfRecordLookup.
     */
    protected Lookupable lookup = null;
    protected Email email;
    protected Messages messageTexts;
    /**
     * Set from build.config in init and forced on by mock servers; when true, ga provisioning is
     * skipped and the email sender redirects every message to the test address.
     */
    protected boolean testMode = false;
    /**
     * Redirect target in test mode; init fills it from the admin email only when it starts in test
     * mode, and setTestMode reuses whatever it holds.
     */
    protected String sendTestMailTo = "";
    /**
     * Read from config in init; within this class its only effect is forcing testMode on.
     */
    protected boolean useMockServers = false;
    /**
     * When true, which is the default, any exception from the workday addRole aborts provisioning
     * and triggers backout; when false, the error is logged and recorded on the result through
     * setFailedToWriteWorkdayNetid.
     */
    protected boolean workdayErrorFatal = true;
    /**
     * Fallback recipient passed to the workday HR-address lookup when an employee cannot be
     * contacted; the idm.hr_mailto_on_uncontactable_employee property replaces it when present.
     */
    protected String hrEmailForCaseWhereWeFailedToContactAnEmployee = "identity-office@mail.example"; //default, can be overridden via config
    /**
     * Recipient of the new-hire summary; the empty default turns the summary off (see sendHrCc).
     */
    protected String hrEmailToCcNewEmployeeCommunications = ""; //default, can be overridden via config

    public void setWorkdayErrorFatal(boolean fatal) {
        workdayErrorFatal = fatal;
    }

    public boolean isWorkdayErrorFatal() {
        return workdayErrorFatal;
    }
    
    /**
     * True only for a non-empty cc address, so a key that is present but has no value still
     * disables the summary.
     */
    protected boolean sendHrCc() {
        return !(hrEmailToCcNewEmployeeCommunications.isEmpty());
    }

    public Provisioner() {
        // this constructor calls super() - the superclass constructor
    }

    public Provisioner(String sPropertiesFile) throws Exception {
        this(new Config(sPropertiesFile));
    }

    public Provisioner(Config c) throws Exception {
        this(c.getProperties());
    }

    /**
     * Reads the two HR addresses and the workday error policy from the properties, then calls
     * init, which builds every datastore and system object this class uses.
     */
    public Provisioner(Properties p) throws Exception {
        super(p);
        
        if(p.containsKey("idm.hr_mailto_on_uncontactable_employee")) {
            hrEmailForCaseWhereWeFailedToContactAnEmployee = p.getProperty("idm.hr_mailto_on_uncontactable_employee");
        } else {
            l.info("missing key [idm.hr_mailto_on_uncontactable_employee], defaulting to ["+ hrEmailForCaseWhereWeFailedToContactAnEmployee +"] ... ");
        }
        // A missing cc key is not logged here; the check below logs once for both the missing and
        // the empty case.
        if(p.containsKey("idm.hr_mailto_cc_new_hire_emails")) {
            hrEmailToCcNewEmployeeCommunications = p.getProperty("idm.hr_mailto_cc_new_hire_emails");
        }
        if(!sendHrCc()) {
            l.info("empty/missing key [idm.hr_mailto_cc_new_hire_emails], not sending hr cc emails ... ");
        }
        
        // The property means the opposite of workdayErrorFatal, hence the negation: ignore=true
        // gives fatal=false, ignore=false gives fatal=true, and without the key the field keeps
        // its default of true.
        if(p.containsKey("idm.prov.ignore_workday_errors_during_netid_prov")) {
          // A second Config wraps the same properties, used here for its boolean parsing with a
          // default.
          Config c = new Config(p);
          setWorkdayErrorFatal(!c.getOptionalBooleanPropertyWithDefault("idm.prov.ignore_workday_errors_during_netid_prov", false));
        }
        
        init();
    }
    
    /* used by the mock test harness; always runs in test mode with mock workday, peoplesoft, google apps and mit kdc */
    public Provisioner(Properties p, boolean mockFimTestHarnessMode) throws Exception {

        // The flag serves only to select this overload; passing false throws at once, before any
        // setup.
        if (!mockFimTestHarnessMode) {
            throw new Exception("expected mockFimTestHarnessMode to be true!");
        }

        // The config is assigned directly and the superclass init is called directly, so this
        // class's own init, which builds the lookup, the email sender and the message texts, is
        // not called here.
        config = new Config(p);
        super.init();
        testMode = true;

        setWorkday(new MockProvisionable("MockWorkday"));
        setPeopleSoft(new MockProvisionable("MockPeopleSoft"));
        setGoogleApps(new MockProvisionable("MockGoogleApps"));

        // The mock KDC and real alias, org, activation code and text message stores, each loading
        // its properties from the idm connection rather than from its own configuration.
        mit = new MitKdcMock();
        al = new AliasDB();
        ((AliasDB) al).loadPropertiesFromOtherIdmDbConnection(idm);

        orgDB = new OrgDB();
        orgDB.loadPropertiesFromOtherIdmDbConnection(idm);

        ac = new ActivationCodeDB();
        ac.loadPropertiesFromOtherIdmDbConnection(idm);
        // The encryption password still comes from config, as it does in init.
        ac.setEncryptionPwd(config.getEncryptionPwd());

        tm = new TextMessageDB();
        tm.loadPropertiesFromOtherIdmDbConnection(idm);
    }
    
    /*
     * Additively syncs the person into the IdM datastores, and provisions a cmail account if the person is
     * entitled/opted in to cmail but does not have one yet (skipped in test mode).
     * 
     * @throws NotProvisionableException
     * @throws Exception
     */
    public void additiveSync(PersonInfo pi, String netidMakingThisRequest) throws NotProvisionableException, Exception {

        // The cmail step runs only after the datastore sync returns; an exception from the sync
        // skips it.
        additiveSyncIdmDataStores(pi, netidMakingThisRequest);
        // All three conditions are required: the entitlements include cmail; the opt-in list or
        // the mail delivery options include cmail; and idm has no cmail external account recorded
        // for the netid. Example: entitled, not opted in, delivery options containing cmail and no
        // account recorded leads to provisioning.
        if(pi.getCornellEntitlements().contains("cmail") &&
           (pi.getCornellEntitlementsOptin().contains("cmail") || pi.getMailDeliveryOptions().contains("cmail")) &&
           !idm.doesNetidHaveExternalAccount(pi.getNetid(), "cmail")) {
            l.info(pi+" - entitled/optin to cmail but does not have a cmail account. Provisioning it...");
            // In test mode neither the account nor the mark is created, so each test-mode sync of
            // such a person logs this warning again.
            if(isTestMode()) {
                l.warn(pi+" - skipping cmail prov in test system!"); 
            }
            else {
                // The role passed is the person's directory type rather than a new affiliation.
                // The external account mark below is written even when addRole returns false, so
                // the third condition above then fails and this branch does not run again for this
                // netid.
                if(!ga.addRole(pi, pi.getDirectoryType(), netidMakingThisRequest)) {
                    l.warn(pi+" - cmail creation didn't happen...that's weird");
                }
                idm.markNetidAsHavingExternalAccount(pi.getNetid(), "cmail");
            }
        }
    }

    /**
     * Looks up the person's current (and possibly future) data of record and provisions/notifies as a staff member.
     * @param emplid
     * @return
     * @throws NotFoundException
     * @throws NotProvisionableAsEmployeeException
     * @throws NotProvisionableException
     * @throws Exception
     */
    public NetidProvResult provisionStaffFromDataOfRecordWithPossibleNotification(String emplid, String netidMakingThisRequest) 
            throws NotFoundException, NotProvisionableAsEmployeeException, NotProvisionableException, Exception {
        // The current data of record is always fetched; a future job is looked up only when the
        // current record shows a future-effective hire, otherwise futureJobInfo stays null.
        PersonInfo currentInfo = lookup.lookupPersonInfoByEmplid(emplid);
        PersonInfo futureJobInfo = null;
        if(currentInfo.hasFutureEffectiveHire()) {
            futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(currentInfo);
        }
        // Last user activity by netid and the most recent netidadm history date by emplid go to
        // the decider, which uses them in its choices.
        Date lastUserActivityDate = lookup.lookupLastUserActivityDateByNetid(currentInfo.getNetid());
        Date mostRecentNetidAdm = idm.lookupMostRecentNetidAdmHistoryByEmplid(emplid);
        return provisionStaffWithPossibleNotification(currentInfo, futureJobInfo, lastUserActivityDate, mostRecentNetidAdm, netidMakingThisRequest);
    }
    
    /**
     * Provisions the staff netid, creates an activation code if needed, notifies the user as decided by the
     * StaffProvisioningNotificationDecider, and writes a netidadm_history entry.
     * @param pi
     * @return
     * @throws NotProvisionableException
     * @throws Exception
     */
    public NetidProvResult provisionStaffWithPossibleNotification(PersonInfo pi, PersonInfo futureJobInfo, Date lastUserActivityDate, Date lastNetidAdmHistoryCreateOrActivateDate, String netidMakingThisRequest) 
            throws NotProvisionableException, Exception {
      
        // The decider, built from the person, the optional future job and the two dates, answers
        // each later choice: the role to add, whether a code is needed, the notification method,
        // the email and letter variants, and which contact channels are enabled.
        StaffProvisioningNotificationDecider decider =    
                new StaffProvisioningNotificationDecider(pi, futureJobInfo, lastUserActivityDate, lastNetidAdmHistoryCreateOrActivateDate);
        l.info(decider);
      
        Affiliation roleToAdd = decider.getAffiliationToAdd();
        
        // now go ahead and do the provisioning
        NetidProvResult result = provisionStaffNoNotify(pi, roleToAdd, netidMakingThisRequest, false);
        // The private overload was called with history writing off, so the single netidadm_history
        // entry is written at the end, after the notification fields have been set on the result.
        String netid = result.getNetid();
        pi.put("Netid", netid);
        
        // create the activation code if necessary
        ActivationCodeInfo aci = null;
        // The code is created with the person's primary affiliation. A failure to copy it to the
        // directory is logged and swallowed, so it never fails the provision.
        if(decider.needsActivationCode()) {
            aci = ac.createEntry(netid, pi.getPrimaryAffiliation());
            l.info(pi + "New activation code created");
            result.setNewActivationCode(true);
            
            // also copy the activation code to the directory for use by HR-Online
            try { ds.writeActivationCodeNetId(netid, aci.getActivationCode()); } catch ( Exception e ) { l.error(pi + "while copying new activation code to SunOne for use by HR-Online: " + e); }
        }
        
        l.debug(decider);
        
        // what kind of notification should we send the user?
        StaffProvisioningNotificationDecider.Method activationMethod = decider.getActivationMethod();
        StaffProvisioningNotificationDecider.WhichEmail whichEmail = decider.getWhichEmailText(); 

        // now do the notification
        String emailBody = null;
        String netidAcEmail = null;
        // Stays null unless the decider says email is enabled; each email branch below passes it
        // as the recipient.
        if(decider.isEmailEnabled()) {
            netidAcEmail = pi.getHrNetidAcEmail().getAddress();
        }
        // A null method means no usable channel. The two cases differ by whether a code was made:
        // with a code, HR is asked to deliver it; without one, HR is only told the note was not
        // sent. Both mark the result as failed to notify.
        if(activationMethod == null) {
            if(decider.needsActivationCode()) {
                result.setFailedToNotifyAboutAc(true);
                l.warn(pi + "We provisioned the new account and made him a "+
                        "new activation code, but the user is neither text enabled nor postal enabled, "+
                        "so we couldn't send him the AC information.");
                this.onFailedToContactEmployee(pi); 
            }
            else {
                result.setFailedToNotifyAboutAc(true);
                l.warn(pi + "We provisioned the new account and wanted to send an email-only notification, "+
                        "but the user is not email-enabled, so we couldn't send him the note. He didn't need "+
                        "a netid activation code, so at least from an IdM perspective this is not too bad.");  
                this.onFailedToContactEmployeeButNoAc(pi);
            }
        }
        else {
            // Each branch records what it did on the result (email, SMS, postal or
            // email-activation flags) and, for each email sent, writes an employee email history
            // entry tagged EO, TM, PO or EA.
            switch(activationMethod) {
                // Nothing is sent and no notification flag is set on the result.
                case UNNECESSARY:
                    l.info(pi + "No notification.");
                    break;
                case EMAIL_ONLY:

                    // Only the two email-only variants produce a body; any other value logs an
                    // error and leaves emailBody null, which the check below turns into a second
                    // error instead of a send.
                    switch(whichEmail) {
                        case EMAIL_ONLY_FORMER_RETIREE:
                            emailBody = messageTexts.getHtmlEmailOnlyFormerRetireeEmployee(netid);
                            break;
                        case EMAIL_ONLY_ACTIVE_RECENTLY:
                            emailBody = messageTexts.getHtmlEmailOnlyRecentlyActiveEmployee(netid);
                            break;
                        default:
                            l.error(pi + "unrecognized email type during email-only email: "+ whichEmail);
                            break;
                    }
                    
                    if(emailBody != null) {
                        email.sendEmailHtml(netidAcEmail,
                                "Important Information About Your Cornell NetID", emailBody, "auto-sender@mail.example");
                        result.setEmailSent(true);
                        l.info(pi + "Email sent: EO ("+ whichEmail +") to " + netidAcEmail);
                        idm.createEmployeeEmailHistoryEntry(netid, netidAcEmail, "EO", netidMakingThisRequest);
                    }
                    else {
                        l.error(pi + "email only, but null emailBody?");   
                    }

                    break;
                case SMS:
                    
                    // The random UUID string is both the key of the new text message row and an
                    // argument to the email text builder. The row and the provForTm flag are
                    // recorded even when no email follows.
                    UUID txtMsgUuid = UUID.randomUUID();
                    String sUuid = txtMsgUuid.toString();
                    tm.createEntry(netid, sUuid, "TEXT");
                    l.info(pi + " New entry in text message DB: " + sUuid);
                    result.setProvForTm(true);
                    
                    // UNNECESSARY leaves the body null, so no email is sent and the null-body
                    // error below is logged.
                    switch(whichEmail) {
                        case UNNECESSARY:
                            emailBody = null;
                            break;
                        case SMS_REGULAR:
                            emailBody = messageTexts.getHtmlEmailTextMessageEmployee(netid, sUuid);
                            break;
                        case SMS_CCE:
                            emailBody = messageTexts.getHtmlEmailTextMessageCceEmployee(netid, sUuid);
                            break;
                        default:
                            l.error(pi + "unrecognized email type during sms email: "+ whichEmail);
                            break;
                    }
                    if(emailBody != null) {
                        email.sendEmailHtml(netidAcEmail, "Important Information About Your Cornell NetID", emailBody, "auto-sender@mail.example");
                        result.setEmailSent(true);
                        l.info(pi + "Email sent: TM ("+ whichEmail +") to " + netidAcEmail);
                        idm.createEmployeeEmailHistoryEntry(netid, netidAcEmail, "TM", netidMakingThisRequest);
                    }
                    else {
                        l.error(pi + "text message enabled, but null emailBody?");   
                    }
                    break;
                case POSTAL:
                    
                    // The queue entry names the letter as employee- followed by the string form of
                    // the decider's postal variant, and always uses the code BA.
                    StaffProvisioningNotificationDecider.WhichPostal whichLetter = decider.getWhichPostalText();
                    String whichLetterString = "employee-"+ whichLetter;
                    idm.createEmployeePostalQEntry(netid, whichLetterString, "BA", netidMakingThisRequest);
                    l.info(pi + "Postal Queue entry created: "+ whichLetterString);
                    result.setPostalSent(true);
                    
                    // For postal, a null body is expected when no companion email is needed, so
                    // that case is only logged at debug level below.
                    switch(whichEmail) {
                        case UNNECESSARY:
                            emailBody = null;
                            break;
                        case POSTAL_REGULAR:
                            emailBody = messageTexts.getHtmlEmailPostalLetterEmployee();
                            break;
                        case POSTAL_CCE:
                            emailBody = messageTexts.getHtmlEmailPostalLetterCceEmployee();
                            break;
                        default:
                            l.error(pi + "unrecognized email type during postal email: "+ whichEmail);
                            break;
                    }
                    if(emailBody != null) {
                        email.sendEmailHtml(netidAcEmail, "Important Information About Your Cornell NetID", emailBody, "auto-sender@mail.example");
                        result.setEmailSent(true);
                        idm.createEmployeeEmailHistoryEntry(netid, netidAcEmail, "PO", netidMakingThisRequest);
                        l.info(pi + "Email sent: PO ("+ whichEmail +") to " + netidAcEmail);
                    }
                    else {
                        l.debug(pi + "postal enabled with no email body? probably fine.");   
                    }
                    break;
                case EMAIL_AC:
                    
                    // Writes an email activation record with the role and the hire date field of
                    // pi, then creates a further activation code through the overload taking a
                    // number. The body builder gets that code info, which is separate from any
                    // code made above.
                    emailAcDb.createEmailActivationRecord(netid, roleToAdd, pi.getDate("Workday Hire Date"));
                    result.setProvForEmailActivation(true);
                    
                    ActivationCodeInfo emailAci = ac.createEntry(netid, 120);
                    
                    emailBody = messageTexts.getHtmlEmailNetidEmailAcForEmployeeOfType(whichEmail, pi, emailAci);
                    if(emailBody != null) {
                        email.sendEmailHtml(netidAcEmail, "Important Information About Your Cornell NetID", emailBody, "auto-sender@mail.example");
                        result.setEmailSent(true);
                        l.info(pi + "Email sent: EA ("+ whichEmail +") to " + netidAcEmail);
                        idm.createEmployeeEmailHistoryEntry(netid, netidAcEmail, "EA", netidMakingThisRequest);                       
                    }
                    else {
                        l.error(pi + "email activation enabled, but null emailBody?");   
                    }
                    break;
                default:
                    // An unknown method is only logged; the result flags stay as they are and
                    // history is still written.
                    l.error(pi + "unrecognized staff notification method in switch: "+ activationMethod);
                    break;
            }
        }
        
        // The HR summary goes out only when a cc address is configured and an activation code was
        // needed; isNewNetid is true exactly when the action code is C. Temps are filtered out
        // inside the called method.
        if(sendHrCc() && decider.needsActivationCode()) {
            sendHrNotificationAboutNewHireNetid(pi, roleToAdd, decider.needsActivationCode(), "C".equals(result.getActionCode()),
                    result.isProvForTm(), result.isProvForEmailActivation(), result.isEmailSent(), result.isPostalSent());
        }
        
        // ================ update the result with the right stuff
        result.setLastLogin(lastUserActivityDate);
        // Contact details are copied to the result only for the channels the decider enabled; the
        // email address is null when email is not enabled.
        result.setEmailAddress(netidAcEmail);
        if(decider.isPostalEnabled()) {
            result.setAddress(pi.getHrNetidAcPostal());
        }
        if(decider.isSmsEnabled()) {
            result.setAdtx(pi.getHrNetidAcTxtPhone().getFullNumber());
        }

        // record the future hire date if the job info is future-dated
        if(decider.isJobInfoFutureDated()) {
            // Set only for future-dated job info, so current hires have no future hire date in
            // their history entry.
            result.setFutureHireDate(decider.getFutureHireDate());
        }

        // write netidAdm history
        writeNetidAdmHistoryEntry(result, netidMakingThisRequest);
        // The entry written just above records the finished result, including notification flags,
        // contact details and any future hire date.
        l.info(pi + " netidadm_history entry written.");

        return result;
    }
    
    /**
     * Tells HR that a code was created but could not be sent. The recipient comes from the workday
     * object, which must be a WorkdayInterface for the cast to succeed, with the configured
     * fallback. Send failures are logged and swallowed, so the provisioning result stands.
     */
    private void onFailedToContactEmployee(PersonInfo pi) {    
        String hrSupportEmail = ((WorkdayInterface)this.getWorkday()).
                figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(pi, hrEmailForCaseWhereWeFailedToContactAnEmployee);
        // The placeholder is kept when getPreferredName throws NotFoundException; emplid 1234567
        // gives (1234567 - name missing).
        String name = "("+ pi.getEmplid() +" - name missing)";
        try { name = pi.getPreferredName().getFullName(); } catch (NotFoundException e) { /* keep the placeholder name */ }

        String subject = "[netidprov] "+ name +" ("+ pi.getEmplid() +") - missing contact info";
        String body = "While performing an employee NetID provisioning check for the user: "+ name +" (emplid: "+ pi.getEmplid() +", netid: "+ pi.getNetid() +"), "+
                "we failed to contact the employee because we could not find any contact information (email address "+
                "or text-enabled phone number or the postal address).\n\n";
        body += "We generated a NetID activation code but were unable to send it to the person. "+
                "As such, the user may not be able to activate the NetID. Please contact the user and provide the activation code.\n\n";
        body += "If you have any questions or concerns, please contact the IT Service Desk (helpdesk@mail.example), "
                + "HR Onboarding (newhires@mail.example), or Identity Management (identity-office@mail.example).\n\n";
        body += "Thank you,\n";
        body += "Identity Management, CIT\n";

        try {
            email.sendEmail(hrSupportEmail, subject, body, "identity-office@mail.example");
            l.info(pi + "sent missing-contact-info notification email to HR: " + hrSupportEmail +" - "+ subject);
        } catch (Exception e) {
            l.error(pi + "failed to send missing-contact-info notification email to HR: " + hrSupportEmail +" - "+ subject);
        }
    }
    
    /**
     * Same flow as onFailedToContactEmployee, for the case where no activation code was needed;
     * only the subject and body text differ.
     */
    private void onFailedToContactEmployeeButNoAc(PersonInfo pi) {
        String hrSupportEmail = ((WorkdayInterface)this.getWorkday()).
                figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(pi, hrEmailForCaseWhereWeFailedToContactAnEmployee);
        String name = "("+ pi.getEmplid() +" - name missing)";
        try { name = pi.getPreferredName().getFullName(); } catch (NotFoundException e) { /* keep the placeholder name */ }

        String subject = "[netidprov] "+ name +" ("+ pi.getEmplid() +") - missing contact info (netid activation probably unnecessary)";
        String body = "While performing an employee NetID provisioning check for the user: "+ name +" (emplid: "+ pi.getEmplid() +", netid: "+ pi.getNetid() +"), "+
                "we failed to contact the employee because we could not find the contact information we were looking for (probably an email address).\n\n";
        body += "We think this person does not need a NetID activation code, "
                + "so from IdM's perspective this is not too bad. But from Onboarding's perspective " +
                "it might matter that the person was not sent a WTC email, so, we are sending you this notification.\n\n";
        body += "If you have any questions or concerns, please contact the IT Service Desk (helpdesk@mail.example), "
                + "HR Onboarding (newhires@mail.example), or Identity Management (identity-office@mail.example).\n\n";
        body += "Thank you,\n";
        body += "Identity Management, CIT\n";

        try {
            email.sendEmail(hrSupportEmail, subject, body, "identity-office@mail.example");
            l.info(pi + "sent missing-contact-info (but don't need activation code) notification email to HR: " + hrSupportEmail +" - "+ subject);
        } catch (Exception e) {
            l.error(pi + "failed to send missing-contact-info (but don't need activation code) notification email "
                    + "to HR: " + hrSupportEmail +" - "+ subject);
        }
    }
            
    /**
     * Builds a plain-text summary of what provisioning did for one new hire and sends it to the cc
     * address; every flag is rendered as Yes or No.
     */
    private void sendHrNotificationAboutNewHireNetid(PersonInfo pi, Affiliation roleToAdd, boolean isNewAc, boolean isNewNetid,
            boolean isProvForTm, boolean isProvForEmailAc, boolean isEmailSent, boolean isPostalSent) {
        
        String hrEmail = hrEmailToCcNewEmployeeCommunications; 
        String name = "("+ pi.getEmplid() +" - name missing)";
        try { name = pi.getPreferredName().getFullName(); } catch (NotFoundException e) { /* keep the placeholder name */ }
        String subject = "[netidprov] "+ name +" - new hire passed through NetID provisioning";
        String body = "A new hire has passed through the NetID provisioning process.\n\n";
        body += "Name: "+ name +"\n";
        body += "Emplid: "+ pi.getEmplid() +"\n";
        body += "Netid: "+ pi.getNetid() +"\n";
        body += "Type of employee: "+ roleToAdd.getCornellEduPrimaryAffiliation() +"\n";
        body += "\n";
        // The timestamp is when the summary is built, not the hire date.
        body += "Date: "+ new Date() +"\n";
        body += "New or existing netid? "+ (isNewNetid? "new" : "existing") +"\n";
        body += "Needed a new Activation code? "+ booleanToYesNo(isNewAc) +"\n";
        body += "Provisioned for email netid activation? "+ booleanToYesNo(isProvForEmailAc) +"\n";
        body += "Provisioned for text message netid activation? "+ booleanToYesNo(isProvForTm) +"\n";
        body += "Did IdM send an email? "+ booleanToYesNo(isEmailSent) +"\n";
        body += "Did IdM queue up a postal mail? "+ booleanToYesNo(isPostalSent) +"\n";
        body += "\nIf you have any questions or concerns, please contact the IT Service Desk (helpdesk@mail.example), "
                + "HR Onboarding (newhires@mail.example), or Identity Management (identity-office@mail.example).";
        body += "\n";
        body += "\nThank you,";
        body += "\nIdentity Management, CIT\n";

        try {
            // Temps are filtered here rather than at the caller, so a temp who needed a code still
            // reaches this point but gets no mail. A send failure is logged and swallowed.
            if(!roleToAdd.isTemp()) {
                email.sendEmail(hrEmail, subject, body, "identity-office@mail.example");
                l.info(pi + "sent new-hire-netid-provisioning notification email to HR: " + hrEmail +" - "+ subject);
            }
            else {
                l.info(pi + "skipping new-hire-netid-provisioing notification to HR because the person is a temp");
            }
        } catch (Exception e) {
            l.error(pi + "failed to new-hire-netid-provisioning notification email to HR: " + hrEmail +" - "+ subject);
        }
    }
    
    /**
     * Renders a flag for the summary: true gives Yes, false gives No.
     */
    private static String booleanToYesNo(boolean b) {
        return (b? "Yes" : "No");
    }

    /**
     * Provisions a staff netid without notifying the user, and writes a netidadm_history entry.
     * @param pi
     * @param roleToAdd
     * @param netidMakingThisRequest
     * @return
     * @throws NotProvisionableException
     * @throws Exception
     */
    public NetidProvResult provisionStaffNoNotify(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) 
            throws NotProvisionableException, Exception {
        // The public form always writes the netidadm_history entry, since no notification step
        // follows to write it later.
        return provisionStaffNoNotify(pi, roleToAdd, netidMakingThisRequest, true);
    }
    
    /**
     * Validates the inputs, then provisions; the flag lets the notifying caller defer the history
     * entry until the result is complete.
     */
    private NetidProvResult provisionStaffNoNotify(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest, boolean makeNetidAdmHistory) 
            throws NotProvisionableException, Exception {
        
        String emplid = pi.getEmplid();
        String netid = pi.getNetid();
        // The emplid must be non-null because isEmpty is called on it; an empty emplid is rejected
        // before any system is touched.
        if (emplid.isEmpty()) {
            throw new NotProvisionableException("An emplid is required in order to provision a staff netid.");
        }
        // A null role, or one whose isStaffType is false, is rejected here; provisionSkeletalNetid
        // only checks for null.
        if (roleToAdd == null || !roleToAdd.isStaffType()) {
            throw new NotProvisionableException("Provision staff [" + emplid + "], but affiliation to add [" + roleToAdd +
                    "] is not staff-like.");
        }

        NetidProvResult result = this.provisionSkeletalNetid(pi, roleToAdd, netidMakingThisRequest);
        netid = result.getNetid();
        pi.put("Netid", netid); // make sure the person info carries the resulting netid
        
        if(makeNetidAdmHistory) {
            writeNetidAdmHistoryEntry(result, netidMakingThisRequest);
            l.info(pi + " netidadm_history entry written.");
        }

        return result;
    }

    /**
     * Looks up or creates the netid for the person and adds the given role in all connected systems,
     * backing out what was done if anything fails.
     * @param pi
     * @param roleToAdd
     * @param netidMakingThisRequest
     * @return
     * @throws NotProvisionableException
     * @throws Exception
     */
    public NetidProvResult provisionSkeletalNetid(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest)
            throws NotProvisionableException, Exception {

        l.info(pi + " provision/check netid for role: " + roleToAdd);

        if (roleToAdd == null) {
            // Checked before any change to pi or to a connected system.
            l.warn(this.getClass() + ".provisionSkeletalNetid(): i was invoked with a null roleToAdd for: " + pi + "; aborting...");
            throw new NotProvisionableException(pi + "roleToAdd must not be null!");
        }
        
        // Filled in step by step; the netid is set as soon as the alias is resolved, and the other
        // fields only after every step succeeds.
        NetidProvResult result = new NetidProvResult();

        // these flags track what we need to back out if anything goes wrong
        boolean createdAlias = false;
        // Each flag is set only after its system reports a change, and the catch block backs out
        // only flagged systems, so a system not reached before the failure is left alone. AD
        // permit removal is the one backout step run unconditionally.
        boolean updatedApplidMap = false; 
        boolean createdMit = false;
        boolean createdDirectory = false;
        boolean createdProvMaster = false;
        boolean updatedPeoplesoft = false;
        boolean updatedWorkday = false;
        boolean createdActiveDirectory = false;
        boolean createdCmail = false;

        String netid = pi.getNetid();
        String emplid = pi.getEmplid();

        // Add data to the provInfo structure
        // add ourselves if we don't already have this affiliation.
        boolean needToAddAffil = true;
        // roleToAdd is added only when no existing affiliation has the same type, so repeated
        // calls do not duplicate it; an existing affiliation of that type is kept as it is even if
        // other details differ.
        for (Iterator<Affiliation> it = pi.getAffiliations().iterator(); it.hasNext();) {
            Affiliation thisAffil = it.next();
            if (thisAffil.getType().equals(roleToAdd.getType())) {
                needToAddAffil = false;
            }
        }
        if (needToAddAffil) {
            pi.addAffiliation(roleToAdd);
        }
        
        // for determining whether to set default email routing
        Affiliation origDirectoryType = pi.getDirectoryType(); 
        
        // update the type to emp if necessary, making sure to not demote anybody's type here
        updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);

        // ================================================================================================================
        
        // this is where we actually do the work!!
        String actionCode; 
        // Each step inside this try is covered by the catch below. The directory type captured
        // above, before the type update, decides default mail routing later: only people with no
        // type or an alumni type get it.
        try {
            // see if we have an alias already. If we don't, create one
            createdAlias = aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
            // Read back from pi, because the alias step stores the found or newly created netid
            // there.
            netid = pi.getNetid();
            result.setNetid(netid);

            // when provisioning a netid for an appid-only person, promote the ApplIdMap entry
            try {
                // A missing ApplIdMap entry (NotFoundException) is normal and skipped. An
                // app-id-only entry is updated and flagged, so the catch can reset it, and the
                // flag also leads to action code C below.
                AppIdMapInfo applIdInfo = idm.lookupAppIdMapInfoByNetId(netid);
                if(applIdInfo.isAppIdOnly()) { 
                    // then we're converting this applidmap person to a real person, so we need to update his entry to no longer be applId only.
                    int numRowsAffected = idm.updateAppIdMapByNetId(netid);
                    updatedApplidMap = true;
                    l.info(pi +" updated ApplIdMap to reflect that the netid is a permanent netid, not just an applicantid placeholder ("+ numRowsAffected +")");
                }
            }
            catch ( NotFoundException e ) { /* no ApplIdMap entry, nothing to promote */ }

            // add ourselves to Peoplesoft Ext sys
            if (ps.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                updatedPeoplesoft = true;
            }

            // Write the NetId back to Workday so they know what it is.
            try{
                // Only this system's errors follow workdayErrorFatal; errors from the other
                // addRole calls, except provMaster's ProvPositionsUpdateFailedException, go
                // straight to the catch.
                if (workday.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                    updatedWorkday = true;
                }
            } catch (Exception ex) {
                if(isWorkdayErrorFatal()) { // this is the default behavior: error in provisioning → error in netid creation
                    // Rethrowing reaches the outer catch, which backs out what was flagged so far;
                    // updatedWorkday is still false at that point.
                    throw ex;
                }
                else {
                    l.error(pi + " failed to write netid to workday! proceeding anyway... "+ ex, ex);
                    result.setFailedToWriteWorkdayNetid(true);
                }
            }

            // we do this regardless, because we might not add anything here but we're still responsible for correcting entitlements,
            // which might need to be removed here.
            if(ad.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                createdActiveDirectory = true;
            }

            // add ourselves to GAPS unless we're in test mode.
            if (!testMode) {
                // Skipped in test mode, which leaves createdCmail false, so the cmail mark is
                // neither written nor backed out.
                if (ga.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                    createdCmail = true;
                }
            } else {
                l.info(pi + " Test mode: " + testMode + ", skipping Cmail provisioning.");
            }

            // add ourselves to provisionMaster or OrgDb
            try {
              // A positions update failure is only logged and provisioning goes on; other
              // exceptions from provMaster.addRole still reach the outer catch.
              if (provMaster.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                  createdProvMaster = true;
              }
            }
            catch(ProvPositionsUpdateFailedException ex) { 
              l.warn(pi+"failed to update org_members and provisioning_position: "+ ex); 
            }
            
            // sync entitlements; exceptions from it make us back out
            additiveSyncEntitlements(pi, netidMakingThisRequest);

            // this will put us into directory.
            if (ds.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                createdDirectory = true;
            }
            
            // Add an entry to the MIT KDC
            if (mit.addRole(pi, roleToAdd, netidMakingThisRequest)) {
                // The KDC entry is among the last adds, so in most failures it has not been
                // created yet and needs no backout.
                createdMit = true;
            }
            
            // Reference group failures, whether a false return or an exception, are only logged
            // and never trigger backout.
            try {
                boolean refGroupsResult = refGroups.updateRefGroupsForEmplid(emplid);
                if(refGroupsResult) {
                  l.info(pi + "refGroups.updateRefGroupsForEmplid(): "+ refGroupsResult);
                }
                else  {
                  l.error(pi + "refGroups.updateRefGroupsForEmplid(): "+ refGroupsResult); 
                }
            }
            catch( Exception e ) {
              l.error(pi + "failed to update orgMembers or reference groups: "+ e);
            }
            
            // do entitlements again to handle new orgs added
            additiveSyncEntitlements(pi, netidMakingThisRequest);
            
            // The cmail mark is written after both entitlement syncs; if a later step throws, the
            // catch backs out the ga account and clears the mark.
            if(createdCmail) {
                idm.markNetidAsHavingExternalAccount(pi.getNetid(), "cmail");
            }
            
            // ================================================================================================================
            // set email default routing
            try {
              // Example: an alumnus becoming staff gets default routing, while an existing staff
              // member with a second role does not. Any routing error is logged without backout.
              if(origDirectoryType == null || origDirectoryType.isAlumni()) { // only people without a type or previously alumni get default routing
                DefaultEmailRoutingDecider defaultMailDecider = new DefaultEmailRoutingDecider();
                defaultMailDecider.set(pi);
                if(defaultMailDecider.needToSetDefaultRouting()) {
                  // The decider's routing array becomes the delivery options, written along with
                  // the decider's entitlement opt-in choice.
                  List<String> mailDeliveryOptions = Arrays.asList(defaultMailDecider.getDefaultRouting());
                  l.info(pi +"setting default email delivery: "+ mailDeliveryOptions);
                  writeMailRoutingByNetid(netid, mailDeliveryOptions, "", netidMakingThisRequest, defaultMailDecider.needToSetEntitlementOptin());
                }
              }
            }
            catch ( Exception e ) {
                l.error(pi + "failed to set default email routing: "+ e, e);
            }
            
            // remove from the adfs deny group if exchange-entitled
            checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi, roleToAdd);

            // Worked cases: new alias gives C; existing alias whose ApplIdMap entry was app-id
            // only and got promoted gives C; existing alias with nothing promoted gives AC.
            boolean createdAliasOrPromotedApplidOnlyToNetid = createdAlias || updatedApplidMap;
            actionCode = (createdAliasOrPromotedApplidOnlyToNetid ? "C" : "AC");

        } catch (Exception e) {
            // Each backout step has its own try, so one failure does not stop the rest; a failure
            // only sets backoutFailed for the final log line.
            l.error(pi + "Netid creation failed. Attempting to back out... ", e);
            boolean backoutFailed = false;

            if (createdMit) { 
              try {
                mit.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
              } catch (Exception backout) {
                l.error(pi + "Failed to back out mit: " + backout);
                backoutFailed = true;
              } 
            }
            
            if(createdProvMaster) {
              try {
                provMaster.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
            } catch (Exception backout) {
                l.error(pi + "Failed to back out provisioning_master: " + backout);
                backoutFailed = true;
            }
            }

            if (createdCmail) {
                try {
                    ga.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
                    idm.markNetidAsNotHavingExternalAccount(pi.getNetid(), "cmail");
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out google apps: " + backout);
                    backoutFailed = true;
                }
            }
            
            // Unlike the other steps this runs with no flag check, so it happens for any failure
            // inside the try.
            try {
                ad.removePermitsForRoleUnlessExistingRolesNeedThem(pi, roleToAdd, netidMakingThisRequest);
            } catch (Exception backout) {
                l.error(pi + "Failed to back out AD permits: " + backout);
                backoutFailed = true;
            }
            if(createdActiveDirectory) {
                try {
                    ad.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out active directory: " + backout);
                    backoutFailed = true;
                }
            }

            if (createdDirectory) {
                try {
                    ds.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out sunOne directory: " + backout);
                    backoutFailed = true;
                }
            }

            if (updatedWorkday) {
                try {
                    workday.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out workday netid: " + backout);
                    backoutFailed = true;
                }
            }

            if (updatedPeoplesoft) {
                try {
                    ps.backOutAddRole(pi, roleToAdd, netidMakingThisRequest);
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out peoplesoft ext sys netid: " + backout);
                    backoutFailed = true;
                }
            }
            
            if (updatedApplidMap) {
                try {
                    // Restores the app-id-only state that the earlier update cleared.
                    idm.resetAppIdMapByNetId(netid);
                    l.info(pi+"ApplIdMap successfully backed out.");
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out ApplIdMap: " + backout);
                    backoutFailed = true;
                }
            }

            if (createdAlias) {
                try {
                    al.deleteEntry(netid, netidMakingThisRequest);
                    l.info(pi + "backed out alias");
                    // After deletion the netid is cleared both locally and in pi, so pi does not
                    // carry a netid whose alias is gone.
                    netid = null;
                    pi.put("Netid", "");
                } catch (Exception backout) {
                    l.error(pi + "Failed to back out alias: " + backout);
                    backoutFailed = true;
                }
            }

            if (!backoutFailed) {
                l.info(pi + "backout successful");
            } else {
                l.error(pi + "backout failed");
            }

            // The original exception is rethrown whatever the backout outcome, so callers never
            // get a result for a failed provision.
            throw e;
        }
        
        // ================================================================================================================

        result.setActionCode(actionCode);
        // Reached only on success; the action code comes from the try and the primary affiliation
        // from pi as it stands after the type update.
        result.setEmplid(emplid);
        result.setNetid(netid);
        result.setPrimaryAffiliation(pi.getPrimaryAffiliation());
        result.setUserNetid(netidMakingThisRequest);

        return result;
    }

    /**
     * Looks up the person's enabled alias entry, first by netid and then by emplid, and creates a new alias entry
     * if none is found. Throws if the netid or emplid we were passed conflicts with the one found in the alias db.
     * The resulting netid is put into the person info.
     *
     * @param pi - The person Information for whom we are getting a netid
     * @param netidMakingThisRequest - The netid making this request
     * @return true if a new alias entry was created
     * @throws Exception
     */
    public boolean aliasLookupNetidOrCreateIfNew(PersonInfo pi, String netidMakingThisRequest) throws NotProvisionableException, Exception {
        // Both values must be non-null because isEmpty is called on them; an empty value means not
        // given.
        String netid = pi.getNetid();
        String emplid = pi.getEmplid();

        boolean createdAlias = false;
        String netidInAlias = null;
        String emplidInAlias = null;

        AliasInfo aliasInfo;
        
        // look up the right alias depending on which criteria are available
        if (netidInAlias == null && !netid.isEmpty()) {
            // The lookups see enabled entries only; a miss leaves both alias values null.
            try {
                aliasInfo = al.lookupInfoEnabledByNetid(netid);
                netidInAlias = aliasInfo.getNetId();
                emplidInAlias = aliasInfo.getEmpId();
            } catch (AliasNotFoundException e) {
                // nothing.
            }
        }

        // The emplid lookup runs only when the netid lookup was skipped or found nothing.
        if (netidInAlias == null && !emplid.isEmpty()) {
            try {
                aliasInfo = al.lookupInfoEnabledByEmplid(emplid);
                netidInAlias = aliasInfo.getNetId();
                emplidInAlias = aliasInfo.getEmpId();
            } catch (AliasNotFoundException e) {
                // nothing.
            }
        }


        // after lookup, if we have a netid in .pi but it's different
        // from the netid in the alias table, that's a problem. kill provisioning now.
        if (!netid.isEmpty() && !netid.equalsIgnoreCase(netidInAlias)){
            // equalsIgnoreCase with a null netidInAlias is false, so a given netid with no enabled
            // alias also aborts here, while abc12 against ABC12 passes.
            throw new NotProvisionableException(pi + "Netid existing in alias [" + netidInAlias +
                    "] does not match what we were passed in provInfo [" + netid + "], aborting...");
        }

        // if we don't have an existing alias, then we need to create a new one.
        if (netidInAlias == null) {
            // A new entry is created only when neither lookup found anything; createEntryNetId
            // returns the generated netid.
            netid = al.createEntryNetId(pi, netidMakingThisRequest);
            createdAlias = true;
            l.info(pi + "AliasDB created: " + netid);
        } else {
            l.info(pi + "AliasDB exists: " + netidInAlias + " " + emplidInAlias);

            // If we were passed an emplid and the alias has one, they must match.
            if (!emplid.isEmpty() && emplidInAlias != null && !emplidInAlias.isEmpty() && !emplid.equalsIgnoreCase(emplidInAlias)){
                // Skipped when either side is empty or the alias has no emplid: emplid 100 given
                // against alias emplid 200 aborts, while an empty alias emplid lets it through.
                throw new NotProvisionableException(pi + "Emplid existing in alias [" + emplidInAlias +
                        "] does not match what we were passed in provInfo [" + emplid + "], aborting...");
            }

            netid = netidInAlias;
        }

        // On every path that does not throw, pi leaves with the resolved netid;
        // provisionSkeletalNetid reads it back from there.
        pi.put("Netid", netid);
        
        // True only when this call created the entry; provisionSkeletalNetid uses it for backout
        // and for action code C.
        return createdAlias;

    }

    @Override
    protected void init() throws Exception {
        // Runs the superclass init before anything here reads config or uses idm and ad.
        super.init();

        // Initialize the structures for the systems we update

        String sBuildConfig = config.getBuildConfig();

        // Only a build config of prod turns test mode off; test or anything else turns it on, and
        // an unknown value such as staging also logs a warning.
        testMode = !sBuildConfig.equals("prod");
        l.info("testMode: " + testMode);
        if (!sBuildConfig.equals("prod") && !sBuildConfig.equals("test")) {
            l.warn("unrecognized build.config, defaulting to test: [" + sBuildConfig +"]");
        }

        useMockServers = config.getUseMockServers();
        // Mock servers force test mode on, even with a prod build config.
        if (useMockServers) {
            l.info("useMockServers is true; not talking to all servers!");
            if (!testMode) {
                testMode = true;
                l.warn("testMode was false, but useMockServers true ... forcing testMode to true!");
            }
        }

        // The lookup supplies the ps, alias, KDC and workday objects, so lookups and provisioning
        // use the same instances; in turn it receives this object's ad.
        PersonDataOfRecordLookup pdorLookup = new PersonDataOfRecordLookup(this.config);
        this.lookup = pdorLookup;
        ps = pdorLookup.getPeopleSoft();
        al = pdorLookup.getAlias();
        mit = pdorLookup.getMitKdc();
        workday = pdorLookup.getWorkday();
        pdorLookup.setActiveDirectory(this.ad);

        orgDB = new OrgDB();
        orgDB.setProperties(this.config.getProperties());
        // Construction fails when OrgDB reports its properties invalid.
        if (!orgDB.isValid()) {
            throw new Exception("OrgDB reports false, aborting...");
        }

        // Activation codes get their own URL, credentials and encryption password from config; the
        // text message store below gets the same except encryption.
        ac = new ActivationCodeDB();
        ac.setUrl(this.config.getAcUrl());
        ac.setUser(this.config.getAcAdminId());
        ac.setPassword(this.config.getAcAdminPwd());
        ac.setEncryptionPwd(this.config.getEncryptionPwd());

        tm = new TextMessageDB();
        tm.setUrl(this.config.getTmdbUrl());
        tm.setUser(this.config.getTmdbAdminId());
        tm.setPassword(this.config.getTmdbAdminPwd());

        emailAcDb = new EmailActivationDb();
        // The email activation store reuses the idm database object instead of its own connection
        // settings.
        emailAcDb.setIdmDb(idm); 
        
        ga = new GoogleApps(this.config.getProperties());

        // In test mode the sender redirects every message to the admin address from config, so the
        // real recipients get nothing.
        email = new Email(this.config.getSmtpHost(), false);
        email.setSendAllEmailToTestEmailAddress(testMode);
        l.info("Email test mode: " + email.isSendAllEmailToTestEmailAddress());
        if (testMode) {
            sendTestMailTo = this.config.getAdminEmail();
            email.setTestEmailAdress(sendTestMailTo);
            l.info("Test email address: " + email.getTestEmailAdress());
        }
        messageTexts = new Messages();
        // The message texts receive the three base URLs from config.
        messageTexts.setNetidManUrl(config.getNetidManUrl());
        messageTexts.setTmaBaseUrl(config.getTmaBaseUrl());
        messageTexts.setNetidAcBaseUrl(config.getNetidAcBaseUrl());

    }

    @Override
    public void persistentConnect() throws Exception {
        // Opens the superclass connections first, then the lookup, activation code, org, text
        // message and ga connections; an exception stops the remaining opens.
        super.persistentConnect();
        lookup.persistentConnect();
        ac.persistentConnect();
        orgDB.persistentConnect();
        tm.persistentConnect();
        ga.persistentConnect();
    }

    @Override
    public void persistentClose() {
        // Closes in the same order as persistentConnect, superclass first.
        super.persistentClose();
        lookup.persistentClose();
        ac.persistentClose();
        orgDB.persistentClose();
        tm.persistentClose();
        ga.persistentClose();
    }

    /**
     * Pings each of the systems a Provisioner talks to.
     * 
     * @return the sum of the individual ping results
     */
    @Override
    public int ping() throws Exception {
        // Sums the superclass result with five pings; if each returned 1, the total would be 6. An
        // exception from any ping propagates and skips the rest.
        int iSuper = super.ping();
        
        int iPs = ps.ping();
        l.info("PeopleSoft is alive: " + iPs);

        int iOrgDb = orgDB.ping();
        l.info("Org Db is alive: " + iOrgDb);

        int iMit = mit.ping();
        l.info("MIT KDC is alive: " + iMit);

        int iGa = ga.ping();
        l.info("Google Apps is alive: " + iGa);

        int iWd = workday.ping();
        l.info("Workday is alive: " + iWd);

        return iSuper + iPs + iMit + iGa + iWd + iOrgDb;
    }

    public boolean isTestMode() {
        return this.testMode;
    }

    /**
     * Also switches the email redirect, so email must already be built, as it is after init.
     * Turning test mode on uses sendTestMailTo, which init fills only when it starts in test mode.
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;

        email.setSendAllEmailToTestEmailAddress(testMode);
        if (testMode) {
            email.setTestEmailAdress(sendTestMailTo);
        }
    }

    public Lookupable getLookup() {
        return this.lookup;
    }

    /**
     * Replaces the data-of-record source; persistentConnect and persistentClose then act on the
     * new object.
     */
    public void setLookup(Lookupable newLookup) {
        this.lookup = newLookup;
    }

    public AliasDbInterface getAlias() {
        return this.al;
    }

    public void setAlias(AliasDbInterface newAl) {
        this.al = newAl;
    }

    public Provisionable getPeopleSoft() {
        return this.ps;
    };

    /**
     * These setters replace the system objects used by provisionSkeletalNetid and ping; the
     * harness constructor uses them to install mocks. The failed-contact paths cast the workday
     * object to WorkdayInterface, so a replacement must implement it for those paths.
     */
    public void setPeopleSoft(Provisionable newOne) {
        this.ps = newOne;
    }

    public Provisionable getWorkday() {
        return this.workday;
    };

    public void setWorkday(Provisionable newOne) {
        this.workday = newOne;
    }

    public Provisionable getGoogleApps() {
        return this.ga;
    }

    public void setGoogleApps(Provisionable newOne) {
        this.ga = newOne;
    }

    public Messages getMessageTexts() {
        return this.messageTexts;
    }

    /**
     * These accessors expose internal stores and the email sender for tests.
     */
    public TextMessageDB getTmdbForTesting() {
        return this.tm;
    }
    
    public ActivationCodeDB getAcdbForTesting() {
        return this.ac;
    }

    public Email getEmailForTesting() {
        return this.email;
    }

}
