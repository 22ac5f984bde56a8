/*
 * Tests two batch jobs that sync reference groups for netids, each configured from
 * /unit-test.properties. Every test builds a fresh job through one of the factory methods at the
 * bottom, which load the properties, optionally set a netid filter regex, and call init(). Some
 * tests only load a netid set (from org_members, from org_members or prov_master_prod, or from a
 * stream) and check or log it. Others put netids in the queue, process them between
 * persistentConnect() and persistentClose(), and expect getNumErrors() to be zero. Any exception
 * is logged with its full stack trace and turned into a test failure.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.SyncReferenceGroupsForNetidsFromStdin;
import edu.nornedor.cit.idm.batch.SyncReferenceGroupsForProvMasterEmployees;
import edu.nornedor.cit.idm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class SyncReferenceGroupsForProvMasterEmployeesTest {

	/**
	 * Shared by the tests and by the error helpers below.
	 */
	private final Log l = LogFactory.getLog(this.getClass());
	
	@Test
	public void loadNetidsFromOrgMembers() {
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			job.loadNetidsFromOrgMembers();
			Set<String> list = job.getNetidsToBeProcessed();
			l.info("netids corresponding to emplids in org_members: "+list.size());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void loadNetidsOfPeopleInOrgMembersOrProvMasterProd() {
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			job.loadNetidsOfPeopleInOrgMembersOrProvMasterProd();
			Set<String> list = job.getNetidsToBeProcessed();
			l.info("netids in org_members or prov_master_prod: "+list.size());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void printFirstXnetidsFromOrgMembers() {
		// Window over the loaded set: with startAt 0 nothing is skipped, so up to the first 1000
		// netids in the set's iteration order are kept.
		int startAt = 0;
		int howMany = 1000;
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			job.loadNetidsFromOrgMembers();
			Set<String> longList = job.getNetidsToBeProcessed();
			Set<String> shortList = new HashSet<>();
			int i = 0;
			
			// i is incremented before the skip check, so startAt counts from 1. The size check
			// runs before add, which keeps shortList at no more than howMany entries.
			for (String thisNetid : longList) {
				i++;
				// skip ahead
				if (i < startAt)
					continue;
				// cut out early
				if (shortList.size() >= howMany)
					break;
				shortList.add(thisNetid);
			}
			l.info(shortList);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	@Test
	public void loadNetidsFromOrgMembersWithShardedNetids() {
		try {
			// All three jobs load from the same source and differ only in the filter. The
			// assertions expect the exact-match filter to give exactly one netid, the suffix
			// filter to give at least that many, and the unfiltered job to give the most.
			SyncReferenceGroupsForProvMasterEmployees jobEqualsJes59 =  getInstanceWithNetidFilter("^usr59$");
			SyncReferenceGroupsForProvMasterEmployees jobEndsWith9 =  getInstanceWithNetidFilter("^.*9$");
			SyncReferenceGroupsForProvMasterEmployees jobAll =  getInstance();
			
			jobEqualsJes59.loadNetidsFromOrgMembers();
			jobEndsWith9.loadNetidsFromOrgMembers();
			jobAll.loadNetidsFromOrgMembers();
			Set<String> listEqualsJes59 = jobEqualsJes59.getNetidsToBeProcessed();
			l.info("netids from org_members, matching /"+jobEqualsJes59.getNetidFilterRegex()+"/: "+listEqualsJes59.size());
			Set<String> listEndsWith9 = jobEndsWith9.getNetidsToBeProcessed();
			l.info("netids from org_members, matching /"+jobEndsWith9.getNetidFilterRegex()+"/: "+listEndsWith9.size());
			Set<String> listAll = jobAll.getNetidsToBeProcessed();
			l.info("netids from org_members, all: "+listAll.size());
			Assert.assertEquals(1, listEqualsJes59.size());
			Assert.assertTrue(listEndsWith9.size() >= listEqualsJes59.size());
			Assert.assertTrue(listAll.size() >= listEndsWith9.size());
			for (String test : listEqualsJes59)
				Assert.assertEquals("usr59", test);
			for (String test : listEndsWith9) {
				// 57 is the character code of '9'
				Assert.assertEquals(57, test.charAt(test.length()-1));
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	@Test
	public void runManuallyOnSetOfNetids() {
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			// tst7 appears twice, so these 41 entries become 40 in the set below.
			String[] netids = { "usr59", "tst1", "tst2", "tst3", "tst4", "tst5", "tst6", "tst7", "tst8", "tst9", "tst10", "tst11", "tst7", "tst12", "tst13", "tst14", "tst15", "tst16", "tst17", "tst18", "tst19", "tst20", "tst21", "tst22", "tst23", "tst24", "tst25", "tst26", "tst27", "tst28", "tst29", "tst30", "tst31", "tst32", "tst33", "tst34", "tst35", "tst36", "tst37", "tst38", "tst39" };
			Set<String> list = new HashSet<>();
			for (String thisNetid : netids) {
				list.add(thisNetid);
			}
			l.info("netids to sync: "+list.size());
			// The hand-built set replaces whatever the queue held, and no load method is called,
			// so only these netids are processed.
			job.setNetidsToBeProcessed(list);
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void runManuallyOnOneNetid() {
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			String netid = "usr59";
			// The single netid is processed directly, without going through the queue.
			job.persistentConnect();
			job.processNetid(netid);
			job.persistentClose();
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void runManuallyOnLimitedSubset() {
		// Keeps the 10th through 109th netids in iteration order. If org_members yields fewer than
		// 109, fewer are kept. The assertion at 405 holds whatever the source size, because the
		// loop never adds past howMany.
		int startAt = 10;
		int howMany = 100;
		try {
			SyncReferenceGroupsForProvMasterEmployees job = getInstance();
			job.loadNetidsFromOrgMembers();
			Set<String> longList = job.getNetidsToBeProcessed();
			Set<String> shortList = new HashSet<>();
			int i = 0;
			
			for (String thisNetid : longList) {
				i++;
				// skip ahead
				if (i < startAt)
					continue;
				// cut out early
				if (shortList.size() >= howMany)
					break;
				shortList.add(thisNetid);
			}
			
			job.setNetidsToBeProcessed(shortList);
			Set<String> list = job.getNetidsToBeProcessed();
			l.info("netids to sync: "+list.size());
			Assert.assertTrue(list.size() <= howMany);
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void manuallyRunOnNetidsFromFile() {
		try {
			SyncReferenceGroupsForNetidsFromStdin job = getInstanceThatReadsFromStream();
			// The path is relative to the working directory. A missing file throws
			// FileNotFoundException, which fails the test through unexpectedException.
			InputStream is = new FileInputStream("resync.txt");
			job.loadNetidsFromIstream(is);
			is.close();				
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void loadNetidsFromStream() {
		try {
			SyncReferenceGroupsForNetidsFromStdin job = getInstanceThatReadsFromStream();
			// NotANetid is invalid and is expected to increment the error counter, the rest should be found
			// intentionally mixing delimiters & whitespaces up here since we want to handle them however they show up from a variety of sources. 
			String stringThatWillBeAStream = "usr1 usr2\tusr3\nusr4\rusr5\r\nusr6\n\rusr7\nusr8 \nNotANetid\n usr9 \nusr10 usr11\n usr12";
			// The string holds 13 tokens: usr1 to usr12 plus NotANetid. For the assertions to
			// pass, the loader must split on spaces, tabs, CR and LF, and ignore the empty pieces
			// left by "\r\n", "\n\r" and padding spaces.
			InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			job.loadNetidsFromIstream(stream);
			Set<String> list = job.getNetidsToBeProcessed();
			l.info("netids from istream: "+list.size());
			l.info(" istream was made from this string: "+stringThatWillBeAStream);
			l.info(" set we loaded ("+list.size()+"): "+list);
			// Matches usr1 through usr12. The size check also rules out any extra entries, such as
			// blank strings or the invalid token.
			int numValidNetids = 12;
			for (int i=1; i<=numValidNetids; i++)
				Assert.assertTrue(list.contains("usr"+i));
			Assert.assertEquals(numValidNetids, list.size());
			Assert.assertEquals(1, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void manuallyRunIt() {
		try {
			String[] args = {"unit-test.properties"};
			// Runs the job's own command-line entry point, with the properties file name as its
			// only argument.
			SyncReferenceGroupsForProvMasterEmployees.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	// utility methods

	private void unexpectedException(Exception e) {
		// The trace is logged first, because Assert.fail throws AssertionError and the message
		// only includes the exception's toString.
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: "+e);
	}

    private void logDetailedErrorInfo(Exception e) {
    	// Each stack frame goes on its own error line, so the full trace shows up in the log.
    	l.error(e + " (details follow)");
    	StackTraceElement[] trace = e.getStackTrace();
    	for (int i=0; i < trace.length; i++)
    		l.error(" -- " + trace[i]);
    }
	
	
	public SyncReferenceGroupsForProvMasterEmployees getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		SyncReferenceGroupsForProvMasterEmployees job = new SyncReferenceGroupsForProvMasterEmployees();
		job.setProperties(c.getProperties());
		// A false init() is turned into an exception, so a test never runs a job that did not
		// finish setting up. The caller's catch then fails the test.
		if (!job.init())
			throw new Exception("job.init() returned false; aborting...");
		return job;
	}
	
	public SyncReferenceGroupsForNetidsFromStdin getInstanceThatReadsFromStream() throws Exception {
		Config c = new Config("/unit-test.properties");
		SyncReferenceGroupsForNetidsFromStdin job = new SyncReferenceGroupsForNetidsFromStdin();
		job.setProperties(c.getProperties());
		if (!job.init())
			throw new Exception("job.init() returned false; aborting...");
		return job;
	}
	
	
	/**
	 * The same as getInstance(), except that the regex is set before init() runs. The sharding
	 * test reads it back through getNetidFilterRegex() for its log lines.
	 */
	public SyncReferenceGroupsForProvMasterEmployees getInstanceWithNetidFilter(String netidFilterRegex) throws Exception {
		Config c = new Config("/unit-test.properties");
		SyncReferenceGroupsForProvMasterEmployees job = new SyncReferenceGroupsForProvMasterEmployees();
		job.setProperties(c.getProperties());
		job.setNetidFilterRegex(netidFilterRegex);
		if (!job.init())
			throw new Exception("job.init() returned false; aborting...");
		return job;
	}
	
}
