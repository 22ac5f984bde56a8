/*
 * JUnit tests that drive the RecalculateAdOuForEmployees batch job against the settings in
 * unit-test.properties. Each case gets a ready job from getInstance, fills its queue either from
 * loadNetidsWhoHavePositions, from a fixed list or from a parsed stream, and most then run
 * processNetidsInQueue and expect getNumErrors to be zero. Two cases bracket processing with
 * persistentConnect and persistentClose, the close sitting in a finally block. Every caught
 * exception goes to unexpectedException, which logs the stack and fails the test; methods without
 * @Test are skipped by JUnit and must be run by hand.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.RecalculateAdOuForEmployees;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class RecalculateAdOuForEmployeesTest
{
    private final Log l = LogFactory.getLog(getClass());

    @Test
    public void loadNetidsFromOrgMembers()
    {
	try {
	    RecalculateAdOuForEmployees job = getInstance();
	    job.loadNetidsWhoHavePositions();
	    List<String> list = job.getNetidsToProcess();
	    l.info("netids who have positions: " + list.size());
	    int i = 0;
	    for (String netid : list) {
		// The post-increment compares the old value, so entries numbered 1 through 11 are logged
		// and the loop breaks when i was already 11.
		if (i++ > 10) { break; }
		l.info(i +  ": " + netid);
	    }
	    return;
	}
	catch (Exception e) { 
	    unexpectedException(e); 
	}
    }

    @Test
    public void runManuallyOnListOfNetids() {
	try {
	    RecalculateAdOuForEmployees job = getInstance();
	    // xyz99 is also the netid whose record updateOus rewrites and expects the job to restore.
	    String[] netids = {"abc11", "def22", "ghi33", "xyz99"};
	    List<String> list = Arrays.asList(netids);
	    l.info("netids to sync: " + list.size());
	    job.setNetidsToProcess(list);
	    job.persistentConnect();
	    try {
		job.processNetidsInQueue();
	    }
	    finally {
		// In the finally block the connection is closed even when processNetidsInQueue throws.
		job.persistentClose();
	    }
	    Assert.assertEquals(0,job.getNumErrors());
	}
	catch (Exception e) { 
	    unexpectedException(e); 
	}
    }

    @Test
    public void updateOus() {

	String netidMakingThisRequest = "unitTest";
	String netid                  = "xyz99";
	String totallyFakeOu1         = "fakeOu1";
	String totallyFakeOu2         = "fakeOu2";
	
	try {
	    RecalculateAdOuForEmployees job = getInstance();
	    IdMgtDB idm = job.getIdm();

	    // get the netid's ou1 and ou2
	    ProvisioningRecord origRec = idm.getProvisioningRecord(netid);
	    String origOu1 = origRec.getPri_dept_node4();
	    String origOu2 = origRec.getSec_dept_node4();
	    l.info("before: " + netid + " " + origOu1 + " " + origOu2);

	    // verify that they aren't already the ridiculous values we wish to put there
	    Assert.assertTrue(!totallyFakeOu1.equals(origOu1));
	    Assert.assertTrue(!totallyFakeOu2.equals(origOu2));
	    
	    // set a ridiculous value for ou1 and ou2
	    idm.writeProvMasterDeptNode4sByNetid(netid, totallyFakeOu1, totallyFakeOu2, netidMakingThisRequest);
	    
	    // verify ridiculous values are in place
	    ProvisioningRecord afterRec = idm.getProvisioningRecord(netid);
	    Assert.assertEquals(totallyFakeOu1, afterRec.getPri_dept_node4());
	    Assert.assertEquals(totallyFakeOu2, afterRec.getSec_dept_node4());
	    
	    // have our class re-update the netid's ou1 and ou2
	    List<String> list = new ArrayList<String>();
	    list.add(netid);
	    job.setNetidsToProcess(list);
	    // Unlike the manual runs, no persistentConnect call surrounds this processing.
	    job.processNetidsInQueue();
	    Assert.assertEquals(0,job.getNumErrors());

	    // now confirm the netid's ou1 and ou2 are back to what they were originally
	    ProvisioningRecord afterAfterRec = idm.getProvisioningRecord(netid);
	    String afterAfterOu1 = afterAfterRec.getPri_dept_node4();
	    String afterAfterOu2 = afterAfterRec.getSec_dept_node4();
	    l.info("after after: " + netid + " " + afterAfterOu1 + " " + afterAfterOu2);
	    Assert.assertEquals(origOu1, afterAfterOu1);
	    Assert.assertEquals(origOu2, afterAfterOu2);
	}
	catch (Exception e) { 
	    unexpectedException(e); 
	}
    }
    
    public void runManuallyOnLimitedSubset() {
	
	// configure desired start and maximum count of netids to update:
	int startAt = 10;
	int howMany = 100;

	try {
	    
	    RecalculateAdOuForEmployees job = getInstance();

	    // now trim the in-memory list to merely the subset we want to update
	    job.loadNetidsWhoHavePositions();
	    List<String> longList = job.getNetidsToProcess();
	    List<String> shortList = new ArrayList();
	    int i = 0;
	    for (String thisNetid : longList) {
		// Incrementing first makes i a 1-based position, so with startAt 10 the tenth netid (index
		// 9) is the first one kept.
		i++;
		// The size is checked before adding, so at most howMany netids are kept; with 100 kept
		// from position 10, the last is at position 109.
		if (shortList.size() >= howMany) { // maxed out
		    break;
		}
		else if (i >= startAt) { // choosing by order in list
		    shortList.add(thisNetid);
		}
	    }
	    job.setNetidsToProcess(shortList);

	    // now update the reduced number of netids
	    List<String> list = job.getNetidsToProcess();
	    l.info("netids to sync: " + list.size());
	    Assert.assertTrue(list.size() <= howMany);
	    job.persistentConnect();
	    try {
		job.processNetidsInQueue();
	    }
	    finally {
		job.persistentClose();
	    }
	    Assert.assertEquals(0,job.getNumErrors());
	}
	catch (Exception e) { 
	    unexpectedException(e); 
	}
    }

    @Test
    public void loadNetidsFromStream() {
	
	try {
	    
	    RecalculateAdOuForEmployees job = getInstance();

	    // what will be read from the stream
	    String stringThatWillBeAStream = 
		"jes1 jes2\tjes3\njes4\rjes5\r\njes6\n\rjes7\njes8 \nNotANetid\n jes9 \njes10 jes11\n jes12";

	    // jes1 to jes12 plus NotANetid give 13 strings; the loop below shows the one filtered out
	    // is NotANetid.
	    int howManyTotal = 13;
	    int howManyValid = 12;

	    // yes, this actually produces an in-memory input stream to read.  no, you shouldn't mess with this unless you know what you're doing
	    InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());

	    List<String> all = RecalculateAdOuForEmployees.parseListOfStringsFromIstream(stream);
	    l.info("strings from istream (" + all.size() + "): " + all);
	    Assert.assertEquals(howManyTotal, all.size());

	    List<String> valid = job.filterOutMalformedNetids(all);
	    l.info("well-formed netids from istream (" + valid.size() + "): " + valid);
	    Assert.assertEquals(howManyValid, valid.size());
	    job.setNetidsToProcess(valid);

	    List<String> list = job.getNetidsToProcess();
	    l.info("loaded netids from istream: " + list.size());
	    l.info("istream was made from this string: " + stringThatWillBeAStream);
	    l.info("loaded netids from istream (" + list.size() + "): " + list);
	    for (int i = 1; i <= howManyValid; i++) {
		Assert.assertTrue(list.contains("jes" + i));
	    }
	    Assert.assertEquals(howManyValid,list.size());
	}
	catch (Exception e) { 
	    unexpectedException(e); 
	}
    }
    
    public void manuallyRunIt() {
	try {
	    // Passes only the properties name to main; manuallyRunItOnAFile adds a second argument,
	    // listOfNetids.txt.
	    String[] args = {"unit-test.properties"};
	    RecalculateAdOuForEmployees.main(args);
	}
	catch (Exception e) { unexpectedException(e); }
    }

    public void manuallyRunItOnAFile() {
	try {
	    String[] args = {"unit-test.properties", "listOfNetids.txt"};
	    RecalculateAdOuForEmployees.main(args);
	}
	catch (Exception e) { unexpectedException(e); }
    }
    
    /**
     * Logging before Assert.fail keeps the full stack trace, while the failure message holds only
     * the exception's toString.
     */
    private void unexpectedException(Exception e) { logDetailedErrorInfo(e); Assert.fail("fail because of unexpected exception: " + e); }
    
    private void logDetailedErrorInfo(Exception e) {
	l.error(e + " (details follow)");
	StackTraceElement[] trace = e.getStackTrace();
	for (int i = 0; i < trace.length; i++) { l.error(" -- " + trace[i]); }
    }
    
    /**
     * Loads unit-test.properties from the classpath root, and turns a false result from init into
     * an exception, so callers never receive a job whose init failed.
     */
    public RecalculateAdOuForEmployees getInstance() throws Exception {
	
	Config c = new Config("/unit-test.properties");
	RecalculateAdOuForEmployees job = new RecalculateAdOuForEmployees();
	job.setProperties(c.getProperties());
	if (!job.init()) {
	    throw new Exception("job.init() returned false; aborting...");
	}
	return job;
    }
}
