/*
 * Runs the cmail (Google) and Duo account jobs through their mains against a JobRun with web
 * services and sample data. Results are checked in three places: the cmail rows of
 * external_accounts through cmailNetids, Google's account data through a GoogleApps client built
 * by google from the job's own settings file, and the job's printed output. Each test loads the
 * job's properties file before run, and checks for return code 0 before anything else.
 */
package jobs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import edu.nornedor.cit.idm.batch.BulkCmailProvisioner;
import edu.nornedor.cit.idm.batch.CmailSyncer;
import edu.nornedor.cit.idm.batch.HarvestCmailAccountsToTable;
import edu.nornedor.cit.idm.deprovisioning.DuoAccountDeprovisioner;
import edu.nornedor.cit.idm.servers.GoogleApps;

/**
 * The jobs that keep cmail (Google) and Duo accounts in step with the IdM database and AD, each run
 * from its main against the stand-ins: Google holds abc123, dd1 and helpdesk (no NetID), Duo abc123
 * and dd1, and only abc123 is in AD's allow-twofactor permit.
 */
public class GoogleAndDuoJobsTest {
	private static JobRun job() throws Exception {
		return new JobRun().standins().web().sample();
	}

	private static String cmailNetids(JobRun job) throws Exception {
		List<String> netids = new ArrayList<String>();
		try (Connection c = job.db("idm");
				ResultSet rs = c.createStatement().executeQuery("select netid from external_accounts where system_name = 'cmail' order by netid")) {
			while (rs.next())
				netids.add(rs.getString(1));
		}
		// List.toString gives the "[a, b]" form the tests compare against; order by netid keeps it
		// stable.
		return netids.toString();
	}

	/**
	 * Loading the same settings file the job used points this client at the same Google service
	 * the job wrote to.
	 */
	private static GoogleApps google(String settings) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			p.load(in);
		}
		return new GoogleApps(p);
	}

	@Test
	public void harvestRecordsWhoHasCmail() throws Exception {
		try (JobRun job = job()) {
			// ar2 is recorded beforehand but has no Google account; its absence afterwards shows
			// the harvest rebuilds the list from Google, and helpdesk, having no NetID, is not
			// added.
			job.sql("idm", "insert into external_accounts (netid, system_name) values ('ar2', 'cmail')");
			job.settings("HarvestCmail.properties");
			int rc = job.run(null, HarvestCmailAccountsToTable.class);
			assertEquals(job.out, 0, rc);
			assertEquals(job.out, "[abc123, dd1]", cmailNetids(job));
		}
	}

	@Test
	public void cmailSyncerWritesNameFerpaAndAliasToGoogle() throws Exception {
		try (JobRun job = job()) {
			job.sql("idm", "insert into external_accounts (netid, system_name) values ('abc123', 'cmail')",
					"insert into external_accounts (netid, system_name) values ('dd1', 'cmail')",
					"insert into idm_proxy_address (netid, primary_type) values ('abc123', 'C')",
					"update provisioning_master set pref_first_name = 'Ally', student_suppress_flag = 'Y',"
							+ " mailalternate = 'alice.cooper@cornell.edu' where netid = 'abc123'");
			String settings = job.settings("CmailSyncer.properties");
			int rc = job.run(null, CmailSyncer.class);
			assertEquals(job.out, 0, rc);
			String abc123 = google(settings).lookupInfoForUser("abc123");
			// The preferred first name becomes GivenName, the suppress flag Y keeps the user out
			// of the global address list, and the alias takes the local part of mailalternate at
			// the cmail domain.
			assertTrue(abc123, abc123.contains("GivenName: Ally\nFamilyName: Cooper\nincludeInGlobalAddressList:false\n"
					+ "Aliases: [alice.cooper@cmail.campus.example]"));
			assertEquals(job.out, "[abc123, dd1]", cmailNetids(job));
		}
	}

	@Test
	public void bulkCmailProvisionerCreatesAndRecordsAccounts() throws Exception {
		try (JobRun job = job()) {
			job.sql("idm", "insert into external_accounts (netid, system_name) values ('abc123', 'cmail')");
			File netids = new File(job.dir, "netids.txt");
			// abc123 is already recorded; the expected result lists it once beside the new ar2.
			Files.writeString(netids.toPath(), "ar2\nabc123\n");
			String settings = job.settings("BulkCmailProvisioner.properties");
			int rc = job.run(null, BulkCmailProvisioner.class, netids.getPath());
			assertEquals(job.out, 0, rc);
			assertTrue(job.out, google(settings).lookupInfoForUser("ar2").contains("GivenName: Ann\nFamilyName: Ross"));
			assertEquals(job.out, "[abc123, ar2]", cmailNetids(job));
		}
	}

	@Test
	public void duoAccountsOutsideTheAllowPermitGo() throws Exception {
		try (JobRun job = job()) {
			job.settings("DuoAccountDeprovisioner.properties");
			int rc = job.run(null, DuoAccountDeprovisioner.class);
			assertEquals(job.out, 0, rc);
			// dd1 is not in the allow permit, so its Duo account is deleted.
			assertTrue(job.out, job.out.contains("deleting duo account: dd1"));
			assertFalse(job.ad.getEntry("cn=cit-optin-twofactor,ou=DelegatedObjects,dc=mtroot1,dc=campus,dc=example")
					.hasAttribute("member"));
			// The second run deletes nothing and only reports the count; one Duo account, abc123,
			// is left from the first run.
			rc = job.run(null, DuoAccountDeprovisioner.class, "--dontDeleteAnything");
			assertEquals(job.out, 0, rc);
			assertTrue(job.out, job.out.contains("Number of Duo accounts: 1\n"));
		}
	}
}
