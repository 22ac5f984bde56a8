/*
 * Compares two PeopleSoft databases and two identity-management databases, and reports the
 * differences through the logger and a set of counters. process drives the run. First init reads
 * the properties and configures all four stores. Then the connections are opened and pinged and
 * the emplid list is obtained. After that, write round-trip tests, list comparisons and per-emplid
 * record comparisons run in that order. All comparison methods share the counter fields, the time
 * totals and one Stopwatch, so each tic is paired with the next toc in the same method. A run
 * counts as failed when numErrors is above zero or when an exception reaches process, and in both
 * cases a notification email is sent.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TermInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiffTwoPeoplesofts extends BatchJob {

    /**
     * ps1 and ps2 are the two PeopleSoft stores being compared. readProperties gives them the same
     * credentials and URLs that differ only in the database name.
     */
    protected PeopleSoft ps1 = new PeopleSoft();
    protected PeopleSoft ps2 = new PeopleSoft();
    /**
     * idm1 and idm2 are the identity-management databases, paired the same way. The term,
     * admit-type, new-student and applid-by-email lookups go through them.
     */
    protected IdMgtDB idm1 = new IdMgtDB();
    protected IdMgtDB idm2 = new IdMgtDB();

    /**
     * Running time totals per store. They are fed by the stopwatch's toc values after each timed
     * lookup or test, and printed at the end of processEmplidsInQueue.
     */
    protected int msPs1 = 0;
    protected int msPs2 = 0;
    protected int msIdm1 = 0;
    protected int msIdm2 = 0;

    /**
     * startTime is set in init and used for the elapsed time at the end of processEmplidsInQueue.
     * numCompleted counts only emplids whose comparison ended without an exception. numDifferent
     * also grows by one per item missing from either side of a list comparison. numErrors alone
     * decides whether process reports failure.
     */
    protected Date startTime = null;
    protected int numAttempts = 0;
    protected int numCompleted = 0;
    protected int numSame = 0;
    protected int numDifferent = 0;
    protected int numErrors = 0;

    /**
     * Set only by the two-argument constructor. When loadFromFileMode is true, process replaces
     * emplidsToProcess with the file's contents.
     */
    protected String loadFromFile = null;
    protected boolean loadFromFileMode = false;
    /**
     * Shared by every timed section. tic restarts it, so timed sections must not overlap.
     */
    private Stopwatch timer = new Stopwatch();
    protected List<String> emplidsToProcess = new ArrayList<String>();
    /**
     * Attribute names skipped by every logDiffIgnoringSomeAttributes call in this class; filled in
     * init.
     */
    protected Set<String> attributesToIgnore = new HashSet<String>();

    /**
     * The write tests edit this person in both PeopleSoft stores and then restore the original
     * values. The CUAS test writes by TESTEMPLID_NETID but reads back through this emplid, so both
     * must belong to the same person in each store.
     */
    public static final String TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS = "1000001";
    public static final String TESTEMPLID_NETID = "tst123";

    public DiffTwoPeoplesofts() {
        super();
    }

    public DiffTwoPeoplesofts(String propertiesFile) {
        super(propertiesFile);
    }

    /**
     * Builds all four connection settings from one Config. The first store of each pair uses the
     * configured URL as is. The second uses the same URL with one database name replaced by
     * another, and the same credentials. If the name to replace is absent, replace returns the URL
     * unchanged, and the contains check then throws unless the target name was already there.
     */
    public void readProperties() throws Exception {
        Config c = new Config(myProperties);
        ps1.setUrl(c.getPsUrl());
        ps1.setUser(c.getPsAdminId());
        ps1.setPassword(c.getPsAdminPwd());

        // the second PeopleSoft URL is derived from the first by swapping the database name
        String ps8TestingUrl = c.getPsUrl().replace("att_pstst", "cssnap");
        if (!ps8TestingUrl.contains("cssnap")) {
            throw new Exception("sam's readProperties() hack didn't work");
        }
        ps2.setUrl(ps8TestingUrl);
        ps2.setUser(c.getPsAdminId());
        ps2.setPassword(c.getPsAdminPwd());

        idm1.setUrl(c.getIdmDbUrl());
        idm1.setUser(c.getIdmDbAdminId());
        idm1.setPassword(c.getIdmDbAdminPwd());

        // the second IdM database URL is derived from the first by swapping the database name
        String idmDbUrl = c.getIdmDbUrl().replace("idmgtt12c", "idmgtt");
        if (!idmDbUrl.contains("idmgtt")) {
            throw new Exception("sam's second readProperties() hack didn't work");
        }
        idm2.setUrl(idmDbUrl);
        idm2.setUser(c.getIdmDbAdminId());
        idm2.setPassword(c.getIdmDbAdminPwd());

        // 1000 * 60 * 5 = 300,000 milliseconds, a five-minute read timeout applied to each of the
        // four stores.
        long timeout = 1000 * 60 * 5;
        ps1.setReadTimeoutMillis(timeout);
        ps2.setReadTimeoutMillis(timeout);
        idm1.setReadTimeoutMillis(timeout);
        idm2.setReadTimeoutMillis(timeout);
    }

    /**
     * Used by main when an emplid file is given. The file is only recorded here; it is read later,
     * in process.
     */
    public DiffTwoPeoplesofts(String propertiesFile, String fileOfEmplids) {
        this(propertiesFile);
        this.loadFromFile = fileOfEmplids;
        this.loadFromFileMode = true;
    }

    public List<String> getEmplidsToProcess() {
        return emplidsToProcess;
    }

    /**
     * Replaces the list reference rather than copying the list. The log shows null instead of a
     * size when given null.
     */
    public void setEmplidsToProcess(List<String> newRecs) {
        emplidsToProcess = newRecs;
        logger.info("loaded this many emplids to process: " + (newRecs == null ? null : newRecs.size()));
    }

    /**
     * Reads properties etc. Returns true if successful; false otherwise. Logs errors.
     */
    @Override
    public boolean init() {
        try {
            // The start time is taken before anything else, so the elapsed time reported at the
            // end covers initialization too.
            startTime = new Date();
            logger.info("Start time=" + startTime + ", propertiesFile=" + propertiesFileName);

            // Order matters. The base init must succeed before readProperties runs, and isValid is
            // checked only after readProperties has configured the stores. Each failure becomes an
            // exception, so the single catch below logs it and returns false.
            if (!super.init()) {
                throw new Exception("super.init(): returned false");
            }
            readProperties();

            Affiliation.lazyInitAffiliationFactoryFromProperties(getProperties());
            if (!ps1.isValid()) {
                throw new Exception("ps1.isValid(): returned false");
            }
            if (!ps2.isValid()) {
                throw new Exception("ps2.isValid(): returned false");
            }
            if (!idm1.isValid()) {
                throw new Exception("idm1.isValid(): returned false");
            }
            if (!idm2.isValid()) {
                throw new Exception("idm2.isValid(): returned false");
            }

            Affiliation.lazyInitAffiliationFactoryFromProperties(getProperties());

            // attributes whose differences between the two databases are not reported
            String[] attrsToIgnore = {};

            // attrsToIgnore is empty, so no attribute is excluded. Names added here are excluded
            // from every record comparison, in both the consistency checks and the cross-store
            // diff.
            for (String attrNameToIgnore : attrsToIgnore) {
                attributesToIgnore.add(attrNameToIgnore);
            }
        } catch (Exception e) {
            logger.error("init failed: " + e);
            return false;
        }
        return true;
    }

    @Override
    public boolean process() {
        // ok stays true only if no exception reaches the catch and numErrors is zero. Differences
        // counted in numDifferent alone never make it false.
        boolean ok = true;
        try {

            // read properties etc.
            if (!init()) {
                throw new Exception("init() returned false; aborting...");
            }

            // open connections to all four databases
            persistentConnect();
            // ping runs right after the connections open. If it throws, the run aborts before any
            // write test touches data. Its times are added to the per-store totals.
            ping();

            // populate emplidsToProcess
            if (loadFromFileMode) {
                logger.info("Load from file mode - loading netids from file: " + loadFromFile + " ... ");
                setEmplidsToProcess(parseListOfEmplidsFromFile(loadFromFile));
            } else {
                if (emplidsToProcess.isEmpty()) {
                    throw new Exception("didn't load netids from file ... i don't have any netids to process!");
                }
            }

            // perform diffs that aren't incredibly time-costly
            diffApplidLists();
            writingNetidWorks();
            writingApplidWorks();
            writingCuasEmailWorks();

            // Term codes come from idm1 only, so a term present only in idm2 gets no new-student
            // comparison.
            HashMap<String, String> termListFromPs = idm1.lookupTerms();
            for (String strm : termListFromPs.keySet()) {
                diffNewStudentListByTerm(strm);
            }

            // perform full diffs on the passed-in list of IDs
            processEmplidsInQueue();

            // see if there are errors
            if (numErrors > 0) {
                // Only errors trigger the email here. A run with differences but no errors returns
                // true without sending anything.
                logger.info("Errors detected, sending Email notification");
                String subject = this.getClass() + " completed, but with errors: " + numErrors;
                sendEmail(subject);
                ok = false;
            }
            logger.info("Completed, ok=" + ok);
            return ok;
        } catch (Exception e) {
            // The exception text goes into the email subject. The finally block still closes the
            // connections afterwards.
            logger.error("Unhandled exception: ", e);
            logger.info("Failed, sending Email notification");
            String subject = this.getClass() + " error: " + e;
            sendEmail(subject);
            ok = false;
            return ok;
        } finally {
            // Runs on every exit path, including when persistentConnect failed partway through.
            persistentClose();
        }
    }

    public void ping() throws Exception {
        // Each store's ping result is added to that store's running total.
        msPs1 += ps1.ping();
        msPs2 += ps2.ping();
        msIdm1 += idm1.ping();
        msIdm2 += idm2.ping();
    }

    public void persistentConnect() throws Exception {
        ps1.persistentConnect();
        ps2.persistentConnect();
        idm1.persistentConnect();
        idm2.persistentConnect();
    }

    public void persistentClose() {
        ps1.persistentClose();
        ps2.persistentClose();
        idm1.persistentClose();
        idm2.persistentClose();
    }

    public void processEmplidsInQueue() {
        // Emplids are processed one at a time in list order. processEmplid catches its own
        // exceptions, so a failure on one emplid does not stop the loop.
        logger.info("PS comparison: " + ps1.getUrl() + " -vs- " + ps2.getUrl());
        for (String emplid : emplidsToProcess) {
            processEmplid(emplid);
        }

        // this only gets called at the end
        Date endTime = new Date();
        // getTime values are in milliseconds, and integer division truncates: 12,345 ms is logged
        // as 12 seconds. The span starts in init, so it also includes the write tests and list
        // diffs.
        long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
        logger.info("Completed at " + endTime + " (" + elapsedSeconds + " seconds)");
        logger.info("Number of emplids in queue: " + emplidsToProcess.size());
        logger.info("Number of attempts: " + numAttempts);
        logger.info("Number successfully completed: " + numCompleted);
        logger.info("Number the same in both: " + numSame);
        logger.info("Number different: " + numDifferent);
        logger.info("Number of errors: " + numErrors);
        logger.info("msPs1: " + msPs1);
        logger.info("msPs2: " + msPs2);
        logger.info("msIdm1: " + msIdm1);
        logger.info("msIdm2: " + msIdm2);
    }

    /**
     * For each PeopleSoft separately, gathers the emplid record, applicant record, admit type and
     * shib info, and checks each side for internal consistency. It then compares the two sides.
     * Inconsistencies within one side count as errors, while disagreements between the sides count
     * as differences. Any exception other than the NotFoundExceptions handled inside is logged,
     * counted as an error, and leaves numCompleted unchanged.
     */
    public void processEmplid(String emplid) {
        String netid1;
        String netid2;
        String applid1;
        String applid2;
        String ugAdmitType1;
        String ugAdmitType2;
        ShibNetidActivationInfo shibInfo1;
        ShibNetidActivationInfo shibInfo2;

        try {
            numAttempts++;
            logger.info("-------- " + emplid + " -------- (" + numAttempts + " of " + emplidsToProcess.size() + ")");

            // let's populate all the stuff we know about this emplid in ps1
            PersonInfo rec1emplid = null;
            PersonInfo appRec1emplid = null;
            netid1 = "";
            applid1 = "";
            PersonInfo rec1netid = null;
            PersonInfo appRec1applid = null;
            ugAdmitType1 = "";
            shibInfo1 = null;
            // A NotFoundException not caught by an inner try ends this block early. Only one
            // thrown by the first lookup leaves rec1emplid null, which is what the final
            // classification tests. When the block ends early, msPs1 is not updated.
            try {
                timer.tic();
                rec1emplid = ps1.lookupFullInfoByEmplid(emplid);

                appRec1emplid = ps1.lookupInfoAppIdByEmpId(emplid);
                netid1 = Common.noNulls(rec1emplid.getNetid());
                applid1 = Common.noNulls(rec1emplid.getApplid());
                // Looking up the person by netid must give the same record as looking up by
                // emplid. A mismatch is an inconsistency inside ps1 and counts as an error, not a
                // difference.
                if (!netid1.isEmpty()) {
                    rec1netid = ps1.lookupFullInfoByNetid(netid1);
                    int diffs = rec1emplid.logDiffIgnoringSomeAttributes(rec1netid, attributesToIgnore);
                    if (diffs > 0) {
                        logger.warn(emplid + " - in ps1, lookup by emplid vs lookup by netid are different (" + diffs + " attributes changed)");
                        numErrors++;
                    }
                }
                try {
                    // The ps1 side reads its admit type through idm1. When none is found, the
                    // empty string remains, which matches only an equally missing value on the ps2
                    // side.
                    ugAdmitType1 = idm1.lookupUndergradAdmitTypeByEmplid(emplid);
                } catch (NotFoundException e) {
                    // not an undergrad -> no admit type code
                }

                // get the shibbie info -- from peoplesoft, not from idmgtdb!
                String strm = Common.noNulls(rec1emplid.get("Admit Term"));
                // A record without an admit term gets no shib lookup, so shibInfo1 stays null and
                // is compared below as an empty string.
                if (!strm.isEmpty()) {
                    try {
                        shibInfo1 = idm1.lookupShibNetidActivtionInfoFromPeoplesoft(rec1emplid, strm);
                    } catch (NotFoundException e) {
                        // not an undergrad who registered -> no shibbie netid
                    }
                }

                // Only records with an applid get the applicant checks. The applicant record found
                // by emplid must match the one found by applid, and the email on that record must
                // lead back to the same applid.
                if (!applid1.isEmpty()) {
                    appRec1applid = ps1.lookupInfoAppIdByAppId(applid1);
                    int diffs = appRec1emplid.logDiffIgnoringSomeAttributes(appRec1applid, attributesToIgnore);
                    if (diffs > 0) {
                        logger.warn(emplid + " - in ps1, applicantid lookup by emplid vs lookup by applid are different (" + diffs + " attributes changed)");
                        numErrors++;
                    }

                    // Only the first email address on the applicant record is used for the reverse
                    // lookup.
                    String emailAddr = ((EmailAddress) appRec1applid.getEmails().get(0)).get("Email");
                    String applidLookupByEmail = "";
                    try {
                        applidLookupByEmail = idm1.lookupAppIdByEmailPs(emailAddr);
                    } catch (NotFoundException e) {
                    }
                    // applid1 is non-empty here, so an email lookup that finds nothing leaves the
                    // empty string and is counted as an error.
                    if (!applidLookupByEmail.equals(applid1)) {
                        logger.error(emplid + " in idm1, applid looked up by email does not match applid");
                        numErrors++;
                    }
                }

                msPs1 += timer.toc();
            } catch (NotFoundException e) {
                // the record stays null when not found
            }

            // now, let's populate all the stuff we know about this emplid in ps2
            PersonInfo rec2emplid = null;
            PersonInfo appRec2emplid = null;
            netid2 = "";
            applid2 = "";
            PersonInfo rec2netid = null;
            PersonInfo appRec2applid = null;
            ugAdmitType2 = "";
            shibInfo2 = null;
            // Mirrors the ps1 block for ps2. Here the admit-type and applid-by-email lookups go
            // through idm2, and the time goes to msPs2.
            try {
                timer.tic();
                rec2emplid = ps2.lookupFullInfoByEmplid(emplid);

                appRec2emplid = ps2.lookupInfoAppIdByEmpId(emplid);
                netid2 = Common.noNulls(rec2emplid.getNetid());
                applid2 = Common.noNulls(rec2emplid.getApplid());
                if (!netid2.isEmpty()) {
                    rec2netid = ps2.lookupFullInfoByNetid(netid2);
                    int diffs = rec2emplid.logDiffIgnoringSomeAttributes(rec2netid, attributesToIgnore);
                    if (diffs > 0) {
                        logger.warn(emplid + " - in ps2, lookup by emplid vs lookup by netid are different (" + diffs + " attributes changed)");
                        numErrors++;
                    }
                }
                try {
                    ugAdmitType2 = idm2.lookupUndergradAdmitTypeByEmplid(emplid);
                } catch (NotFoundException e) {
                    // not an undergrad -> no admit type code
                }

                // get the shibbie info -- from peoplesoft, not from idmgtdb!
                String strm = Common.noNulls(rec2emplid.get("Admit Term"));
                if (!strm.isEmpty()) {
                    try {
                        shibInfo2 = idm1.lookupShibNetidActivtionInfoFromPeoplesoft(rec2emplid, strm);
                    } catch (NotFoundException e) {
                        // not an undergrad who registered -> no shibbie netid
                    }
                }

                if (!applid2.isEmpty()) {
                    appRec2applid = ps2.lookupInfoAppIdByAppId(applid2);
                    int diffs = appRec2emplid.logDiffIgnoringSomeAttributes(appRec2applid, attributesToIgnore);
                    if (diffs > 0) {
                        logger.warn(emplid + " - in ps2, applicantid lookup by emplid vs lookup by applid are different (" + diffs + " attributes changed)");
                        numErrors++;
                    }

                    String emailAddr = ((EmailAddress) appRec2applid.getEmails().get(0)).get("Email");
                    String applidLookupByEmail = "";
                    try {
                        applidLookupByEmail = idm2.lookupAppIdByEmailPs(emailAddr);
                    } catch (NotFoundException e) {
                    }
                    if (!applidLookupByEmail.equals(applid2)) {
                        logger.error(emplid + " in idm2, applid looked up by email does not match applid");
                        numErrors++;
                    }
                }
                msPs2 += timer.toc();
            } catch (NotFoundException e) {
                // the record stays null when not found
            }

            // Missing from both sides counts as the same, and present on only one side counts as
            // different. Fields are compared only when both records exist. Missing means that
            // side's first lookup threw NotFoundException.
            if (rec1emplid == null && rec2emplid == null) {
                logger.debug(emplid + ": missing from both peoplesofts");
                numSame++;
            } else if (rec1emplid != null && rec2emplid == null) {
                logger.warn(emplid + ": missing from ps2");
                numDifferent++;
            } else if (rec2emplid != null && rec1emplid == null) {
                logger.warn(emplid + ": missing from ps1");
                numDifferent++;
            } else {
                // hey there are two records so let's do a proper diff comparison
                if (!ugAdmitType2.equals(ugAdmitType1)) {
                    logger.warn(emplid + " - UG admit type doesn't match: " + ugAdmitType1 + " vs " + ugAdmitType2);
                    numDifferent++;
                }

                // A null shib result becomes an empty string, so null and non-null values compare
                // without a null check. A mismatch is only logged and changes no counter.
                String shib1str = (shibInfo1 == null ? "" : shibInfo1.toString());
                String shib2str = (shibInfo2 == null ? "" : shibInfo2.toString());
                if (!shib1str.equals(shib2str)) {
                    logger.warn(emplid + " - shib identity mismatch: " + shibInfo1 + " vs " + shibInfo2);
                }

                // strip a trailing ".zz" from the ps1 email addresses before comparing
                if (rec1emplid.getChild("Emails") != null) {
                    // The ps1 record is changed in place before the diff. For example, an address
                    // ending in example.edu.zz becomes one ending in example.edu and can then
                    // match the ps2 address. The $ anchor means only a final .zz is removed.
                    for (Map.Entry<String, Attribute> thisEmailEntry : rec1emplid.getChild("Emails").getChildrenEntrySet()) {
                        String initialVal = thisEmailEntry.getValue().get("Email");
                        thisEmailEntry.getValue().put("Email", initialVal.replaceFirst("\\.zz$", ""));
                    }
                }

                // The full diff runs after the ps1 addresses are normalized and skips
                // attributesToIgnore. Its count appears only in the log; the emplid counts once as
                // same or different, however many attributes differ.
                int thisRecDiffs = rec1emplid.logDiffIgnoringSomeAttributes(rec2emplid, attributesToIgnore);
                if (thisRecDiffs > 0) {
                    logger.warn(emplid + " - record different (" + thisRecDiffs + " attributes changed)");
                    numDifferent++;
                } else {
                    numSame++;
                }
            }
            // Reached only when no exception escaped, including for emplids missing from one or
            // both sides.
            numCompleted++;
        } catch (Exception e) {
            logger.error(emplid + " - error processing; failed: " + e, e);
            numErrors++;
        }
    }

    /**
     * Compares the new-applicant emplid lists of the two PeopleSoft stores. Each list's size is
     * put into its timing log label.
     */
    public void diffApplidLists() throws Exception {
        String label = "new applicant emplid list";
        Collection<String> list1;
        Collection<String> list2;

        timer.tic();
        list1 = ps1.lookupNewApplicantListSp();
        msPs1 += timer.tocToLog(label + " ps1 (" + list1.size() + ")");

        timer.tic();
        list2 = ps2.lookupNewApplicantListSp();
        msPs2 += timer.tocToLog(label + " ps2 (" + list2.size() + ")");

        diffTwoCollections(list1, list2, label);
    }

    /**
     * Compares the term lists and the recent term lists of the two IdM databases.
     */
    public void diffTermLists() throws Exception {
        String label = "ps term list";
        Collection<String> list1;
        Collection<String> list2;
        ArrayList<TermInfo> temp;

        timer.tic();
        list1 = idm1.lookupTerms().keySet();
        msIdm1 += timer.tocToLog(label + " idm1 (" + list1.size() + ")");

        timer.tic();
        list2 = idm2.lookupTerms().keySet();
        msIdm2 += timer.tocToLog(label + " idm2 (" + list2.size() + ")");

        diffTwoCollections(list1, list2, label);

        // now compare the recent term lists
        label = "ps recent term list";
        // Recent terms are compared by their toString form. They are collected into TreeSets, so
        // duplicates collapse and the logged missing sets come out sorted.
        Set<String> tl1 = new TreeSet<String>();
        timer.tic();
        temp = idm1.lookupRecentTermList();
        msIdm1 += timer.tocToLog(label + " idm1 (" + temp.size() + ")");
        for (TermInfo info : temp) {
            tl1.add(info.toString());
        }

        Set<String> tl2 = new TreeSet<String>();
        timer.tic();
        temp = idm2.lookupRecentTermList();
        msIdm2 += timer.tocToLog(label + " idm2 (" + temp.size() + ")");
        for (TermInfo info : temp) {
            tl2.add(info.toString());
        }

        diffTwoCollections(tl1, tl2, label);
    }

    /**
     * Compares one term's new-student lists from idm1 and idm2. A failed lookup counts one error
     * and leaves that side as an empty list, so the comparison still runs and every entry on the
     * other side counts as a difference. For example, if idm1 fails and idm2 returns 40 distinct
     * entries, numErrors grows by 1 and numDifferent by 40.
     */
    public void diffNewStudentListByTerm(String term) throws Exception {
        String label = "new student list for term " + term;
        logger.info("beginning " + label + " ... ");
        Collection<String> list1 = new ArrayList<String>();
        timer.tic();
        try {
            list1 = idm1.lookupNewStudentList(term);
        } catch (Exception ex) {
            numErrors++;
            logger.error(label + " failed idm1 lookup: " + ex);
        }
        // After a failed lookup, list1 is still the initial empty list, so size() gives 0 in the
        // label.
        msIdm1 += timer.tocToLog(label + " idm1 (" + list1.size() + ")");

        Collection<String> list2 = new ArrayList<String>();
        timer.tic();
        try {
            list2 = idm2.lookupNewStudentList(term);
        } catch (Exception ex) {
            numErrors++;
            logger.error(label + " failed idm2 lookup: " + ex);
        }
        msIdm2 += timer.tocToLog(label + " idm2 (" + list2.size() + ")");

        diffTwoCollections(list1, list2, label);
    }

    /**
     * Diffs two collections; logs errors, updates numDifferent.
     */
    private void diffTwoCollections(Collection<String> thing1, Collection<String> thing2, String label) {
        // Each element of one side is checked with contains on the other, which costs a linear
        // scan per element for ArrayList inputs. For example, thing1 {a, b} and thing2 {b, c} give
        // missingFrom1 {c} and missingFrom2 {a}, adding 2 to numDifferent. The results are
        // TreeSets, so duplicates count once.
        Set<String> missingFrom1 = new TreeSet<String>();
        for (String s2 : thing2) {
            if (!thing1.contains(s2)) {
                missingFrom1.add(s2);
            }
        }

        Set<String> missingFrom2 = new TreeSet<String>();
        for (String s1 : thing1) {
            if (!thing2.contains(s1)) {
                missingFrom2.add(s1);
            }
        }

        // Equal contents log nothing and leave the counter unchanged.
        if (missingFrom1.isEmpty() && missingFrom2.isEmpty()) {
            // don't log anything if they're the same
        } else {
            logger.error(label + " missingFrom1: " + missingFrom1);
            logger.error(label + " missingFrom2: " + missingFrom2);
            numDifferent += missingFrom1.size() + missingFrom2.size();
        }
    }

    /**
     * Round-trip write test, run on each PeopleSoft in turn. It removes the test person's current
     * applid, adds a known applid and reads it back, deletes it and checks it is gone, then puts
     * the original back. A failed check counts as an error and the loop goes on, while exceptions
     * from the store calls propagate to process.
     */
    public void writingApplidWorks() throws Exception {
        String wackyApplid = "app00-tst123test";
        PersonInfo initialInfo;
        String initialApplid;
        PersonInfo infoAfter;
        String applidAfter;
        PersonInfo infoAfterAfter;
        String applidAfterAfter;

        PeopleSoft[] pss = {ps1, ps2};
        String[] pssLabels = {"ps1", "ps2"};
        PeopleSoft thisPs;
        String thisPsLabel;

        for (int i = 0; i < pss.length; i++) {
            thisPs = pss[i];
            thisPsLabel = pssLabels[i];

            timer.tic();

            // get the current applid
            initialInfo = thisPs.lookupInfoAppIdByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            initialApplid = initialInfo.get("Applid");
            // The existing applid is removed first, so after the add the read-back is expected to
            // return only the test value.
            if (!initialApplid.isEmpty()) {
                thisPs.deleteAppIdFromExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, initialApplid);
            }

            // let's add an applid to the X table and make sure it's the one we added
            thisPs.addAppIdToExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, wackyApplid);
            infoAfter = thisPs.lookupInfoAppIdByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            applidAfter = infoAfter.get("Applid");
            if (!wackyApplid.equals(applidAfter)) {
                numErrors++;
                logger.error("applid add for " + thisPsLabel + " failed! " + applidAfter);
            }

            // let's delete the applid we added
            thisPs.deleteAppIdFromExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, wackyApplid);
            infoAfterAfter = thisPs.lookupInfoAppIdByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            applidAfterAfter = infoAfterAfter.get("Applid");
            if (!applidAfterAfter.isEmpty()) {
                numErrors++;
                logger.error("applid delete for " + thisPsLabel + " failed! " + applidAfterAfter);
            }

            // let's restore the VERY FIRST applid if there was one
            if (!initialApplid.isEmpty()) {
                // initialApplid was read before any change, so this restores the value present
                // when the test started.
                thisPs.addAppIdToExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, initialApplid);
            }

            int ms = timer.tocToLog("applid read/write/delete test for " + thisPsLabel);
            // The reference comparison decides which time total is charged. The label array only
            // supplies log text.
            if (thisPs == ps1) {
                msPs1 += ms;
            } else {
                msPs2 += ms;
            }
        }
    }

    /**
     * Same round trip as writingApplidWorks, but for the netid field, read back with
     * lookupInfoByEmpId.
     */
    public void writingNetidWorks() throws Exception {
        String wackyNetid = "tst123test";
        PersonInfo initialInfo;
        String initialNetid;
        PersonInfo infoAfter;
        String netidAfter;
        PersonInfo infoAfterAfter;
        String netidAfterAfter;

        PeopleSoft[] pss = {ps1, ps2};
        String[] pssLabels = {"ps1", "ps2"};
        PeopleSoft thisPs;
        String thisPsLabel;

        for (int i = 0; i < pss.length; i++) {
            thisPs = pss[i];
            thisPsLabel = pssLabels[i];

            timer.tic();

            // get the current netid
            initialInfo = thisPs.lookupInfoByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            initialNetid = initialInfo.get("Netid");
            if (!initialNetid.isEmpty()) {
                thisPs.deleteNetIdFromExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, initialNetid);
            }

            // let's add a netid to the X table and make sure it's the one we added
            thisPs.addNetIdToExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, wackyNetid);
            infoAfter = thisPs.lookupInfoByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            netidAfter = infoAfter.get("Netid");
            if (!wackyNetid.equals(netidAfter)) {
                numErrors++;
                logger.error("netid add for " + thisPsLabel + " failed! " + netidAfter);
            }

            // let's delete the netid we added
            thisPs.deleteNetIdFromExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, wackyNetid);
            infoAfterAfter = thisPs.lookupInfoByEmpId(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            netidAfterAfter = infoAfterAfter.get("Netid");
            if (!netidAfterAfter.isEmpty()) {
                numErrors++;
                logger.error("netid delete for " + thisPsLabel + " failed! " + netidAfterAfter);
            }

            // let's restore the VERY FIRST netid if there was one
            if (!initialNetid.isEmpty()) {
                thisPs.addNetIdToExtSysTable(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS, initialNetid);
            }

            int ms = timer.tocToLog("netid read/write/delete test for " + thisPsLabel);
            if (thisPs == ps1) {
                msPs1 += ms;
            } else {
                msPs2 += ms;
            }
        }
    }

    /**
     * Same round trip for the test person's CUAS email. Here writes and deletes go by
     * TESTEMPLID_NETID, while reads go by the test emplid through the full record.
     */
    public void writingCuasEmailWorks() throws Exception {
        String expectCuas = TESTEMPLID_NETID + "@university.example";
        PersonInfo initialInfo;
        String initialCuas;
        PersonInfo infoAfter;
        String cuasAfter;
        PersonInfo infoAfterAfter;
        String cuasAfterAfter;

        PeopleSoft[] pss = {ps1, ps2};
        String[] pssLabels = {"ps1", "ps2"};
        PeopleSoft thisPs;
        String thisPsLabel;

        for (int i = 0; i < pss.length; i++) {
            thisPs = pss[i];
            thisPsLabel = pssLabels[i];

            timer.tic();

            // get the current cuas email
            initialInfo = thisPs.lookupFullInfoByEmplid(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            initialCuas = "";
            try {
                // A NotFoundException here leaves the empty default, which stands for no address.
                initialCuas = initialInfo.getCuasEmail().get("Email");
            } catch (NotFoundException e) {
                // no cuas email yet
            }

            if (!initialCuas.isEmpty()) {
                thisPs.deleteCuasPsEmailAddrByNetId(TESTEMPLID_NETID);
            }

            // let's add a cuas address and make sure infact it was added
            thisPs.writeCuasPsEmailAddrByNetId(TESTEMPLID_NETID);
            infoAfter = thisPs.lookupFullInfoByEmplid(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            cuasAfter = "";
            try {
                cuasAfter = infoAfter.getCuasEmail().get("Email");
            } catch (NotFoundException e) {
                // reported below as a failed add
            }
            // The address read back must equal expectCuas, the test netid followed by the fixed
            // domain. Anything else, including no address at all, counts as an error.
            if (!expectCuas.equals(cuasAfter)) {
                numErrors++;
                logger.error("cuas email add for " + thisPsLabel + " failed! " + cuasAfter);
            }

            // let's delete the cuas we added
            thisPs.deleteCuasPsEmailAddrByNetId(TESTEMPLID_NETID);
            infoAfterAfter = thisPs.lookupFullInfoByEmplid(TESTEMPLID_TO_EDIT_EMAILS_AND_NETIDS);
            cuasAfterAfter = "";
            try {
                cuasAfterAfter = infoAfterAfter.getCuasEmail().get("Email");
            } catch (NotFoundException e) {
                // expected after the delete
            }
            if (!cuasAfterAfter.isEmpty()) {
                numErrors++;
                logger.error("cuas email delete for " + thisPsLabel + " failed! " + cuasAfterAfter);
            }

            // let's restore a cuas address if originally there was one
            if (!initialCuas.isEmpty()) {
                // The restore calls the same write as the test, so the address put back is the one
                // writeCuasPsEmailAddrByNetId builds for TESTEMPLID_NETID. initialCuas only
                // decides whether to restore.
                thisPs.writeCuasPsEmailAddrByNetId(TESTEMPLID_NETID);
            }

            int ms = timer.tocToLog("cuas email read/write/delete test for " + thisPsLabel);
            if (thisPs == ps1) {
                msPs1 += ms;
            } else {
                msPs2 += ms;
            }
        }
    }

    /**
     * The counters are never reset, so after a second process call on the same instance the
     * getters return totals across both runs.
     */
    public int getNumErrors() {
        return numErrors;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    public int getNumCompleted() {
        return numCompleted;
    }

    public int getNumSame() {
        return numSame;
    }

    public int getNumDifferent() {
        return numDifferent;
    }

    public static void main(String[] args) {
        DiffTwoPeoplesofts me = null;
        // Two arguments select file mode, with the properties file first and the emplid file
        // second. One argument gives only the properties file, and none uses the defaults. Without
        // a file the emplid list is empty, so process aborts and sends its failure email.
        if (args.length > 1) {
            me = new DiffTwoPeoplesofts(args[0], args[1]);
        } else if (args.length > 0) {
            me = new DiffTwoPeoplesofts(args[0]);
        } else {
            me = new DiffTwoPeoplesofts();
        }
        // Only prints the outcome of process.
        boolean ok = me.process();
        System.out.println("All done. ok:" + ok);
    }
}
