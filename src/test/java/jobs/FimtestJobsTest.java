/*
 * Runs each FIM test-harness tool through its main against a JobRun holding the sample people. The
 * tools read their input from standard input, which is passed as the second argument of run. Each
 * test then checks the result in the IdM database via value, in AD via job.ad, or in the directory
 * via job.directory. run and value come from BatchSyncJobsTest. Every test builds its own JobRun
 * through job() and closes it, so writes never carry over between tests. Most tools are given the
 * Provisioning.properties path and then a NetID as arguments.
 */
package jobs;

import static jobs.BatchSyncJobsTest.run;
import static jobs.BatchSyncJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import edu.nornedor.cit.idm.fimtest.AdAccountActivator;
import edu.nornedor.cit.idm.fimtest.FimTestcaseInitializer;
import edu.nornedor.cit.idm.fimtest.MailRoutingChanger;
import edu.nornedor.cit.idm.fimtest.MockDataOfRecordDeprovisioner;
import edu.nornedor.cit.idm.fimtest.MockDataOfRecordProvisioner;
import edu.nornedor.cit.idm.fimtest.MockDataOfRecordSyncer;
import edu.nornedor.cit.idm.fimtest.NetidActivationLogger;
import edu.nornedor.cit.idm.fimtest.PriNameOverrider;
import edu.nornedor.cit.idm.fimtest.ProvMasterAttributeWriter;
import edu.nornedor.cit.idm.fimtest.ProvMasterRecordDumper;
import edu.nornedor.cit.idm.fimtest.PutNetidInGroups;
import edu.nornedor.cit.idm.fimtest.SunoneAttributeWriter;
import edu.nornedor.cit.idm.fimtest.TestAccountDeleter;

/**
 * The FIM test-harness tools (edu.nornedor.cit.idm.fimtest), each run from its main against the
 * stand-ins holding the sample people (abc123: staff, in every store). ContactDumper: see its own test.
 */
public class FimtestJobsTest {
	/**
	 * Base DN of the people entries in job.directory; entries are addressed as uid=<netid> under
	 * it.
	 */
	private static final String PEOPLE = "ou=People,o=cornell university,c=us";
	/**
	 * Base DN of the staff accounts in job.ad; accounts are addressed as cn=<netid> under it, as
	 * for abc123 and dd1.
	 */
	private static final String AD_STAFF = "ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example";

	private static JobRun job() throws Exception {
		// The sample data adds the people the tests name, such as abc123 and dd1, to each store.
		return new JobRun().standins().sample();
	}

	@Test
	public void provMasterRecordDumperPrintsTheRecordAndItsLists() throws Exception {
		try (JobRun job = job()) {
			// No standard input is given; the path returned by settings goes ahead of the NetID
			// among the tool's arguments.
			run(job, null, ProvMasterRecordDumper.class, job.settings("Provisioning.properties"), "abc123");
			// Wrapping each expected line in newlines makes it match a whole output line, so
			// "primaryProxy:" checks for an empty value, not a prefix.
			for (String line : new String[] { "emplid:1000001", "entitlement:exchange", "mailDelivery:exchange", "affiliation:staff", "primaryProxy:" })
				assertTrue(job.out, job.out.contains("\n" + line + "\n"));
		}
	}

	@Test
	public void provMasterAttributeWriterMergesFieldsAndReplacesLists() throws Exception {
		try (JobRun job = job()) {
			// Input is one name,value pair per line; two affiliation lines replace the affiliation
			// list with both values.
			String in = "mailrouting,abc123@new.example\naffiliation,faculty\naffiliation,staff\nprimaryProxy,C\n";
			run(job, in, ProvMasterAttributeWriter.class, job.settings("Provisioning.properties"), "abc123");
			assertEquals("abc123@new.example", value(job, "idm", "select mailrouting from provisioning_master where netid = 'abc123'"));
			// emplid is not in the input and keeps its sample value, showing that single fields
			// are merged rather than the record rewritten.
			assertEquals("1000001", value(job, "idm", "select emplid from provisioning_master where netid = 'abc123'"));
			// listagg ordered by affiliation gives a fixed "faculty,staff" however the rows were
			// inserted.
			assertEquals("faculty,staff", value(job, "idm", "select listagg(affiliation, ',') within group (order by affiliation) from prov_affiliations where netid = 'abc123'"));
			// No entitlement lines were given, so the entitlement list keeps its sample value
			// exchange.
			assertEquals("exchange", value(job, "idm", "select entitlement from prov_entitlements where netid = 'abc123'"));
		}
	}

