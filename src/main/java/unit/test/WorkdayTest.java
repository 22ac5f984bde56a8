/*
 * Integration tests that drive a WorkdayInterface against the remote services configured in
 * /unit-test.properties. They cover worker lookups, account names, CUAS email writes and
 * inactivation, netid writes and disables, org-role and supervisory-org queries, change polling,
 * and timeout handling. Most tests share one static instance that getInstance creates lazily and
 * the @BeforeClass setUp primes, while timeoutWorks builds its own through getFreshInstance. Write
 * tests follow a read, change, verify, restore order so the fixed test records end as they
 * started. Assertions depend on specific emplids holding particular data in the remote system.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.datastore.AffiliationFactory;
import edu.nornedor.cit.idm.servers.EmailFormatException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WdHumanResources;
import edu.nornedor.cit.idm.servers.WdRaasEmplidChanges;
import edu.nornedor.cit.idm.servers.WdRaasWorkerData;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayAccountMissingException;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import workday.com.bsvc.CustomIdentifierDataType;

/**
 * Tests in this class share two pieces of static state: the cached instance below and the
 * affiliation factory held on Affiliation, which some tests swap out and must put back in a
 * finally block.
 */
public class WorkdayTest extends TestCase {

  /**
   * Null until getInstance first runs; after that every test calling getInstance, or using this
   * field directly, talks to the same object, so a setting changed by one test stays in effect for
   * later ones.
   */
  private static WorkdayInterface instance = null;

  @Test
  public void lookupI9Completed_badEmpl() throws Exception {
    try {
      // An identifier that is not an emplid must make the lookup throw NotFoundException; reaching
      // the next line means a result came back and the test fails with that result in the message.
      I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid("notReallyAnEmplid");
      Assert.fail("expected an exception, but instead got: " + ans);
    } catch (NotFoundException nfe) {
      l.info("correctly received expected exception: " + nfe);
    }
  }

  @Test
  public void lookupI9Completed_yes() throws Exception {
    String emplid = "1300648";
    // This emplid is expected to have a completed I-9; the block below also requires at least one
    // paid job.
    I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid(emplid);
    Assert.assertEquals(true, ans.isI9Completed());
    {
      PersonInfo wdRec = instance.lookupWorkerData(emplid);
      wdRec.dump();
      // hasOnlyUnpaidJobs must be false, so a record with a completed I-9 is also expected to
      // carry a paid job.
      Assert.assertEquals(false, wdRec.hasOnlyUnpaidJobs());
    }
  }

  @Test
  public void lookupI9Completed_yesAndHasDate() throws Exception {
    String emplid = "3870378";
    // Same checks as the previous test, on a second record whose I-9 also carries a completion
    // date.
    I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid(emplid);
    Assert.assertEquals(true, ans.isI9Completed());
    {
      PersonInfo wdRec = instance.lookupWorkerData(emplid);
      wdRec.dump();
      Assert.assertEquals(false, wdRec.hasOnlyUnpaidJobs());
    }
  }

  @Test
  public void lookupI9Completed_no() throws Exception {
    String emplid = "2964260";
    I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid(emplid);
    // The negative case: this record's I-9 must report not completed.
    Assert.assertEquals(false, ans.isI9Completed());
  }

  @Test
  public void lookupI9Completed_hireInitiator() throws Exception {
    String emplid = "4403147";
    I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid(emplid);
    // The hire initiator is reported as a netid rather than an emplid, so the check is against the
    // expected account name.
    Assert.assertEquals("tuser2", ans.getHireInitiatorNetid());
  }

  @Test
  public void unpaidJobs() throws Exception {
    String emplid = "4369019";
    // as of this date, 4369019 should have only unpaid jobs
    Date asOf = createDate(2016, 2, 22);

    PersonInfo wdRec = instance.lookupWorkerData(emplid, asOf);
    // Exactly one job is expected on that date; with a second paid job present, the next assertion
    // would fail.
    Assert.assertEquals(1l, wdRec.getJobs().size());
    Assert.assertEquals(true, wdRec.hasOnlyUnpaidJobs());
  }
  
  
  @Test
  public void manuallyLookupI9CompletionAndHireInitiatorInfo() throws Exception {
    String emplid = "1026737";
    I9CompletionAndHireInitiatorInfo ans = instance.lookupI9AndHireInitiatorInfoForEmplid(emplid);
    // Makes no assertion; it passes unless the lookup throws, and it exists to inspect the logged
    // result.
    l.info(ans);
  }


