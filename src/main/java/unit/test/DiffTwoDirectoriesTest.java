/*
 * Compares entries for a fixed list of netids between two LDAP directories using
 * DiffTwoDirectories, once with a bind id and password and once with anonymous binds, and expects
 * zero errors each time. Every run follows the same order: build and init the job, hand it the
 * netids, open the persistent connections, process the queue, and close in a finally block.
 * Exceptions from setup or processing go to unexpectedException, which logs them in detail and
 * turns them into a test failure.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.DiffTwoDirectories;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class DiffTwoDirectoriesTest {


	private final Log l = LogFactory.getLog(getClass());


	@Test
	public void runManuallyOnListOfNetids() {

		try {
			String[] netids = {"usr01","usr02","usr03","usr04","usr05","usr06","usr07","usr08","usr09","usr10","usr11","usr12","usr08","usr13","usr14","usr15","usr16","usr17","usr18","usr19","usr20","usr21","usr22","usr23","usr24","usr25","usr26","usr27","usr28","usr29","usr30","usr31","usr32","usr33","usr34","usr35","usr36","usr37","usr38","usr39","usr40"};
			List<String> list = Arrays.asList(netids);

			l.info("netids to sync: " + list.size());
			l.info( " ==== with a bindid ==== " );
			DiffTwoDirectories job = getInstance();
			job.setNetidsToProcess(list);
			// Processing sits between persistentConnect and persistentClose, and the finally block
			// closes even when processing throws, before the error count is asserted.
			job.persistentConnect();
			try {
				job.processNetidsInQueue();
			} finally {
				job.persistentClose();
			}
			Assert.assertEquals(0L,job.getNumErrors());

			l.info( " ==== anonymous bind ==== " );
			job = getAnonymousInstance();
			job.setNetidsToProcess(list);
			job.persistentConnect();
			try {
				job.processNetidsInQueue();
			} finally {
				job.persistentClose();
			}
			Assert.assertEquals(0L,job.getNumErrors());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	public void manuallyRunIt() {
		try {
			String[] args = {"unit-test.properties"};
			DiffTwoDirectories.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	public void manuallyRunItOnAFile() {
		try {
			String[] args = {"unit-test.properties","listOfNetids.txt"};
			DiffTwoDirectories.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}



	/**
	 * Logs the exception, then fails the test with the exception's text so the report shows the
	 * cause.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}

	/**
	 * Writes the exception's stack frames one log line each, prefixed with " -- ".
	 */
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement [] trace = e.getStackTrace();
		for (int i=0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}


	/**
	 * Both directories get the same bind id and password from Config; init must return true before
	 * the job is used, otherwise an Exception aborts the caller.
	 */
	public DiffTwoDirectories getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		DiffTwoDirectories job = new DiffTwoDirectories();
		job.setProperties(c.getProperties());
		
		job.setDs1Url("ldaps://query.directory.example");
		job.setDs1Username(c.getDsBindId());
		job.setDs1Password(c.getDsPwd());
		
		job.setDs2Url("ldaps://testds2.directory.example");
		job.setDs2Username(c.getDsBindId());
		job.setDs2Password(c.getDsPwd());

		
		if(!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		return job;
	}

	/**
	 * Same setup as getInstance but with anonymous binds on both sides, so no credentials are read
	 * from Config.
	 */
	public DiffTwoDirectories getAnonymousInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		DiffTwoDirectories job = new DiffTwoDirectories();
		job.setProperties(c.getProperties());
		
		job.setDs1Url("ldaps://query.directory.example");
		job.setDs1AnonBindMode();
		
		job.setDs2Url("ldaps://testds2.directory.example");
		job.setDs2AnonBindMode();

		
		if(!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		return job;
	}

}