	@Test
	public void putNetidInGroupsAddsTheAccountToEachGroup() throws Exception {
		try (JobRun job = job()) {
			String group = "cn=cit-fimtest-group,ou=DelegatedObjects,dc=mtroot1,dc=campus,dc=example";
			// The group has to exist before the tool runs, since the tool only adds a member value
			// to each group named after the NetID.
			job.ad.add("dn: " + group, "objectClass: group", "cn: cit-fimtest-group");
			run(job, null, PutNetidInGroups.class, job.settings("Provisioning.properties"), "dd1", group);
			// The member value is dd1's full AD DN under the staff base, not the bare NetID.
			assertTrue(job.ad.getEntry(group).hasAttributeValue("member", "cn=dd1," + AD_STAFF));
		}
	}

	@Test
	public void sunoneAttributeWriterSetsTheAttributesOfTheEntry() throws Exception {
		try (JobRun job = job()) {
			String in = "mailRoutingAddress,abc123@forward.example\ncornelleduprimaryaffiliation,faculty\n";
			run(job, in, SunoneAttributeWriter.class, job.settings("Provisioning.properties"), "abc123");
			String dn = "uid=abc123," + PEOPLE;
			assertEquals("abc123@forward.example", job.directory.getEntry(dn).getAttributeValue("mailRoutingAddress"));
			assertEquals("faculty", job.directory.getEntry(dn).getAttributeValue("cornelleduprimaryaffiliation"));
		}
	}

	@Test
	public void priNameOverriderWritesANameOverride() throws Exception {
		try (JobRun job = job()) {
			// Name fields come in as First and Last lines; the query also checks the legal_flag Y
			// and the requester name the tool writes.
			run(job, "First,Alicia\nLast,Cooper\n", PriNameOverrider.class, job.settings("Provisioning.properties"), "abc123");
			assertEquals("Alicia Cooper Y", value(job, "idm", "select first_name || ' ' || last_name || ' ' || legal_flag from pri_name_override where netid = 'abc123' and requester = 'fimtestharn'"));
		}
	}

	@Test
	public void netidActivationLoggerLogsTheActivation() throws Exception {
		try (JobRun job = job()) {
			run(job, null, NetidActivationLogger.class, job.settings("Provisioning.properties"), "abc123");
			assertEquals("abc123", value(job, "idm", "select netid from netid_activation_log"));
			// Besides the log row, the tool stamps activated_dt on the provisioning_master record.
			assertTrue(value(job, "idm", "select activated_dt from provisioning_master where netid = 'abc123'") != null);
		}
	}

	@Test
	public void adAccountActivatorEnablesADisabledAccount() throws Exception {
		try (JobRun job = job()) {
			// Sets userAccountControl to 514, that is 512 (normal account) plus the
			// account-disabled flag 2, so the tool has a disabled account to turn on.
			job.ad.modify("dn: cn=abc123," + AD_STAFF, "changetype: modify", "replace: userAccountControl", "userAccountControl: 514");
			run(job, null, AdAccountActivator.class, job.settings("Provisioning.properties"), "abc123");
			// Back to 512, the disabled flag cleared; the activation is logged as with
			// NetidActivationLogger.
			assertEquals("512", job.ad.getEntry("cn=abc123," + AD_STAFF).getAttributeValue("userAccountControl"));
			assertEquals("abc123", value(job, "idm", "select netid from netid_activation_log"));
		}
	}

	@Test
	public void testAccountDeleterDeletesTheAccountsFromEveryStore() throws Exception {
		try (JobRun job = job()) {
			// an unknown NetID first: the job goes on to the next
			run(job, "nobody1\nabc123\n", TestAccountDeleter.class, job.settings("Provisioning.properties"));
			assertNull(job.ad.getEntry("cn=abc123," + AD_STAFF));
			assertNull(job.directory.getEntry("uid=abc123," + PEOPLE));
			assertNull(value(job, "idm", "select netid from provisioning_master where netid = 'abc123'"));
			// assertFalse rather than assertNull: the alias row may stay with another state or be
			// gone, but must not be in state A.
			assertFalse("A".equals(value(job, "idm", "select state from alias where netid = 'abc123'")));
			// dd1 was not listed, so its AD account must remain.
			assertTrue(job.ad.getEntry("cn=dd1," + AD_STAFF) != null);
		}
	}

	@Test
	public void fimTestcaseInitializerCreatesTheRecordInEachStore() throws Exception {
		try (JobRun job = job()) {
			// Each line is store,attribute,value; judging by the checks below, PM rows land in
			// provisioning_master, AD rows in job.ad and DS rows in job.directory.
			String in = "PM,netid,tc1\nPM,emplid,1000099\n"
					+ "AD,distinguishedName,cn=tc1," + AD_STAFF + "\nAD,objectClass,user\nAD,cn,tc1\nAD,sAMAccountName,tc1\n"
					+ "DS,uid,tc1\nDS,objectClass,inetOrgPerson\nDS,cn,Test Case\nDS,sn,Case\n";
			run(job, in, FimTestcaseInitializer.class, job.settings("Provisioning.properties"));
			assertEquals("1000099", value(job, "idm", "select emplid from provisioning_master where netid = 'tc1'"));
			assertEquals("tc1", job.ad.getEntry("cn=tc1," + AD_STAFF).getAttributeValue("sAMAccountName"));
			assertEquals("Case", job.directory.getEntry("uid=tc1," + PEOPLE).getAttributeValue("sn"));
		}
	}

