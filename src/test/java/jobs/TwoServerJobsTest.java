package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.batch.CopyRecordsToAnotherDirectory;
import edu.nornedor.cit.idm.batch.DiffTwoDirectories;
import edu.nornedor.cit.idm.batch.DiffTwoWorkdays;
import standin.ldap.LdapStandin;
import standin.workday.Rec;
import standin.workday.WorkdayStandin;
import standin.workday.WorkerData;

/**
 * The jobs that read two servers, each run from its main with its stubs/config settings, the first
 * server a stand-in of JobRun, the second one started here.
 */
public class TwoServerJobsTest {
	/**
	 * Appended to uid=<netid> to form a person's DN under the People branch that directory.ldif
	 * loads.
	 */
	private static final String PEOPLE = ",ou=People,o=cornell university,c=us";

	/** A second directory stand-in, as stubs/start-standins starts directory2. */
	private static InMemoryDirectoryServer secondDirectory() throws Exception {
		// Uses the same bases and LDIF as JobRun's directory, so both servers start with the same
		// entries. Unlike JobRun.standins, it passes no --relative-base.
		return LdapStandin.start("--port", "0", "--base", "o=cornell university,c=us", "--base", "dc=authz,dc=cornell,dc=edu",
				"--bind-dn", "cn=Directory Manager", "--bind-password", "standin", "--ldif", "stubs/data/directory.ldif");
	}

	/**
	 * With --port 0 the port is picked when the server starts, so a URL can only be built after
	 * the server is running.
	 */
	private static String url(InMemoryDirectoryServer ds) {
		return "ldap://localhost:" + ds.getListenPort("ldap");
	}

	@Test
	public void diffTwoDirectoriesReportsTheAttributeChangedOnOneServer() throws Exception {
		// Started before the try so that finally can stop it even if JobRun or the job throws.
		InMemoryDirectoryServer ds2 = secondDirectory();
		try (JobRun job = new JobRun().standins()) {
			// Only the second server's sn changes. The diff must therefore report abc123 as Cooper
			// -vs- Hooper, while ar2 stays the same on both servers and raises no error.
			ds2.modify("uid=abc123" + PEOPLE, new Modification(ModificationType.REPLACE, "sn", "Hooper"));
			// The extra ds1Url/ds2Url pairs are applied after the host keys in settings(), so they
			// win over any same-named keys.
			String settings = job.settings("DiffTwoDirectories.properties", "ds1Url=" + url(job.directory), "ds2Url=" + url(ds2));
			job.run(null, DiffTwoDirectories.class, settings, job.file("netids.txt", "abc123\nar2\n"));
			assertTrue(job.out, job.out.contains("abc123 - sn: Cooper -vs- Hooper") && job.out.contains("Number of errors: 0")
					&& job.out.contains("ok:true"));
		} finally {
			ds2.shutDown(true);
		}
	}

	@Test
	public void copyRecordsToAnotherDirectoryCreatesAndUpdatesEntriesInTheSecond() throws Exception {
		InMemoryDirectoryServer ds2 = secondDirectory();
		try (JobRun job = new JobRun().standins()) {
			// Three cases are set up. yy8 exists only in the first server, so it must be created.
			// zz9 also exists in the second server, so it must be updated. xx7 is new and lacks
			// cornelledumiddlename, so it must be created without that attribute.
			for (String uid : new String[] { "yy8", "zz9" })
				job.directory.add("dn: uid=" + uid + PEOPLE, "objectClass: top", "objectClass: person", "uid: " + uid, "cn: Y Z",
						"givenName: Y", "cornelledumiddlename: Q", "sn: " + uid.toUpperCase(), "mail: " + uid + "@new.example");
			// xx7 has no middle name
			job.directory.add("dn: uid=xx7" + PEOPLE, "objectClass: top", "objectClass: person", "uid: xx7", "cn: Y Z", "givenName: Y",
					"sn: XX7", "mail: xx7@new.example");
			// zz9's old mail in the second server is replaced, and the check on the zz9 entry
			// below shows that the update path ran rather than a create.
			ds2.add("dn: uid=zz9" + PEOPLE, "objectClass: top", "objectClass: person", "uid: zz9", "cn: Y Z", "sn: ZZ9",
					"mail: zz9@old.example");
			// readDsUrl is the source server and writeDsUrl the target, so swapping them would
			// copy in the wrong direction.
			String settings = job.settings("CopyRecordsToAnotherDirectory.properties", "readDsUrl=" + url(job.directory),
					"writeDsUrl=" + url(ds2));
			job.run(null, CopyRecordsToAnotherDirectory.class, settings, job.file("netids.txt", "yy8\nzz9\nxx7\n"));
			assertTrue(job.out, job.out.contains("Number of errors: 0") && job.out.contains("ok:true"));
			Entry created = ds2.getEntry("uid=yy8" + PEOPLE);
			assertEquals(job.out, "YY8", created.getAttributeValue("sn"));
			assertEquals(job.out, "yy8@new.example", created.getAttributeValue("mail"));
			assertEquals(job.out, "zz9@new.example", ds2.getEntry("uid=zz9" + PEOPLE).getAttributeValue("mail"));
			// Proves that an entry missing an optional source attribute is still created with its
			// other values.
			created = ds2.getEntry("uid=xx7" + PEOPLE);
			assertEquals(job.out, "XX7", created.getAttributeValue("sn"));
			assertEquals(job.out, "xx7@new.example", created.getAttributeValue("mail"));
		} finally {
			ds2.shutDown(true);
		}
	}

	@Test
	public void diffTwoWorkdaysFindsTheWorkerChangedInTheSecond() throws Exception {
		WorkdayStandin wd2 = null;
		try (JobRun job = new JobRun().standins()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(job.settings("DiffTwoWorkdays.properties"))) {
				p.load(in);
			}
			String wd1Domain = p.getProperty("wd.domain");
			try (ServerSocket s = new ServerSocket(0)) {
				p.setProperty("wd.domain", "http://localhost:" + s.getLocalPort() + "/");
			}
			WorkerData workers = WorkerData.load(new File(JobRun.REPO, "stubs/data/workday-workers.xml"));
			StringBuilder emplids = new StringBuilder();
			for (Rec w : workers.workers())
				emplids.append(w.get("EmployeeID")).append('\n');
			Rec changed = workers.workers().get(0);
			changed.set("LegalLastName", "Changed");
			wd2 = new WorkdayStandin(p, workers);
			String settings = job.settings("DiffTwoWorkdays.properties", "wd1Domain=" + wd1Domain, "wd2Domain=" + p.getProperty("wd.domain"));
			job.run(null, DiffTwoWorkdays.class, settings, job.file("emplids.txt", emplids.toString()));
			// With every worker's emplid listed and one worker changed, the job must count exactly
			// one difference.
			assertTrue(job.out, job.out.contains(changed.get("EmployeeID") + " - record different") && job.out.contains("Number different: 1")
					&& job.out.contains("Number of errors: 0") && job.out.contains("ok:true"));
		} finally {
			if (wd2 != null)
				wd2.stop();
		}
	}
}
