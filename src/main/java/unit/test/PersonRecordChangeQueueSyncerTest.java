package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.newnetid.PersonRecordChangeQueueSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * The syncer is built from unit-test.properties. Several tests read or write the Workday and
 * PeopleSoft data it points at, so results depend on that data.
 */
public class PersonRecordChangeQueueSyncerTest {
	  private final Log l = LogFactory.getLog(this.getClass()); 

	  /**
	   * JUnit creates a new test object for each test method, so this cache only saves
	   * construction within a single test.
	   */
	  private PersonRecordChangeQueueSyncer instance = null;

	  /**
	   * not really a test, more like a lower bound
	   */
	  @Test
	  public void smokeTest() {
		  // Any exception fails the test through unexpectedException, which logs the full stack
		  // trace first.
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  // The mock holds seven changes spread over only a few emplids, so a cap of 20 does
			  // not cut the batch short.
			  syncer.setMaxEmplidsToProcess(20);
			  final List<WDChange> fakeChanges = getChangesMock();
			  syncer.setChangesToProcess(fakeChanges);
			  syncer.process();
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  /**
	   * see if we can execute a semi-realistic change and take appropriate action
	   */
	  @Test
	  public void hireEmployee() {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  // A cap of 1 is enough because the list holds one change for one emplid.
			  syncer.setMaxEmplidsToProcess(1);
			  List<WDChange> list = new ArrayList<WDChange>();
			  WDChange hireEvent = new WDChange();
			  hireEvent.setEmplID("1000001");
			  hireEvent.setBusinessProcessType("Hire Employee");
			  hireEvent.setDateCompleted(new Date());
			  hireEvent.setEffdt(new Date());
			  // Uses the same provisioning action "C" as the hire event in getChangesMock.
			  hireEvent.setProvisioningAction("C");
			  list.add(hireEvent);
			  syncer.setChangesToProcess(list);
			  syncer.process();	  
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  /**
	   * test to ensure that we can successfully resync the retireds and emeritus arrays
	   * @throws Exception
	   */
	  @Test
	  public void resyncRetiredFacultyAndEmeritusFromWorkday() throws Exception {
		  final PersonRecordChangeQueueSyncer syncer = getInstance();
		  syncer.resyncRetiredFacultyAndEmeritusFromWorkday();
		  // verify that no errors occurred
		  Assert.assertEquals(0, syncer.getNumErrors());
	  }

	  /**
	   * simulate putting a bad email address into Workday, and then sync with 'contact change'/'personal change'
	   * that should clear up the email address in Workday properly
	   */
	  @Test
	  public void syncFixesWorkdayCuasEmail() {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  String emplid = "1000001";
			  String badCuas = "someone.else@mail.example";
			  String goodCuas = "abc123@university.example";
			  // The cast assumes the provisioner's lookup is a PersonDataOfRecordLookup. Any other
			  // type throws ClassCastException and fails the test.
			  PersonDataOfRecordLookup lookup = (PersonDataOfRecordLookup) syncer.getProvisioner().getLookup();
			  WorkdayInterface wd = lookup.getWorkday();
			  // ensure that Workday has a bad email address
			  wd.writeCuasEmailByEmplid(badCuas, emplid);
			  Assert.assertEquals(badCuas, wd.lookupVisibleCuasEmailByEmplid(emplid));
			  syncer.setMaxEmplidsToProcess(1);
			  ArrayList<WDChange> fakeChanges = new ArrayList<WDChange>();
			  Date now = new Date();
			  // 10*60*1000 = 600000 ms, which is ten minutes.
			  Date tenMinutesAgo = new Date(now.getTime() - (10*60*1000));
			  WDChange contactInfoEvent = new WDChange();
			  contactInfoEvent.setEmplID(emplid);
			  contactInfoEvent.setBusinessProcessType("Contact Information Event");
			  contactInfoEvent.setEffdt(tenMinutesAgo);
			  contactInfoEvent.setDateCompleted(tenMinutesAgo);
			  fakeChanges.add(contactInfoEvent);
			  syncer.setChangesToProcess(fakeChanges);
			  // The test expects the contact-info change to rewrite the address to goodCuas, so it
			  // relies on the data of record for this emplid holding that value.
			  syncer.process();
			  // ensure that Workday now has a good email address
			  Assert.assertEquals(goodCuas, wd.lookupVisibleCuasEmailByEmplid(emplid));
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  /**
	   * simulate clearing a bogus dedupe sentinel when there's no PeopleSoft record
	   */
	  @Test
	  public void skipAndRemoveChangesForDedupedEmplidNotInPeoplesoft() {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  // This test is only meaningful if PeopleSoft has no record for this emplid.
			  String emplid = "9991234";  // <-- no such emplid
			  // Precondition check: if PeopleSoft returns a record, the test fails before any
			  // change is processed.
			  try {
				  PersonDataOfRecordLookup lookup = (PersonDataOfRecordLookup) syncer.getProvisioner().getLookup();
				  // ensure that we can't get this emplid ...
				  PersonInfo foo = lookup.getPeopleSoft().lookupInfoByEmpId(emplid);
				  Assert.fail("initial state invalid, aborting test. Expected the emplid " + emplid + 
						  " to not exist, but instead we got: " + foo);
			  }
			  catch (NotFoundException nfe) { /* this is what we expect */ }
			  syncer.setMaxEmplidsToProcess(1);
			  ArrayList<WDChange> fakeChanges = new ArrayList<WDChange>();
			  Date now = new Date();
			  Date tenMinutesAgo = new Date(now.getTime() - (10*60*1000));
			  WDChange contactInfoEvent = new WDChange();
			  contactInfoEvent.setEmplID(emplid);
			  contactInfoEvent.setBusinessProcessType("Contact Information Event");
			  contactInfoEvent.setEffdt(tenMinutesAgo);
			  contactInfoEvent.setDateCompleted(tenMinutesAgo);
			  fakeChanges.add(contactInfoEvent);
			  syncer.setChangesToProcess(fakeChanges);
			  // Expected result: the change is counted as skipped, with nothing synced and no
			  // error.
			  syncer.process();	
			  // ensure that our answer is correct -- no change synced
			  Assert.assertEquals(0, syncer.getNumSynced());
			  // ensure that our answer is correct, we skipped it because it doesn't exist in PS
			  Assert.assertEquals(1, syncer.getNumSkipped());
			  // ensure that our answer is correct -- we get 'no error', which is the same as 'not found in PS'
			  Assert.assertEquals(0, syncer.getNumErrors());
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  /**
	   * should sync the info from PeopleSoft, but not attempt to verify / add roles
	   */
	  @Test
	  public void justSyncInfoDontAddOrCheckRole() {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  // The cap of 10 is well above the single change queued here.
			  syncer.setMaxEmplidsToProcess(10);
			  ArrayList<WDChange> fakeChanges = new ArrayList<WDChange>();
			  Date now = new Date();
			  Date tenMinutesAgo = new Date(now.getTime() - (10*60*1000));
			  WDChange contactInfoEvent = new WDChange();
			  contactInfoEvent.setEmplID("1000001");
			  contactInfoEvent.setBusinessProcessType("Contact Information Event");
			  contactInfoEvent.setEffdt(tenMinutesAgo);
			  contactInfoEvent.setDateCompleted(tenMinutesAgo);
			  fakeChanges.add(contactInfoEvent);
			  syncer.setChangesToProcess(fakeChanges);
			  syncer.process();	  
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  @Test
	  public void loadChangesToProcessFromDbQueue () {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  // Reads the live database queue. The test only logs what it finds and makes no
			  // assertions.
			  syncer.loadChangesToProcessFromDbQueue();
			  List<WDChange> changeList = syncer.getChangesToProcess();
			  l.info("changeList.size(): " + changeList.size());

			  int count = 0;
			  // count++ yields the old value, so entries are numbered from 0.
			  for (Iterator<WDChange> iter = changeList.iterator(); iter.hasNext();) {
				  l.info(count++ + ": " + iter.next());
			  }

		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }
	  
	  /**
	   * For a sample set of WDChange objects that we take from the db-queue, make sure that
	   * the getChanges() method returns the 'same' data.
	   */
	  @Test
	  public void makeSureThatGetChangesAndGetWdChangesDoAboutTheSameThing() {
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  syncer.loadChangesToProcessFromDbQueue();
			  List<WDChange> wdChangesList = syncer.getChangesDb().getWDChanges();
			  List<ProvisioningChange> provChangesList = syncer.getChangesDb().getChanges();
			  // Both views of the queue must have the same size and, taken pair by pair in order,
			  // the same change key, emplid and effdt.
			  Assert.assertEquals(wdChangesList.size(), provChangesList.size());
			  Iterator<WDChange> wdChangesIter = wdChangesList.iterator();
			  Iterator<ProvisioningChange> provChangesIter = provChangesList.iterator();
			  int count = 0;
			  while (wdChangesIter.hasNext() && provChangesIter.hasNext()) {
				  count++;
				  WDChange wdc = wdChangesIter.next();
				  ProvisioningChange pc = provChangesIter.next();
				  Assert.assertEquals(wdc.getChangeKey(), pc.getChangeKey());
				  Assert.assertEquals(wdc.getEmplID(), pc.getEmplID());
				  Assert.assertEquals(wdc.getEffdt(), pc.getEffdt());
			  }
			  // Since the sizes are equal, this holds only if the loop visited every element.
			  Assert.assertEquals(count, wdChangesList.size());
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }

	  /**
	   * actually run everything via the usual functions rather than stubs, to do a realistic integration test
	   */
	  public void runManually() {
		  // There is no @Test annotation. This runs the real queue end to end over one persistent
		  // connection.
		  try {
			  final PersonRecordChangeQueueSyncer syncer = getInstance();
			  syncer.persistentConnect();
			  try {
				  syncer.loadChangesToProcessFromDbQueue();
				  syncer.process();
			  }
			  finally {
				  syncer.persistentClose();
			  }
		  }
		  catch (Exception e) {
			  unexpectedException(e);
		  }
	  }

	  /** 
	   * Mock out a bunch of change sources for lab testing
	   */
	  private static List<WDChange> getChangesMock() {
		  // A mixed batch: valid events, a hire for an emplid with a letter prefix, a netid-only
		  // change and a completely empty change. smokeTest only requires that process() does not
		  // throw on any of them.
		  ArrayList<WDChange> list = new ArrayList<WDChange>();
		  Date now = new Date();
		  Date tenMinutesAgo = new Date(now.getTime() - (10*60*1000));
		  Date twentyMinutesAgo = new Date(now.getTime() - (20*60*1000));
		  // a 'personal info' change
		  WDChange contactInfoEvent = new WDChange();
		  contactInfoEvent.setEmplID("1000001");
		  contactInfoEvent.setBusinessProcessType("Contact Information Event");
		  contactInfoEvent.setEffdt(tenMinutesAgo);
		  contactInfoEvent.setDateCompleted(tenMinutesAgo);
		  list.add(contactInfoEvent);
		  // a 'hire event', which will automatically add info and roles in
		  WDChange hireEvent = new WDChange();
		  hireEvent.setEmplID("1000001");
		  hireEvent.setBusinessProcessType("Hire Employee");
		  hireEvent.setDateCompleted(twentyMinutesAgo);
		  hireEvent.setEffdt(twentyMinutesAgo);
		  hireEvent.setProvisioningAction("C");
		  list.add(hireEvent);
		  // test bad emplid floats up
		  WDChange hireEventForBadEmplid = new WDChange();
		  // Unlike the other hire event, this one sets no provisioning action.
		  hireEventForBadEmplid.setEmplID("W1000001");
		  hireEventForBadEmplid.setBusinessProcessType("Hire Employee");
		  hireEventForBadEmplid.setDateCompleted(twentyMinutesAgo);
		  hireEventForBadEmplid.setEffdt(twentyMinutesAgo);
		  list.add(hireEventForBadEmplid);
		  // a 'job change', which might change roles in
		  WDChange orgChangeEvent = new WDChange();
		  orgChangeEvent.setEmplID("1000001");
		  orgChangeEvent.setBusinessProcessType("Change Organization Assignments for Worker");
		  orgChangeEvent.setDateCompleted(twentyMinutesAgo);
		  orgChangeEvent.setEffdt(twentyMinutesAgo);
		  list.add(orgChangeEvent);
		  // a person name info change, which should put personal-info in
		  WDChange personalInfoEvent = new WDChange();
		  personalInfoEvent.setEmplID("1000001");
		  personalInfoEvent.setBusinessProcessType("Change Personal Information");
		  personalInfoEvent.setDateCompleted(tenMinutesAgo);
		  // The effective date here is twenty minutes ago and the completion date ten minutes ago,
		  // so the two differ.
		  personalInfoEvent.setEffdt(twentyMinutesAgo);
		  list.add(personalInfoEvent);
		  // a netid-only change
		  WDChange netidOnlyChange = new WDChange();
		  netidOnlyChange.setNetID("abc123");
		  list.add(netidOnlyChange);
		  // an empty change
		  WDChange emptyChange = new WDChange();
		  list.add(emptyChange);
		  return list;
	  }
	  
	  /**
	   * Builds the syncer lazily on the first call and returns the same object on later calls.
	   */
	  private PersonRecordChangeQueueSyncer getInstance() throws Exception {
		  if (null == instance) {
			  instance = getFreshInstance();
		  }
		  return instance;
	  }

	  private PersonRecordChangeQueueSyncer getFreshInstance() throws Exception {
		  final Config c = new Config("/unit-test.properties");
		  PersonRecordChangeQueueSyncer answer = new PersonRecordChangeQueueSyncer(c);
		  return answer;
	  }

	  private void unexpectedException(Exception e) {
		  logDetailedErrorInfo(e);
		  // Assert.fail throws AssertionError, so the caller's catch of Exception does not swallow
		  // it.
		  Assert.fail("fail because of unexpected exception: " + e);
	  }

	  private void logDetailedErrorInfo(Exception e){
		  l.error(e + " (details follow)");
		  StackTraceElement[] trace = e.getStackTrace();
		  // Logs one line per frame of e only; causes are not logged.
		  for (int i = 0; i < trace.length; i++) {
			  l.error(" -- " + trace[i]);
		  }
	  } 
}
