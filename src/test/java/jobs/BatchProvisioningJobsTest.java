package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import edu.nornedor.cit.idm.batch.PSRefresh;

/** The batch jobs that provision NetIDs and keep their provisioning data, each run from its main against the stand-ins. */
public class BatchProvisioningJobsTest {
	@Test
	public void psRefreshReloadsCurrentStudentsAndAlumniFromPeoplesoft() throws Exception {
		try (JobRun job = new JobRun()) {
			job.sql("idm", "insert into ps_acad_prog (emplid, prog_status) values ('1000002', 'AC')",
					"insert into ps_acad_prog (emplid, prog_status) values ('1000005', 'DC')",
					"insert into ps_acad_degr (emplid, degree) values ('1000007', 'BA')",
					"insert into students_curr_ps (emplid) values ('1000005')");
			job.settings("Provisioning.properties");
			assertEquals(job.out, 0, job.run(null, PSRefresh.class));
			assertTrue(job.out, job.out.contains("Number of current students: 1") && job.out.contains("Number of alumni: 1"));
			assertEquals("1000002", first(job, "select listagg(emplid, ',') from students_curr_ps"));
			assertEquals("1000007", first(job, "select listagg(emplid, ',') from alumni_ps"));
		}
	}

	private static String first(JobRun job, String sql) throws Exception {
		try (Connection c = job.db("idm"); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