  @Test
  public void timeoutWorks() throws Exception {
    String emplid = "1026737";
    // The emplid-change window spans the day before through the day after now, so the query covers
    // the present moment.
    Date yesterday = createDateXDaysFromNow(-1);
    Date tomorrow = createDateXDaysFromNow(1);

    // Uses a private instance so the one-millisecond timeouts set below never reach the shared
    // instance used by other tests.
    WorkdayInterface w = getFreshInstance();
    // first, just make sure the two basic operations work successfully.
    w.lookupWorkerData(emplid);
    w.lookupEmplidChanges(yesterday, tomorrow);

    /*  test for person lookup */
    w.setPersonLookupWebserviceTimeoutMs(1);
    try {
      w.lookupWorkerData(emplid);
      Assert.fail("lookup didn't timeout when we expected it to!");
    } catch (WebServiceException ex) {
      l.info("got the expected timeout, this is good: " + ex);
    }
    w.lookupEmplidChanges(yesterday, tomorrow);

    /* test for batch webservice timeout */
    w.setBatchWebserviceTimeoutMs(1);
    try {
      w.lookupWorkerData(emplid);
      Assert.fail("lookup didn't timeout when we expected it to!");
    } catch (WebServiceException ex) {
      l.info("got the expected timeout, this is good: " + ex);
    }
    try {
      w.lookupEmplidChanges(yesterday, tomorrow);
      Assert.fail("lookup didn't timeout when we expected it to!");
    } catch (WebServiceException ex) {
      l.info("got the expected timeout, this is good: " + ex);
    }

    // Restoring only the person-lookup timeout to 30 s lets the worker lookup succeed again, while
    // the emplid-change query still times out at 1 ms.
    w.setPersonLookupWebserviceTimeoutMs(30000);
    w.lookupWorkerData(emplid);
    try {
      w.lookupEmplidChanges(yesterday, tomorrow);
      Assert.fail("lookup didn't timeout when we expected it to!");
    } catch (WebServiceException ex) {
      l.info("got the expected timeout, this is good: " + ex);
    }

    // Once the batch timeout is 60 s, both calls must succeed, showing that each setter changes
    // only its own channel.
    w.setBatchWebserviceTimeoutMs(60000);
    w.lookupWorkerData(emplid);
    w.lookupEmplidChanges(yesterday, tomorrow);
  }
    
  
  @Test
  public void lookupWorkerDataNotFound() {
    String emplid = "1026737ThisDoesntExist";
    try {
      WorkdayInterface w = getInstance();
      // Any outcome other than NotFoundException fails: a returned record reaches the error lines,
      // and any other exception is routed to unexpectedException.
      w.lookupWorkerData(emplid, new Date());
      l.error("emplid [" + emplid + "] was found? this is an error (expected NotFoundException).");
      Assert.fail("emplid [" + emplid + "] was found? this is an error (expected NotFoundException).");
    } catch (NotFoundException nfe) {
      l.info("emplid [" + emplid + "] not found (this is the expected behavior): " + nfe);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void whatHappensWhenItTimesOut() {
    String emplid = "1026737";

    WdRaasWorkerData wdObj = null;
    try {
      Workday w = (Workday) getInstance();
      // Reaches the worker-data client inside the shared instance by casting, because the timeout
      // setter used here is on that concrete class.
      wdObj = (WdRaasWorkerData) w.getRaasWorkerData();
      final int tenMillis = 10;
      // A 10 ms limit is expected to make the lookup below throw WebServiceException, which the
      // first catch accepts.
      wdObj.setTimeoutInMillis(tenMillis);

      w.lookupWorkerData(emplid, new Date());
    } catch (WebServiceException e) {
      l.info("got an expected WebServiceException", e);
    } catch (Exception ex) {
      unexpectedException(ex);
    } finally {
      // The finally block puts back a 30 s limit on the shared instance; without it, every later
      // test using getInstance would inherit the 10 ms timeout.
      final int thirtySeconds = 30 * 1000;
      wdObj.setTimeoutInMillis(thirtySeconds);
    }
  }
  
  @Test
  public void lookupAccountNameByEmplid() {
    String emplid = "1026737";
    String expectUsername = "tuser1";
    try {
      WorkdayInterface w = getInstance();
      // The account name is resolved from the emplid and must equal the expected netid exactly.
      String gotUsername = w.lookupAccountNameByEmplid(emplid);
      Assert.assertEquals(expectUsername, gotUsername);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void lookupSomebodyWithJobsButShouldntGetNotification() {
    String emplid = "2261787";
    // Createdate is given year, month and day; on that date the record is expected to hold one
    // job.
    Date when = createDate(2014, 2, 16);
    try {
      WorkdayInterface w = getInstance();
      PersonInfo pi = w.lookupWorkerData(emplid, when);
      Assert.assertEquals(1, pi.getJobs().size());
      // That one job must not be one that could need new-hire communication, and the primary
      // affiliation must be academic.
      Assert.assertEquals(false, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
      Assert.assertEquals("academic", pi.getPrimaryAffiliation().getType());
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void lookupSomebodyWhoCouldPossiblyGetNotification() {
    String emplid = "1026737";
    Date when = createDate(2014, 3, 21);
    try {
      WorkdayInterface w = getInstance();
      PersonInfo pi = w.lookupWorkerData(emplid, when);
      Assert.assertEquals(1, pi.getJobs().size());
      // The contrasting case: on its own date this record's single job could need new-hire
      // communication, and the primary affiliation must be staff.
      Assert.assertEquals(true, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
      Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void lookupOrgRoleMembersByRole() {
    String orgRoleId = "Hire Initiator";
    String expectMemberEmplid = "2482220";
    try {
      WorkdayInterface w = getInstance();
      // Times the query so the logged size and elapsed milliseconds show how costly a whole-role
      // lookup is.
      Stopwatch timer = new Stopwatch();
      timer.tic();
      List<WdOrgRoleInfo> list = w.lookupOrgRoleMembersByRole(orgRoleId);
      int elapsedMillis = timer.toc();
      l.info("emplid/role/org assignment tuples for role [" + orgRoleId + "]: " + list.size() + " - elapsed time: " + elapsedMillis);
      boolean foundRina = false;
      // Scans every assignment returned for the role, setting the flag when the expected member's
      // emplid appears.
      for (WdOrgRoleInfo assignment : list) {
        l.info(assignment);
        if (assignment.getEmplid().equals(expectMemberEmplid)) {
          foundRina = true;
        }
      }
      // The role must have at least one member and must include the expected emplid.
      Assert.assertTrue(list.size() > 0);
      Assert.assertTrue(foundRina);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void lookupOrgRoleMembersByRoleNotFound() {
    try {
      WorkdayInterface w = getInstance();
      // An unknown role name must raise NotFoundException rather than return an empty list.
      List<WdOrgRoleInfo> list = w.lookupOrgRoleMembersByRole("This isn't really an org role!");
      l.error("expected NotFoundException, but got list of size " + list.size());
      Assert.fail("got erroneous results for nonexistant org role");
    } catch (NotFoundException nfe) {
      l.info("correctly received NotFoundException for nonexistant org role: " + nfe);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void spotCheckSomeEmeritus() {
    try {
      WorkdayInterface wd = getInstance();
      // Records expected to be emeritus; the loops below count every mismatch instead of stopping
      // at the first.
      String[] yes = {
              "1000075",
              "1010072",
              "1000528",
              "1000320",
              "1000382",
              "1004438",
              "1007676",
              "1008683",
              "1009017",
              "1009435",
              "1009759",
              "1009799",
              "1282363",
              };
      // Records expected not to be emeritus.
      String[] no = {
              "1026737",
              "1841665",
              "1007212",
              "1009681",
              "1009692",
      };
      int errors = 0;
      for (String emplid : yes) {
        PersonInfo pi = wd.lookupWorkerData(emplid);
        boolean emer = pi.isEmeritus();
        l.info(pi + " : " + emer + " " + (emer ? "PASS" : "FAIL"));
        // Counting errors instead of asserting in the loop lets every record be logged with PASS
        // or FAIL before the single assertion below.
        if (! emer) errors++;
      }
      for (String emplid: no) {
        PersonInfo pi = wd.lookupWorkerData(emplid);
        boolean emer = pi.isEmeritus();
        l.info(pi + " : " + emer + " " + (!emer ? "PASS" : "FAIL"));
        if (emer) errors++;
      }
      // Passes only when all eighteen records matched their expected emeritus status.
      Assert.assertEquals(0, errors);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void lookupAccountNameByEmplidNotFound() {
    // The flag becomes true only in the NotFoundException branch, so both a returned username and
    // any other exception leave it false and fail the final assertion.
    boolean ok = false;
    String emplid = "10267379999";
    try {
      WorkdayInterface w = getInstance();
      String gotUsername = w.lookupAccountNameByEmplid(emplid);
      l.error("While looking up account name for emplid["+emplid+"], expected not-found, erroneously got username: " + gotUsername);
      ok = false;
    } catch (NotFoundException e) {
      l.info("emplid [" + emplid + "] not found (this is the expected behavior): " + e);
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void lookupWorkerData() {
    boolean ok = false; 
    String emplid = "1026737";
    try {
      WorkdayInterface w = getInstance();
      PersonInfo info = w.lookupWorkerData(emplid, new Date());
      info.dump();
      // The emplid is compared ignoring case, so a returned emplid that differs only in letter
      // case still passes.
      Assert.assertTrue(emplid.equalsIgnoreCase(info.getEmplid()));
      Assert.assertEquals(false, info.hasOnlyUnpaidJobs());
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void lookupWorkerDataAsOfDate() {
    String emplid = "3472588";
    // Looks the record up as of a fixed past date instead of now, checking that historical lookups
    // return the same person.
    Date asOf = createDate(2013, 4, 3);
    try {
      WorkdayInterface w = getInstance();
      PersonInfo info = w.lookupWorkerData(emplid, asOf);
      info.dump();
      Assert.assertTrue(emplid.equalsIgnoreCase(info.getEmplid()));
    } catch (Exception e) {
      unexpectedException(e);
    }
  }
  
  
  public void investigateStaffDeprovIssue() {
    String emplid = "1014488";
    Calendar calendar = Calendar.getInstance();
    // Builds two dates from separate Calendar instances: one ninety days ahead of now and one
    // thirty days back.
    calendar.add(Calendar.DAY_OF_MONTH, 90);
    Date todayPlus90 = calendar.getTime();
    calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, -30);
    Date todayMinus30 = calendar.getTime();
    try {
      WorkdayInterface w = getInstance();
      // check how things look 30 days ago
      PersonInfo info = w.lookupWorkerData(emplid, todayMinus30);
      // Walks non-student jobs in ranked order and stops at the first one not hidden in the
      // provisioning master, logging that the person has such a position.
      for (Job j : info.getNonStudentJobsInRankedOrder()) {
        if (! j.isHiddenInProvMaster()) {
          l.debug(info + " has position within last 30 days");
          break;
        }
      }
      // check how things look 90 days from now
      info = w.lookupWorkerData(emplid, todayPlus90);
      // The same scan as of ninety days ahead, to see whether any future position would count.
      for (Job j : info.getNonStudentJobsInRankedOrder()) {
        if (! j.isHiddenInProvMaster()) {
          l.debug(info + " has future positions IdM cares about");
          break;
        }
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  @Test
  public void lookupCuasEmailObjByEmplid() {
    String emplid = "1026737";
    String expectThisEmail = "tuser1@university.example";
    try {
      WorkdayInterface w = getInstance();
      // mild hack to make sure we get a dumb/naked affiliation object
      AffiliationFactory oldAffiliationFactory = Affiliation.getAffiliationFactory();
      Affiliation.setAffiliationFactory(null);
      EmailAddress info;
      try {
        info = w.lookupCuasEmailObjByEmplid(emplid);
      } finally {
        Affiliation.setAffiliationFactory(oldAffiliationFactory);
      }
      l.info(info);
      // The returned email object exposes the address under the key Email.
      Assert.assertEquals(expectThisEmail, info.get("Email"));
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  @Test
  public void lookupWorkerDataChanges() {
    boolean ok = false;
    try {
      WorkdayInterface w = getInstance();
      Stopwatch timer = new Stopwatch(getClass().getSimpleName());
      Calendar cal = Calendar.getInstance();
      // Calendar months start at zero, so 5 - 1 gives index 4, which Calendar reads as May;
      // seconds are set to zero, but milliseconds carry over from the current time.
      cal.set(2013, 5 - 1, 18, 0, 0, 0); Date from = cal.getTime();
      cal.set(2013, 5 - 1, 20, 0, 0, 0); Date until = cal.getTime();
      l.info("looking up worker changes in range: " + from + " through " + until + " (this may take a while) ... ");
      timer.tic();
      // Polling a two-day window can be slow, hence the timer and the log message before the call.
      ArrayList<WorkerDataChangeInfo> foo = w.lookupWorkerDataChanges(from, until);
      // The timer returns milliseconds; multiplying by .001 turns, for example, 4500 ms into 4.5
      // seconds.
      l.info(foo.size() + " changes found in " + (.001 * timer.toc()) + " seconds: ");
      Set<String> distinctValidEmplids = new HashSet<String>();
      Set<String> distinctInvalidEmplids = new HashSet<String>();
      Set<String> distinctBpTypes = new HashSet<String>();
      for (WorkerDataChangeInfo thisChange : foo) {
            l.info(thisChange);
            String emplid = thisChange.getEmplid();
            // String.matches must match the whole string, so only exactly seven digits count as
            // valid: 1026737 passes, while 1026737ThisDoesntExist or an eight-digit value falls
            // into the invalid set.
            if (emplid.matches("[0-9]{7}")) {
              distinctValidEmplids.add(emplid);
            } else {
              distinctInvalidEmplids.add(emplid);
            }
            // Collects the distinct business process types seen in the window for the summary
            // lines below.
            distinctBpTypes.add(thisChange.getBusinessProcessType());
      }
      l.info("distinct valid emplids: " + distinctValidEmplids.size());
      l.info("distinct invalid emplids: " + distinctInvalidEmplids.size());
      l.info("distinct BP types: " + distinctBpTypes.size() + " - " + distinctBpTypes);
      // The test checks only that the query completes; the counts are logged but not asserted.
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void lookupEmplidChanges() {
    boolean ok = false;
    try {
      WorkdayInterface w = getInstance();
      Calendar cal = Calendar.getInstance();
      // Months again use the zero-based Calendar index, so 8 - 1 and 9 - 1 give the window's start
      // and end months.
      cal.set(2012, 8 - 1, 5, 0, 0, 0); Date from = cal.getTime();
      cal.set(2012, 9 - 1, 1, 0, 0, 0); Date until = cal.getTime();
      l.info("looking up emplid changes in range: " + from + " through " + until + ":");
      ArrayList<WorkerDataChangeInfo> foo = w.lookupEmplidChanges(from, until);
      for (WorkerDataChangeInfo thisChange : foo) {
        l.info(thisChange);
      }
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void lookupSupervisoryOrgData() {
    boolean ok = false;
    try {
      WorkdayInterface w = getInstance();
      ArrayList<WdOrgInfo> info = w.lookupSupervisoryOrg();
      // A null or empty result leaves the flag false, so the final assertion fails without
      // reaching the top-level check.
      if (info == null || info.size() == 0) {
        ok = false;
      } else {
        ok = true;
        List<WdOrgInfo> topLevel = new ArrayList<WdOrgInfo>();
        for (WdOrgInfo thisOne : info) {
          l.info(thisOne);
          // An org with a null or empty superior reference is treated as a root of the hierarchy.
          if (thisOne.getSuperior_refid() == null || thisOne.getSuperior_refid().isEmpty()) {
            topLevel.add(thisOne);
          }
        }
        l.info("supervisory orgs found: " + info.size());
        l.info("top-level supervisory orgs found: " + topLevel.size());
        for (WdOrgInfo thisOne : topLevel) {
          l.info("top-level: " + thisOne);
        }
        // The number of roots found must equal the length of Workday.ROOT_ORGS.
        Assert.assertEquals(Workday.ROOT_ORGS.length, topLevel.size());
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  
  @Test
  public void writeNetidCheckThenPutBack() {
    boolean ok = false;
    String emplid = "1026737";
    // The test value must differ from the current netid and account name, otherwise the write
    // could not be told apart from no change.
    String newNetid = "tuser1tuser1";
    try {
      WorkdayInterface w = getInstance();
      PersonInfo originalInfo = w.lookupWorkerData(emplid, new Date());
      String originalNetid = originalInfo.getNetid();
      String originalAccountName = w.lookupAccountNameByEmplid(emplid);
      l.info("original netid: " + originalNetid);
      l.info("original account name: " + originalAccountName);

      // Throwing here sends the test to unexpectedException instead of passing a check that would
      // prove nothing.
      if (newNetid.equals(originalNetid)) {
        throw new Exception("the netid for [" + emplid + "] is already set to my test value, so cannot evaluate test!");
      }
      if (newNetid.equals(originalAccountName)) {
        throw new Exception("the accountName for [" + emplid + "] is already set to my test value, so cannot evaluate test!");
      }
      // One netid write is expected to update both the netid in worker data and the account name,
      // so both are checked afterwards.
      w.writeNetidByEmplid(newNetid, emplid);

      PersonInfo changedInfo = w.lookupWorkerData(emplid, new Date());
      String changedNetid = changedInfo.getNetid();
      String changedAccountName = w.lookupAccountNameByEmplid(emplid);
      l.info("netid after change: " + changedNetid);
      Assert.assertTrue(newNetid.equals(changedNetid));
      Assert.assertTrue(newNetid.equals(changedAccountName));

      // Restores the original netid; the assertions after it require both views to return to their
      // values from before the test.
      w.writeNetidByEmplid(originalNetid, emplid);

      PersonInfo revertedInfo = w.lookupWorkerData(emplid, new Date());
      String revertedNetid = revertedInfo.getNetid();
      String revertedAccountName = w.lookupAccountNameByEmplid(emplid);
      l.info("netid after reverting: " + revertedNetid);
      Assert.assertTrue(originalNetid.equals(revertedNetid));
      Assert.assertTrue(originalAccountName.equals(revertedAccountName));

      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void writeCuasEmailNotFound() {
    boolean ok = false;
    // The suffix makes the value impossible as an emplid, so writing a CUAS email for it must
    // raise NotFoundException.
    String emplid = "1026737ThisDoesntExist";
    String newCuas = "tuser1@university.example";
    try {
      WorkdayInterface w = getInstance();
      w.writeCuasEmailByEmplid(newCuas, emplid);
      l.error("emplid [" + emplid + "] was found? this is an error (expected NotFoundException).");
      ok = false;
    } catch (NotFoundException nfe) {
      l.info("emplid [" + emplid + "] not found (this is the expected behavior): " + nfe);
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void inactivateCuasEmailNotFound() {
    boolean ok = false;
    String emplid = "1026737ThisDoesntExist";
    try {
      WorkdayInterface w = getInstance();
      // Inactivation for an unknown emplid must also raise NotFoundException.
      w.inactivateCuasEmailByEmplid(emplid);
      l.error("emplid [" + emplid + "] was found? this is an error (expected NotFoundException).");
      ok = false;
    } catch (NotFoundException nfe) {
      l.info("emplid [" + emplid + "] not found (this is the expected behavior): " + nfe);
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void inactivateCuasEmailByEmplidThenPutBack() {
    boolean ok = false;
    String emplid = "1026737";
    try {
      WorkdayInterface w = getInstance();
      PersonInfo info = w.lookupWorkerData(emplid, new Date());
      EmailAddress existingCuasObj = info.getCuasEmail();
      // The test needs a visible CUAS address to start from; a hidden one would make the
      // inactivation check meaningless.
      if (! existingCuasObj.isVisible()) {
        throw new Exception("Existing CUAS for " + emplid + " is not visible, so we can't evaluate test! " + existingCuasObj);
      }
      String existingCuas = existingCuasObj.get();

      w.inactivateCuasEmailByEmplid(emplid);
      PersonInfo infoAfter = w.lookupWorkerData(emplid, new Date());
      EmailAddress cuasObjAfter = infoAfter.getCuasEmail();
      // while the address is no longer visible, the actual email address should remain
      Assert.assertTrue(! cuasObjAfter.isVisible());
      // After inactivation the address text and its primary flag must be unchanged; only
      // visibility changes.
      Assert.assertTrue(cuasObjAfter.get().equals(existingCuasObj.get()));
      Assert.assertTrue(cuasObjAfter.isPrimary() == existingCuasObj.isPrimary());

      // put it back
      w.writeCuasEmailByEmplid(existingCuas, emplid);
      PersonInfo infoAfterAfter = w.lookupWorkerData(emplid, new Date());
      EmailAddress cuasObjAfterAfter = infoAfterAfter.getCuasEmail();
      // the restored object should 'may be same' as the original object
      Assert.assertTrue(existingCuasObj.jerryThinksMayBeSameAs(cuasObjAfterAfter));
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void writeCuasEmailBadEmplid() {
    boolean ok = false;
    String emplid = "1026737ThisDoesntExist";
    String cuasEmail = "tuser1@university.example";
    try {
      WorkdayInterface w = getInstance();
      w.writeCuasEmailByEmplid(cuasEmail, emplid);
      l.error("emplid [" + emplid + "] was found? this is an error (expected NotFoundException).");
      ok = false;
    } catch (NotFoundException nfe) {
      l.info("emplid [" + emplid + "] not found (this is the expected behavior): " + nfe);
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void writeCuasEmailBadEmailFormat() {
    boolean ok = false;
    String emplid = "1026737";
    // A value with no @ sign must be rejected with EmailFormatException before anything is
    // written.
    String badEmail = "foo";
    try {
      WorkdayInterface w = getInstance();
      w.writeCuasEmailByEmplid(badEmail, emplid);
      l.error("setting malformed email [" + badEmail + "] worked? this is an error (expected EmailFormatException).");
      ok = false;
    } catch (EmailFormatException e) {
      l.info("failed to set malformed email [" + badEmail + "] (this is the expected behavior): " + e);
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }
  
  
  @Test
  public void writeCuasEmailByEmplidCheckThenSetBack() {
    boolean ok = false;
    String emplid = "1026737";
    String changeCuasEmailTo = "other.tester@mail.example";
    try {
      WorkdayInterface w = getInstance();
      PersonInfo info = w.lookupWorkerData(emplid, new Date());
      List<EmailAddress> oldEmailList = info.getEmails();
      boolean alreadyHadCuasEmail = false;
      String oldCuasEmail = null;
      // A record with no CUAS email throws NotFoundException from getCuasEmail; catching it
      // records that state so the revert step knows whether to restore or inactivate.
      try {
        oldCuasEmail = info.getCuasEmail().get();
        alreadyHadCuasEmail = true;
      } catch (NotFoundException e) {
        alreadyHadCuasEmail = false;
      }
      l.info("Original CUAS email for [" + emplid + "]: " + oldCuasEmail);

      // If the CUAS email already equals the test value, the write would change nothing, so the
      // test aborts instead.
      if (alreadyHadCuasEmail && changeCuasEmailTo.equals(oldCuasEmail)) {
        throw new Exception("Cannot evaluate test because CUAS email for this user is already equal to the test value i'm supposed to change it to.");
      }

      w.writeCuasEmailByEmplid(changeCuasEmailTo, emplid);

      PersonInfo infoAfter = w.lookupWorkerData(emplid, new Date());
      List<EmailAddress> newEmailList = infoAfter.getEmails();
      String newCuasEmail = infoAfter.getCuasEmail().get();
      l.info("New CUAS email for [" + emplid + "]: " + newCuasEmail);

      EmailAddress newCuasEmailObject = infoAfter.getCuasEmail();
      Assert.assertTrue(newCuasEmail.equals(newCuasEmailObject.get()));
      Assert.assertTrue(newCuasEmail.equals(changeCuasEmailTo));
      // Replacing an existing CUAS email must keep the number of email entries the same, while
      // adding a first one must grow it by exactly one.
      if (alreadyHadCuasEmail) {
        Assert.assertTrue(oldEmailList.size() == newEmailList.size());
      } else {
        Assert.assertTrue(oldEmailList.size() + 1 == newEmailList.size());
      }

      // check new digest of contact list with old digest of contact list:
      // every email in the new list should match either the new CUAS email
      // or one of the emails in the old list
      for (Attribute thisNewAttr : newEmailList) {
        EmailAddress thisNewEmail = (EmailAddress) thisNewAttr;
        boolean thisEmailOk = false;
        l.info("Checking [" + thisNewEmail.toString() + "]");
        if (thisNewEmail.jerryThinksMayBeSameAs(newCuasEmailObject)) {
          thisEmailOk = true;
        } else {
          for (Attribute thisOldAttr: oldEmailList) {
            EmailAddress thisOldEmail = (EmailAddress) thisOldAttr;
            if (thisNewEmail.jerryThinksMayBeSameAs(thisOldEmail)) {
              thisEmailOk = true;
              break;
            }
          }
        }
        Assert.assertTrue(thisEmailOk);
      }


      {
        // The single-purpose lookup of the visible CUAS email must agree with the value read from
        // the full record.
        String oneHitCuasEmail = w.lookupVisibleCuasEmailByEmplid(emplid);
        Assert.assertTrue(oneHitCuasEmail.equals(newCuasEmail));
      }

      // Restores the starting state: write back the old address, or inactivate when there was none
      // before.
      if (alreadyHadCuasEmail) {
        w.writeCuasEmailByEmplid(oldCuasEmail, emplid);
      } else {
        w.inactivateCuasEmailByEmplid(emplid);
      }

      PersonInfo revertedInfo = w.lookupWorkerData(emplid, new Date());
      // getCuasEmail is expected to return an object here even in the no-prior-email case, because
      // inactivation keeps the address and only hides it.
      String revertedCuasEmail = revertedInfo.getCuasEmail().get();
      l.info("Reverted CUAS email for [" + emplid + "]: " + revertedCuasEmail);
      if (alreadyHadCuasEmail) {
        Assert.assertTrue(revertedCuasEmail.equals(oldCuasEmail));
      } else {
        Assert.assertTrue(! revertedInfo.getCuasEmail().isVisible());
      }

      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void lookupAllEmplidsInWorkday() {
    try {
      WorkdayInterface wd = getInstance();

      Set<String> allEmplids = wd.lookupAllEmplidsInWorkday();
      l.info("found " + allEmplids.size() + " emplids in workday");
      // Any result of 100 or fewer emplids is taken as a failed or truncated listing.
      Assert.assertTrue(allEmplids.size() > 100);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void scramblePasswordByEmplid() {
    try {
      WorkdayInterface wd = getInstance();
      // Passes as long as scrambling the password for the test emplid raises no exception.
      wd.scramblePasswordByEmplid("1026737");
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void scramblePasswordByEmplidNotFound() {
    try {
      WorkdayInterface wd = getInstance();
      try {
        // Scrambling for an emplid that does not exist must raise NotFoundException; the inner
        // catch keeps it from reaching unexpectedException.
        wd.scramblePasswordByEmplid("1026737ThisDoesntExist");
        Assert.fail("scrambled for nonexistant account! (expected exception)");
      } catch (NotFoundException nfe) {
        l.info("received expected exception: " + nfe);
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  public void lookAtJobMappingsToDirectory() {
    boolean ok = false;

    String emplids[] = {
        "1008609", "1026737", "2282157", "2282023", "2126607",
    };
    try {
      WorkdayInterface w = getInstance();

      // For each listed emplid, logs every job with the field values read under each job-data key,
      // to compare them against their directory fields.
      for (String emplid : emplids) {
        PersonInfo info = w.lookupWorkerData(emplid);
        l.info("");
        l.info(" -- Emplid: " + emplid + " - jobs: -- ");
        for (Job thisJob : info.getJobs()) {
          l.info(thisJob.allToString());
          l.info("pri_efftd: " + thisJob.getEffdt());
          l.info("pri_jobcode: " + thisJob.get("Job Code"));
          // The employee type is derived from the student-job flag: Student when it is set,
          // Employee otherwise.
          l.info("pri_employee_type: " + (thisJob.isStudentJob() ? "Student" : "Employee"));
          l.info("pri_post_nbr: " + thisJob.get("Position ID"));
          l.info("pri_job_title: " + thisJob.get("Position Title"));
          l.info("pri_working_title: " + thisJob.get("Business Title"));
          l.info("pri_deptid: " + thisJob.get("Org ID"));
          l.info("pri_dept_name_long: " + thisJob.get("Org Name"));
        }
      }
      ok = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void ping() {
    boolean ok = false;
    try {
      WorkdayInterface wd = getInstance();
      // Ping returns the round-trip time in milliseconds; any exception is logged and leaves the
      // flag false.
      int elapsed = wd.ping();
      l.info("Is alive. Elapsed: " + elapsed + " ms");
      ok = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void writeNetidByEmplidWithoutDisablingNonShibLogin() {
    try {
      WorkdayInterface wd = getInstance();
      String emplid = "1026737";
      String netid = "tuser1";

      // check the existing acct name
      boolean needToWrite = false;
      // A failed lookup here is only logged; needToWrite stays false, so no write happens.
      try {
        String existingAcctName = wd.lookupAccountNameByEmplid(emplid);
        if (! existingAcctName.equals(netid)) {
          needToWrite = true;
        }
        l.info(emplid + " - existing acct name: " + existingAcctName);
      } catch (Exception e) {
        l.warn("while looking up existing account name", e);
      }

      // write the netid if this emplid doesn't already have this value
      if (needToWrite) {
        wd.writeNetidByEmplidWithoutDisablingNonShibLogin(netid, emplid);
        l.info(emplid + " - netid written: " + netid);
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }
  
  
  @Test
  public void writeNetidByEmplid() {
    try {
      WorkdayInterface wd = getInstance();
      String emplid = "1026737";
      String netid = "tuser1tuser1";
      String originalNetid = wd.lookupWorkerData(emplid).getNetid();
      // The finally block writes the original netid back even if the test write throws, so the
      // shared test record is not left with the test value.
      try {
        wd.writeNetidByEmplid(netid, emplid);
      } finally {
        wd.writeNetidByEmplid(originalNetid, emplid);
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  @Test
  public void isValid() {
    boolean ok = false;
    try {
      WdRaasWorkerData workerData = new WdRaasWorkerData();
      // A new worker-data client is invalid until domain, endpoint, username and password are all
      // set; three of the four are still not enough.
      Assert.assertTrue(! workerData.isValid());
      workerData.setDomain("foo");
      workerData.setEndpoint("foo");
      workerData.setUsername("foo");
      Assert.assertTrue(! workerData.isValid());
      workerData.setPassword("foo");
      // validity also depends on the affiliation factory being initialized
      Affiliation.setAffiliationFactory(new AffiliationFactory());
      Assert.assertTrue(workerData.isValid());
      Affiliation.setAffiliationFactory(null);
      Assert.assertTrue(! workerData.isValid());
      Config c = new Config("/unit-test.properties");
      // Loading the factory from the test properties restores validity and leaves the factory
      // installed for later tests.
      Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
      Assert.assertTrue(workerData.isValid());

      // The HR client needs an API version in addition to the same four settings before it counts
      // as valid.
      WdHumanResources hr = new WdHumanResources();
      Assert.assertTrue(! hr.isValid());
      hr.setDomain("foo");
      hr.setEndpoint("foo");
      hr.setApiVersion("foo");
      hr.setUsername("foo");
      Assert.assertTrue(! hr.isValid());
      hr.setPassword("foo");
      Assert.assertTrue(hr.isValid());

      // The emplid-change client follows the same rule as the worker-data client: invalid until
      // the password is set as well.
      WdRaasEmplidChanges emp = new WdRaasEmplidChanges();
      Assert.assertTrue(! emp.isValid());
      emp.setDomain("foo");
      emp.setEndpoint("foo");
      emp.setUsername("foo");
      Assert.assertTrue(! emp.isValid());
      emp.setPassword("foo");
      Assert.assertTrue(emp.isValid());

      // workday-specific checks: first make sure an arbitrary but necessary setter doesn't
      // make things valid
      WorkdayInterface wd = new Workday();
      // Setting one required endpoint on an empty Workday object must not be enough to make it
      // valid.
      wd.setEmplidChangesEndpoint("foo");
      Assert.assertTrue(! wd.isValid());

      // should be able to create a fully-baked instance using these methods
      wd = getFreshInstance();
      Assert.assertTrue(wd.isValid());

      // should be able to create a fully-baked instance using the properties file
      wd = new Workday(new Config("/unit-test.properties"));
      Assert.assertTrue(wd.isValid());

      ok = true;
    } catch (Exception e) {
      // Any exception, including a failed isValid assertion, is logged and clears the flag, so the
      // final assertion reports the failure.
      l.error(e);
      ok = false;
    }
    Assert.assertTrue(ok);
  }

  
  @Test
  public void lookupExistingCustomIdsByEmplid() {
    String emplid = "1026737";
    try {
      Workday w = (Workday) getInstance();
      // Custom IDs are read through the HR client inside the shared instance, reached by casting
      // to the concrete Workday class.
      WdHumanResources hr = w.getWdHumanResources();
      List<CustomIdentifierDataType> existingCustomIds = hr.lookupExistingCustomIdsByEmplid(emplid);
      for (CustomIdentifierDataType custId : existingCustomIds) {
        // Each custom ID is logged as its type name followed by its value.
        l.info(custId.getCustomIDTypeReference().getCustomIDTypeName() + ": " + custId.getCustomID());
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  public void manualInactivateCuasEmailByEmplid() {
    String emplid = "1026737";
    try {
      WorkdayInterface w = getInstance();
      w.inactivateCuasEmailByEmplid(emplid);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }  
  
  
  public void manualWriteCuasEmailByEmplid() {
    String emplid = "1026737";
    String changeCuasEmailTo = "tuser1@university.example";
    try {
      WorkdayInterface w = getInstance();
      w.writeCuasEmailByEmplid(changeCuasEmailTo, emplid);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }
  
  
  @Test
  public void lookupExistingCustomIdsByEmplidAsOfDate() {
    String emplid = "1026737";
    try {
      Workday w = (Workday) getInstance();
      WdHumanResources hr = w.getWdHumanResources();

      Date now = new Date();
      // Three hours in milliseconds is 1000 * 60 * 60 * 3 = 10,800,000; the long literal keeps the
      // whole product in long arithmetic.
      Date threeHoursAgo = new Date(now.getTime() - 1000l*60*60*3);
      // Fetches the custom IDs twice, as of now and as of three hours earlier, so the logs show
      // whether a recent change is visible at both times.
      List<CustomIdentifierDataType> existingCustomIds = hr.lookupExistingCustomIdsByEmplid(emplid, now);
      for (CustomIdentifierDataType custId : existingCustomIds) {
        l.info("Now: " + custId.getCustomIDTypeReference().getCustomIDTypeName() + ": " + custId.getCustomID());
      }

      List<CustomIdentifierDataType> existingCustomIdsThreeHoursAgo = hr.lookupExistingCustomIdsByEmplid(emplid, threeHoursAgo);
      for (CustomIdentifierDataType custId : existingCustomIdsThreeHoursAgo) {
        l.info("threeHoursAgo: " + custId.getCustomIDTypeReference().getCustomIDTypeName() + ": " + custId.getCustomID());
      }

    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  
  public void currentAndFutureWorkdayAffiliations() throws Exception {
    WorkdayInterface w = getInstance();
    final String emplid = "3849267";
    PersonInfo wdInfoNow = w.lookupWorkerData(emplid);
    l.info("as of now, " + emplid + " has WD affiliations: " + wdInfoNow.getAffiliations());

    // When the hire is future-dated, the record is looked up again as of the date stored under
    // Workday Hire Date to show the affiliations that will apply then.
    if (wdInfoNow.hasFutureEffectiveHire()) {
      Date futureHireDate = wdInfoNow.getDate("Workday Hire Date");
      l.info("noticed that " + emplid + " has future effective dated hire on " + futureHireDate + " ... ");
      PersonInfo wdInfoOnFutureHireDate = w.lookupWorkerData(emplid, futureHireDate);
      l.info("as of future hire date (" + futureHireDate + "), " + emplid + " has WD affiliations: " + wdInfoOnFutureHireDate.getAffiliations());
    }

    int xDays = 90;
    // One day is 86,400,000 ms; times 90 this gives 7,776,000,000, which exceeds the int range,
    // and the long factor makes the product long so it does not overflow.
    final long oneDayInMillis = 1000l * 60l * 60l * 24l;
    Date xDaysFromNow = new Date(new Date().getTime() + (xDays * oneDayInMillis));
    PersonInfo wdInfoXDaysFromNow = w.lookupWorkerData(emplid, xDaysFromNow);
    l.info("as of x-days-out date (" + xDaysFromNow + "), " + emplid + " has WD affiliations: " + wdInfoXDaysFromNow.getAffiliations());
  }

  @Test
  public void lookupRescindsAndCorrections() {
    try {
      WorkdayInterface w = getInstance();
      Stopwatch timer = new Stopwatch(getClass().getSimpleName());
      // look for past events
      Calendar cal = Calendar.getInstance();
      // Defines a three-hour window within one day; rescinds are looked up from its start alone,
      // while corrections use both ends.
      cal.set(2013, 2 - 1, 18, 14, 0, 0);
      Date from = cal.getTime();
      cal.set(2013, 2 - 1, 18, 17, 0, 0);
      Date until = cal.getTime();

      l.info("looking for rescinds completed on [" + from + "] ... ");
      timer.tic();
      List<WorkdayEventRescindInfo> rescinds = w.lookupRescinds(from);
      int elapsedMillis = timer.toc();
      l.info("found in " + elapsedMillis + "ms: " + rescinds.size() + " rescinds.");

      l.info("polling for corrections between [" + from + "] and [" + until + "] ... ");
      timer.tic();
      List<WorkdayEventCorrectionInfo> corrections = w.lookupCorrections(from, until);
      elapsedMillis = timer.toc();
      l.info("found in " + elapsedMillis + "ms: " + corrections.size() + " corrections");

      // Results are only logged; the test passes as long as both queries complete.
      for (WorkdayEventRescindInfo rescind : rescinds) {
        l.info("  rescind  " + rescind);
      }
      for (WorkdayEventCorrectionInfo correction : corrections) {
        l.info("  correction  " + correction);
      }
    } catch (Exception e) { unexpectedException(e); }
  }


  @Test
  public void syncWorkdayNetidAndCuas() {
    String emplid = "1026737";
    String expectNetid = "tuser1";
    String expectCuas = expectNetid + "@university.example";
    String expectMailRouting = expectNetid + "@exchange.university.example";
    // CUAS visibility is expected exactly when mail routing is non-empty: the expected routing is
    // set, so its CUAS should be visible.
    boolean expectCuasVisible = ! expectMailRouting.isEmpty();

    // The bad state uses a doubled netid and empty mail routing, so badCuasVisible comes out false
    // and the bad CUAS text is not checked after the first sync.
    String badNetid = expectNetid + expectNetid;
    String badCuas = "other.tester@mail.example";
    String badMailRouting = "";
    boolean badCuasVisible = ! badMailRouting.isEmpty();

    // this is the stuff we're trying to sync to workday
    PersonInfo correctInfo = new PersonInfo();
    // Only emplid, netid and mail routing are filled in; these are the fields the sync is given as
    // the desired state.
    correctInfo.put("Emplid", emplid);
    correctInfo.put("Netid", expectNetid);
    correctInfo.put("Email Routing", expectMailRouting);

    // this is the temporary and erroneous state we'll set WD to be in.
    PersonInfo badInfo = new PersonInfo();
    badInfo.put("Emplid", emplid);
    badInfo.put("Netid", badNetid);
    badInfo.put("Email Routing", badMailRouting);

    try {
      WorkdayInterface wd = getInstance();
      // The record must start in the expected correct state, otherwise the later sync back to it
      // would prove nothing.
      PersonInfo originalInfo = wd.lookupWorkerData(emplid);
      Assert.assertEquals(expectNetid, originalInfo.getNetid());
      if (expectCuasVisible) {
        Assert.assertEquals(expectCuasVisible, originalInfo.getCuasEmail().isVisible());
        Assert.assertEquals(expectCuas, originalInfo.getCuasEmail().get("Email"));
      } else {
        // When no visible CUAS is expected, a missing CUAS entry is also acceptable, so
        // NotFoundException is swallowed.
        try {
          Assert.assertEquals(expectCuasVisible, originalInfo.getCuasEmail().isVisible());
        } catch (NotFoundException e) { }
      }

      // The desired state comes first and the current state second; here the sync pushes the
      // record into the bad state on purpose.
      wd.syncWorkdayNetidAndCuas(badInfo, originalInfo);

      PersonInfo brokenInfo = wd.lookupWorkerData(emplid);
      Assert.assertEquals(badNetid, brokenInfo.getNetid());
      if (badCuasVisible) {
        Assert.assertEquals(badCuasVisible, brokenInfo.getCuasEmail().isVisible());
        Assert.assertEquals(badCuas, brokenInfo.getCuasEmail().get("Email"));
      } else {
        try {
          Assert.assertEquals(badCuasVisible, brokenInfo.getCuasEmail().isVisible());
        } catch (NotFoundException e) { }
      }

      // Syncing back from the broken state must restore both the netid and the visible CUAS email.
      wd.syncWorkdayNetidAndCuas(correctInfo, brokenInfo);

      PersonInfo fixedInfo = wd.lookupWorkerData(emplid);
      Assert.assertEquals(expectNetid, fixedInfo.getNetid());
      if (expectCuasVisible) {
        Assert.assertEquals(expectCuasVisible, fixedInfo.getCuasEmail().isVisible());
        Assert.assertEquals(expectCuas, fixedInfo.getCuasEmail().get("Email"));
      } else {
        try {
          Assert.assertEquals(expectCuasVisible, fixedInfo.getCuasEmail().isVisible());
        } catch (NotFoundException e) { }
      }

      // break only the cuas address, then sync again
      wd.writeCuasEmailByEmplid(badCuas, emplid);

      PersonInfo brokenAgainInfo = wd.lookupWorkerData(emplid);
      Assert.assertEquals(expectNetid, brokenAgainInfo.getNetid());
      Assert.assertEquals(
        badCuas,
        brokenAgainInfo.getCuasEmail().get("Email")
      );

      // The freshly read broken record is passed as current state so the sync sees the wrong CUAS
      // email.
      wd.syncWorkdayNetidAndCuas(correctInfo, brokenAgainInfo);

      PersonInfo finalInfo = wd.lookupWorkerData(emplid);
      Assert.assertEquals(expectNetid, finalInfo.getNetid());
      if (expectCuasVisible) {
        Assert.assertEquals(expectCuasVisible, finalInfo.getCuasEmail().isVisible());
        Assert.assertEquals(expectCuas, finalInfo.getCuasEmail().get("Email"));
      } else {
        try {
          Assert.assertEquals(expectCuasVisible, finalInfo.getCuasEmail().isVisible());
        } catch (NotFoundException e) { }
      }

    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void checkIfNetidIsInWorkday() {
    String emplids[] = {
        "1026737"
    };
    int numMismatches = 0;
    try {
      WorkdayInterface wd = getInstance();
      for (String emplid : emplids) {
        // A missing account is reported as (none), which never equals a netid, so such a record
        // counts as a mismatch.
        String workdayAccount = "(none)";
        try {
          workdayAccount = wd.lookupAccountNameByEmplid(emplid);
        } catch (WorkdayAccountMissingException e) {
          // a missing account is reported as "(none)"
        }
        PersonInfo workdayInfo = wd.lookupWorkerData(emplid);
        String workdayNetid = workdayInfo.getNetid();
        String cuasEmail = "(none)";
        try {
          cuasEmail = workdayInfo.getCuasEmail().get();
        } catch (NotFoundException e) { }
        boolean mismatch = false;
        if (! workdayNetid.equals(workdayAccount)) {
          mismatch = true;
        }
        // A match requires the CUAS email to be the netid followed by the university domain; a
        // missing CUAS email also ends up as a mismatch.
        if (! cuasEmail.equals(workdayNetid + "@university.example")) {
          mismatch = true;
        }
        if (mismatch) numMismatches++;
        l.info(emplid + (mismatch ? " - MISMATCH" : "") + " - workday account name: " + workdayAccount +
                "; workday customid netid: " + workdayNetid + "; Primary Work email: " + cuasEmail);
      }
      // Mismatches are logged with their count; no assertion is made on them.
      if (numMismatches > 0) {
        l.error("number of mismatches: " + numMismatches);
      }
    } catch (Exception e) { unexpectedException(e); }
  }


  @Test
  public void disableNetidByEmplidThenPutBack() {
    String emplid = "1026737";
    String realNetid = "tuser1";
    try {
      WorkdayInterface wd = getInstance();
      // The test needs the real netid in place before disabling, in both the account name and the
      // worker data.
      Assert.assertEquals(realNetid, wd.lookupAccountNameByEmplid(emplid));
      Assert.assertEquals(realNetid, wd.lookupWorkerData(emplid).getNetid());
      wd.disableNetidByEmplid(realNetid, emplid);
      // Disabling is expected to prefix the netid with DISABLE in both places.
      String disaNetid = "DISABLE" + realNetid;
      Assert.assertEquals(disaNetid, wd.lookupAccountNameByEmplid(emplid));
      Assert.assertEquals(disaNetid, wd.lookupWorkerData(emplid).getNetid());
      // Writing the real netid back undoes the disable, and both views must show it again.
      wd.writeNetidByEmplid(realNetid, emplid);
      Assert.assertEquals(realNetid, wd.lookupAccountNameByEmplid(emplid));
      Assert.assertEquals(realNetid, wd.lookupWorkerData(emplid).getNetid());
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void disableNetidByEmplidNoMatch() {
    String emplid = "1026737";
    String realNetid = "tuser1";
    String notTheRealNetid = "tuser9999";
    try {
      WorkdayInterface wd = getInstance();
      Assert.assertEquals(realNetid, wd.lookupAccountNameByEmplid(emplid));
      Assert.assertEquals(realNetid, wd.lookupWorkerData(emplid).getNetid());
      // Disabling with a netid that does not match the current one must leave both the account
      // name and the netid unchanged.
      wd.disableNetidByEmplid(notTheRealNetid, emplid);
      Assert.assertEquals(realNetid, wd.lookupAccountNameByEmplid(emplid));
      Assert.assertEquals(realNetid, wd.lookupWorkerData(emplid).getNetid());
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void disableNetidByEmplidNotFound() {
    String emplid = "1026737notReallyAnEmplid";
    try {
      WorkdayInterface wd = getInstance();
      try {
        String garbageNetid = "foofoo";
        // Disabling for an emplid that does not exist must raise NotFoundException.
        wd.disableNetidByEmplid(garbageNetid, emplid);
        Assert.fail("did not receive expected exception when trying to set netid"
                + ": [" + garbageNetid + "] for emplid [" + emplid + "].");
      } catch (NotFoundException e) {
        l.info("correctly received expected exception: " + e);
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  public void manualDisableNetidByEmplid() {
    String emplid = "1026737";
    String netid = "tuser1";
    try {
      WorkdayInterface wd = getInstance();
      // Disables the real test netid and does not restore it.
      wd.disableNetidByEmplid(netid, emplid);
    } catch (Exception e) {
      unexpectedException(e);
    }
  }


  @Test public void manualDumpRecordInCrummyInternalFormat() {
    try {
      String emplid = "1026737";
      WorkdayInterface wd = getInstance();
      PersonInfo pi = wd.lookupWorkerData(emplid);
      l.info(emplid + " workday:");
      l.info(pi.toCrummyInternalCsvFormat());
      // Round trip: the record is serialized to the internal CSV format and parsed back, and the
      // result must match the original in string, CSV and XML form.
      PersonInfo pi2 = (PersonInfo) Attribute.createFromCrummyInternalCsvFormat(pi.toCrummyInternalCsvFormat());
      Assert.assertEquals(pi.allToString(), pi2.allToString());
      Assert.assertEquals(pi.toCrummyInternalCsvFormat(), pi2.toCrummyInternalCsvFormat());
      Assert.assertEquals(pi.toXml().toString(), pi2.toXml().toString());
    } catch (Exception e) { unexpectedException(e); }
  }


  @Test
  public void manuallyResyncLockedRecord() throws Exception {
    String emplid = "4824358";
    PersonInfo existingWorkdayInfo = instance.lookupWorkerData(emplid);
    // The copy is the desired state while the unchanged original is passed as the current state,
    // so the sync sees only the netid difference.
    PersonInfo syncToThis = (PersonInfo) existingWorkdayInfo.makeACopy();
    syncToThis.put("Netid", "tuser3");
    instance.syncWorkdayNetidAndCuas(syncToThis, existingWorkdayInfo);
  }

  /**
   * Creates the shared instance on first use and returns the cached one afterwards; because the
   * field is static, the instance persists across every test in the class.
   */
  private static WorkdayInterface getInstance()
          throws Exception {
    if (instance == null) {
      instance = getFreshInstance();
    }
    return instance;
  }

  /**
   * Runs once before any test so that tests reading the static field directly find it already set.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    getInstance();
  }

  private static WorkdayInterface getFreshInstance()
          throws Exception {
    // Every call reads the properties file and builds a new, unshared Workday object; the isValid
    // assertion stops setup early if the configuration is incomplete.
    Config c = new Config("/unit-test.properties");
    WorkdayInterface answer = new Workday(c);
    Assert.assertTrue(answer.isValid());
    return answer;
  }

}
