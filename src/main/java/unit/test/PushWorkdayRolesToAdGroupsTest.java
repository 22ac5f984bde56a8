/*
 * Runs the PushWorkdayRolesToAdGroups batch job against unit-test.properties at three depths: only
 * loading the queue of role-based groups, loading and pushing them on a connection the test opens
 * and closes itself, and a full run through main. Each test gets its own job from getInstance,
 * which applies the properties and throws when init returns false. Any exception is logged with
 * its stack trace and then turned into a test failure.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.PushWorkdayRolesToAdGroups;
import edu.nornedor.cit.idm.data.WdRoleBasedGroupRecord;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PushWorkdayRolesToAdGroupsTest {
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void loadRolesToPush() {
		try {
			PushWorkdayRolesToAdGroups job = getInstance();
			
			// Only fills the queue; getRolesToPush then returns what was loaded, and nothing is
			// pushed.
			job.loadRolesToPush();

			List<WdRoleBasedGroupRecord> list = job.getRolesToPush();
			
			l.info("group we have to push according to idmdb: "+list.size());
			for (WdRoleBasedGroupRecord group : list) {
				l.info("  " + group);
			}
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}



	@Test
	public void manuallyRunWithNoJobControlUpdate() {
		// Initialized like a stand-alone run, but only sets up the
		// resources needed to push the roles, without job control.
		PushWorkdayRolesToAdGroups job = null;
		
		try {
			job = getInstance();

			job.persistentConnect();
			
			job.loadRolesToPush();

			List<WdRoleBasedGroupRecord> list = job.getRolesToPush();
			
			l.info("group we have to push according to idmdb: "+list.size());

			// Pushes every queued role; the job must then report zero errors.
			job.pushAllRolesInQueue();
			
			Assert.assertEquals(0,job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// have to disconnect so we can reconnect the next time around.
			if (job!=null) { job.persistentClose(); }
		}
	}


	@Test
	public void manuallyRunIt() {
		try {
			// main receives the properties name as its only argument and carries out the whole run
			// itself.
			String[] args = new String[] { "unit-test.properties" };
			PushWorkdayRolesToAdGroups.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	
	/**
	 * Logs the full stack trace first, then fails with the exception's text.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " " + "(details follow)");
		StackTraceElement[] trace = e.getStackTrace(); 
		
		for (int i=0; i < trace.length; i++) {
			l.error(" -- "+ trace[i]);
		}
	}
	public PushWorkdayRolesToAdGroups getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		PushWorkdayRolesToAdGroups job = new PushWorkdayRolesToAdGroups();
		
		job.setProperties(c.getProperties());

		// A false init stops the test here with an exception instead of going on with that job.
		if (job.init() == false) {
			throw new Exception("job.init() returned false; aborting...");
		}

		return job;
	}
}