	@Test
	public void mailRoutingChangerForwardsTheMailToTheExternalAddress() throws Exception {
		try (JobRun job = job()) {
			// A forward delivery plus an external address must set the routing address in both the
			// database and the directory.
			String in = "mailDelivery,forward\nexternalAddress,alice@home.example\n";
			run(job, in, MailRoutingChanger.class, job.settings("Provisioning.properties"), "abc123");
			assertEquals("alice@home.example", value(job, "idm", "select mailrouting from provisioning_master where netid = 'abc123'"));
			assertEquals("alice@home.example", job.directory.getEntry("uid=abc123," + PEOPLE).getAttributeValue("mailRoutingAddress"));
		}
	}

	/** The mock data of record for netid/emplid: Workday rows giving the affiliation and name. */
	private static String record(String netid, String emplid, String affiliation) {
		// Builds Workday-style lines of source,type,path,value: a PERSONINFO root, the NetID and
		// emplid, one affiliation under _noname_1, and a fixed name Morgan Sample.
		return "WD,PERSONINFO,_ROOT_,\nWD,STRING,_ROOT_/Netid," + netid + "\nWD,STRING,_ROOT_/Emplid," + emplid + "\n"
				+ "WD,STRING,_ROOT_/Affiliations,\nWD,AFFILIATION,_ROOT_/Affiliations/_noname_1," + affiliation + "\n"
				+ "WD,AFFILIATION,_ROOT_/Directory Type,\nWD,STRING,_ROOT_/Names,\nWD,NAME,_ROOT_/Names/_noname_1,\n"
				+ "WD,STRING,_ROOT_/Names/_noname_1/First,Morgan\nWD,STRING,_ROOT_/Names/_noname_1/Last,Sample\n";
	}

	@Test
	public void mockDataOfRecordProvisionerProvisionsANewNetid() throws Exception {
		try (JobRun job = job()) {
			// ms901 is in no sample store, so the record makes the provisioner create the alias,
			// master and directory rows.
			run(job, record("ms901", "1000901", "staff"), MockDataOfRecordProvisioner.class, job.settings("Provisioning.properties"));
			assertEquals("1000901", value(job, "idm", "select emplid from alias where netid = 'ms901'"));
			assertEquals("staff", value(job, "idm", "select dir_type from provisioning_master where netid = 'ms901'"));
			assertTrue(job.directory.getEntry("uid=ms901," + PEOPLE) != null);
		}
	}

	@Test
	public void mockDataOfRecordSyncerAddsTheNewAffiliation() throws Exception {
		try (JobRun job = job()) {
			// abc123 is staff in the sample; a record naming faculty must add faculty in both the
			// table and the directory entry.
			run(job, record("abc123", "1000001", "faculty"), MockDataOfRecordSyncer.class, job.settings("Provisioning.properties"));
			assertEquals("faculty", value(job, "idm", "select affiliation from prov_affiliations where netid = 'abc123' and affiliation = 'faculty'"));
			assertTrue(job.directory.getEntry("uid=abc123," + PEOPLE).hasAttributeValue("cornelleduaffiliation", "faculty"));
		}
	}

	@Test
	public void mockDataOfRecordDeprovisionerRemovesTheDirectoryType() throws Exception {
		try (JobRun job = job()) {
			// Fed a record naming staff, the deprovisioner removes staff from the affiliation
			// table and the directory entry.
			run(job, record("abc123", "1000001", "staff"), MockDataOfRecordDeprovisioner.class, job.settings("Provisioning.properties"));
			assertNull(value(job, "idm", "select affiliation from prov_affiliations where netid = 'abc123' and affiliation = 'staff'"));
			assertFalse(job.directory.getEntry("uid=abc123," + PEOPLE).hasAttributeValue("cornelleduaffiliation", "staff"));
		}
	}

	@Test
	public void mockDataOfRecordDeprovisionerListsTheNewDirectoryType() throws Exception {
		try (JobRun job = job()) {
			// Inserts a second affiliation line, temporary under _noname_2, right after the staff
			// line, so the record carries both.
			String staffAndTemporary = record("abc123", "1000001", "staff").replace("_noname_1,staff\n",
					"_noname_1,staff\nWD,AFFILIATION,_ROOT_/Affiliations/_noname_2,temporary\n");
			run(job, staffAndTemporary, MockDataOfRecordDeprovisioner.class, job.settings("Provisioning.properties"));
			// temporary (primary affiliation staff) is the type left
			org.junit.Assert.assertArrayEquals(new String[] { "temporary" }, job.directory.getEntry("uid=abc123," + PEOPLE).getAttributeValues("cornelleduaffiliation"));
		}
	}
}
