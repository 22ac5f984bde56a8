/*
 * Runs ProcessWDOrgs on the Workday mock with two orgs named in orgsToIgnore. It checks that an
 * ignored org is stored without a refid, while cuniv keeps its own.
 */
package edu.nornedor.cit.idm.batch;

import java.util.Properties;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.datastore.IdMgtDB;

import org.junit.Assert;
import org.junit.Test;

/** ProcessWDOrgs (Workday mock, Oracle stand-in) leaves out the orgs its orgsToIgnore setting names. */
public class ProcessWDOrgsOrgsToIgnoreTest {

	@Test
	public void processWdOrgsLeavesOutTheOrgsToIgnore() throws Exception {
		Properties p = new Properties();
		p.setProperty("config", "test");
		p.setProperty("monitor.directory", "target");
		p.setProperty("useWorkdayMock", "true");
		p.setProperty("IdmgtUrl", "jdbc:standin:mem:idm-wdorgs");
		p.setProperty("IdmgtPrincipal", "netidmgr");
		p.setProperty("IdmgtCredential", "x");
		// PM-00138829 follows a comma and a space, so the assertion on it also shows that the
		// entries are matched after trimming.
		p.setProperty("orgsToIgnore", "PM-00000001, PM-00138829");
		// The job needs a WO control row with an earlier last-run time, written first through
		// IdMgtDB on the same in-memory database.
		new IdMgtDB("jdbc:standin:mem:idm-wdorgs", "netidmgr", "x", "WO")
				.writeJobControl(new JobControl("WO", "", "", "2020/01/01 00:00:00", ""));
		ProcessWDOrgs job = new ProcessWDOrgs();
		job.setProperties(p);
		Assert.assertTrue(job.process());
		Assert.assertEquals("cuniv", job.orgDB.getOrg("cuniv").getRefid());
		// An ignored org is read back with an empty refid rather than null.
		Assert.assertEquals("", job.orgDB.getOrg("PM-00138829").getRefid());
	}
}
