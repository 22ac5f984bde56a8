/*
 * Runs each test.lookup tool in a JVM of its own through JobRun and checks what it prints or the
 * XML files it leaves behind. Each test starts a fresh JobRun and seeds only what that tool reads:
 * PeopleSoft rows through sql, the sample IdM people through sample, and Workday workers through
 * standins. The helper run then writes unit-test.properties into the settings folder and launches
 * the main. Output files are read from job.dir, because JobRun starts the child process with that
 * folder as its working directory.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import standin.workday.Rec;
import standin.workday.WorkerData;
import test.lookup.CreateNewTestRecord;
import test.lookup.LookupPeoplesoftRecord;
import test.lookup.LookupWorkdayRecord;
import test.lookup.MergeXmlPersonInfos;
import test.lookup.WriteDbAffiliationsToFile;

/**
 * The test-record lookup tools (test.lookup), each run from its main with /unit-test.properties on
 * its classpath pointed at the stand-ins. DisplayPersonInfo: see its own test.
 */
public class LookupJobsTest {
	private static void run(JobRun job, Class<?> main, String... args) throws Exception {
		job.settings("unit-test.properties");
		int rc = job.run(null, main, args);
		assertEquals(job.out, 0, rc);
	}

	/**
	 * Resolves the name against job.dir, where the tool's relative output paths land.
	 */
	private static String read(JobRun job, String file) throws Exception {
		return new String(Files.readAllBytes(new File(job.dir, file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void lookupPeoplesoftRecordPrintsThePersonAndTheirContacts() throws Exception {
		try (JobRun job = new JobRun()) {
			job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name) values ('1000301', 'Lee', 'Pat')",
					"insert into ps_email_addresses (emplid, e_addr_type, email_addr) values ('1000301', 'HOME', 'pat@home.example')");
			run(job, LookupPeoplesoftRecord.class, "1000301");
			assertTrue(job.out, job.out.contains("Lee") && job.out.contains("pat@home.example"));
		}
	}

	@Test
	public void lookupWorkdayRecordPrintsTheWorkerOnTheDate() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// an emplid with the W prefix, given in lower case
			Rec worker = job.workers.workers().get(0);
			worker.set("EmployeeID", "W" + worker.get("EmployeeID"));
			run(job, LookupWorkdayRecord.class, worker.get("EmployeeID").toLowerCase(), "2024-06-01");
			assertTrue(job.out, job.out.contains("Emplid: " + worker.get("EmployeeID")) && job.out.contains(WorkerData.netid(worker)));
		}
	}

	@Test
	public void createNewTestRecordWritesEachSourcesRecord() throws Exception {
		// sample() loads the IdM people so that NetID abc123 resolves. Each assertion then checks
		// one marker per output file: emplid 1000001, surname Cooper, org code IT and the NetID.
		try (JobRun job = new JobRun().standins().sample()) {
			run(job, CreateNewTestRecord.class, "abc123");
			assertTrue(read(job, "provmaster_record.xml").contains("1000001"));
			assertTrue(read(job, "sunone_record.xml").contains("Cooper"));
			// the job's org code, from the org's Workday code in org_master
			assertTrue(read(job, "workday_record.xml").matches("(?s).*\"Org Code\">\\s*<Attribute[^>]*>\\s*<value[^>]*>IT<.*"));
			assertTrue(read(job, "expected_merge_results.editme.xml").contains("abc123"));
		}
	}

	@Test
	public void mergeXmlPersonInfosTakesEachFieldFromItsSource() throws Exception {
		try (JobRun job = new JobRun()) {
			String person = new String(Files.readAllBytes(new File(JobRun.REPO, "stubs/data/person-abc123.xml").toPath()), StandardCharsets.UTF_8);
			String[] sources = { "peoplesoft", "workday", "sunone", "activedir", "provmaster", "idmdb" };
			// each source with a NetID and emplid of its own
			for (int i = 0; i < sources.length; i++)
				Files.writeString(new File(job.dir, sources[i] + "_record.xml").toPath(), person.replace("abc123", "src" + i).replace("1000001", "200000" + i));
			// Takes no arguments: the tool reads the six *_record.xml files from its working
			// directory.
			run(job, MergeXmlPersonInfos.class);
			String merged = read(job, "merge_result_output.xml");
			// the NetID from the IdM database, the emplid from PeopleSoft
			assertTrue(merged, merged.contains(">src5<") && merged.contains(">2000000<"));
		}
	}

	@Test
	public void writeDbAffiliationsToFileWritesTheAffiliationTypes() throws Exception {
		try (JobRun job = new JobRun()) {
			// The test seeds nothing before this run.
			run(job, WriteDbAffiliationsToFile.class);
			assertTrue(read(job, "affiliations_file.xml").contains("type=\"staff\""));
		}
	}
}
