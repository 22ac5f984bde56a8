package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import edu.nornedor.cit.idm.batch.GetWDChanges;

/** The batch jobs that read Workday, each run from its main against the stand-ins. */
public class WorkdayJobsTest {
	@Test
	public void getWDChangesQueuesTheChangesSinceItsLastRun() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			int exit = job.run(null, GetWDChanges.class, job.settings("Provisioning.properties"));
			assertEquals(job.out, 0, exit);
			try (Connection c = job.db("idm"); ResultSet rs = c.createStatement().executeQuery("select count(*) from provisioning_changes")) {
				rs.next();
				assertTrue(job.out, rs.getInt(1) > 0);
			}
		}
	}
}
