/*
 * Tests for the deprovisioning clean-up list jobs: the prelim job fills deprov_cleanup with status
 * P, the final job marks rows F or excludes them, the execute job acts on F rows and sets
 * processed_dt, and the Exchange removal job then takes the mailbox. Each test seeds only the
 * stage it runs, using the helpers at the end of the file (person, affiliate, adAccount, member,
 * candidate), and reads results back with rows as a list string. These helpers are also used by
 * DeprovisioningAccountJobsTest. The SQL they build joins quoted literals by string concatenation,
 * so the values passed must not contain a quote.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.deprovisioning.AffiliateCleanupExecute;
import edu.nornedor.cit.idm.deprovisioning.AffiliateCleanupFinal;
import edu.nornedor.cit.idm.deprovisioning.AffiliateCleanupPrelim;
import edu.nornedor.cit.idm.deprovisioning.ExceptionCleanupExecute;
import edu.nornedor.cit.idm.deprovisioning.ExceptionExchangeRemoval;
import edu.nornedor.cit.idm.deprovisioning.ExceptionFinalList;
import edu.nornedor.cit.idm.deprovisioning.ExceptionWarningList;
import edu.nornedor.cit.idm.deprovisioning.StaffCleanupExecute;
import edu.nornedor.cit.idm.deprovisioning.StaffCleanupFinal;
import edu.nornedor.cit.idm.deprovisioning.StaffCleanupPrelim;
import edu.nornedor.cit.idm.deprovisioning.StudentCleanupExecute;
import edu.nornedor.cit.idm.deprovisioning.StudentCleanupFinal;
import edu.nornedor.cit.idm.deprovisioning.StudentCleanupPrelim;
import edu.nornedor.cit.idm.deprovisioning.StudentExchangeRemoval;

/** The monthly clean-up list jobs of deprovisioning, each run from its main against the stand-ins. */
public class DeprovisioningCleanupJobsTest {
	@Test
	public void studentCleanupPrelimListsStudentsNoLongerEnrolled() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ar2", "1000002", "student", "student");
			person(job, "cs1", "1000010", "student", "student");
			job.sql("idm", "insert into ps_acad_prog (emplid, prog_status) values ('1000010', 'AC')");
			job.settings("Deprovisioning.properties");
			ok(job, StudentCleanupPrelim.class);
			// cs1 has an active program row with status AC, so only ar2 is listed, with status P
			// and not excluded.
			assertEquals("[ar2 P N]", rows(job, "select netid, status, excluded from deprov_cleanup where list_type = 'S'"));
		}
	}

	@Test
	public void studentCleanupFinalExcludesCurrentStudentsAndMarksTheRestFinal() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ar2", "1000002", "student", "student");
			person(job, "cs1", "1000010", "student", "student");
			job.sql("idm", "insert into ps_acad_prog (emplid, prog_status) values ('1000010', 'AC')",
					candidate("S", "ar2", "1000002", "P"), candidate("S", "cs1", "1000010", "P"));
			job.settings("Deprovisioning.properties");
			ok(job, StudentCleanupFinal.class);
			// ar2 becomes final while cs1, enrolled again, stays P and is marked excluded.
			assertEquals("[ar2 F N, cs1 P Y]", rows(job, "select netid, status, excluded from deprov_cleanup order by netid"));
		}
	}

	@Test
	public void studentCleanupExecuteTurnsFormerStudentsIntoAlumni() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ar2", "1000002", "student", "student");
			// The candidate is already final and flagged alumni; the entitlement insert has no
			// column list, so it depends on prov_entitlements' column order, and its row is copied
			// into the opt-in table.
			job.sql("idm", candidate("S", "ar2", "1000002", "F"), "update deprov_cleanup set alumni = 'Y'",
					"insert into prov_entitlements values ('ar2', 'exchange', sysdate)",
					"insert into prov_entitlements_optin select * from prov_entitlements",
					"update provisioning_master set entitlements_optin_dt = sysdate");
			job.settings("Deprovisioning.properties");
			ok(job, StudentCleanupExecute.class, "execute");
			// A cleared entitlements_optin_dt comes back from getString as null, and
			// StringBuilder.append writes it as the text null.
			assertEquals("[alumni null]", rows(job, "select dir_type, entitlements_optin_dt from provisioning_master"));
			assertEquals("[]", rows(job, "select affiliation from prov_affiliations"));
			assertEquals("[1]", rows(job, "select count(*) from deprov_cleanup where processed_dt is not null"));
			assertEquals("alumni", job.directory.getEntry("uid=ar2,ou=People,o=cornell university,c=us").getAttributeValue("cornelledutype"));
		}
	}

	@Test
	public void studentExchangeRemovalTakesTheMailboxOfThoseCleanedUp() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ar2", "1000002", "alumni");
			job.sql("idm", candidate("S", "ar2", "1000002", "F"), "update deprov_cleanup set processed_dt = sysdate",
					"update provisioning_master set exchange_state = 'MB'");
			job.settings("Deprovisioning.properties");
			// Only list S rows that carry a processed_dt are seeded, and the mailbox state starts
			// as MB.
			ok(job, StudentExchangeRemoval.class);
			assertEquals("[ME]", rows(job, "select exchange_state from provisioning_master"));
		}
	}

	@Test
	public void exceptionWarningListListsExceptionsWhoseSponsorshipEnds() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ex1", "1000021", "exception - w/sponsor", "exception - w/sponsor");
			person(job, "ex2", "1000022", "exception - w/sponsor", "exception - w/sponsor");
			person(job, "ex3", "1000023", "exception - w/sponsor", "exception - w/sponsor");
			// ex1's renewal is 10 days away, ex3's is 200 days away, and ex2 has none.
			job.sql("idm", "update provisioning_master set proxy = 'abc123', proxy_renewal_date = sysdate + 10 where netid = 'ex1'",
					"update provisioning_master set proxy = 'abc123', proxy_renewal_date = sysdate + 200 where netid = 'ex3'");
			job.settings("Deprovisioning.properties");
			ok(job, ExceptionWarningList.class, "execute");
			// ex1 and ex2 are listed while ex3, renewed 200 days out, is not.
			assertEquals("[ex1 P, ex2 P]", rows(job, "select netid, status from deprov_cleanup where list_type = 'X' order by netid"));
			// ex2 has no renewal date: the admin is told
			assertEquals(1, job.smtp.getReceivedMessages().length);
			assertTrue(GreenMailUtil.getBody(job.smtp.getReceivedMessages()[0]).contains("ex2"));
		}
	}

	@Test
	public void exceptionFinalListDropsTheRenewedAndMarksTheRestFinal() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ex1", "1000021", "exception - w/sponsor", "exception - w/sponsor");
			person(job, "ex2", "1000022", "exception - w/sponsor", "exception - w/sponsor");
			// Both start on list X with status P; only ex2 gets a renewal, 200 days away.
			job.sql("idm", candidate("X", "ex1", "1000021", "P"), candidate("X", "ex2", "1000022", "P"),
					"update provisioning_master set proxy = 'abc123', proxy_renewal_date = sysdate + 200 where netid = 'ex2'");
			job.settings("Deprovisioning.properties");
			ok(job, ExceptionFinalList.class);
			// The renewed ex2 stays P and is excluded, while ex1 becomes final.
			assertEquals("[ex1 F N, ex2 P Y]", rows(job, "select netid, status, excluded from deprov_cleanup order by netid"));
		}
	}

	@Test
	public void exceptionCleanupExecuteTakesTheExceptionAffiliationAway() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "exception - w/sponsor", "exception - w/sponsor");
			job.sql("idm", candidate("X", "abc123", "1000001", "F"));
			job.settings("Deprovisioning.properties");
			ok(job, ExceptionCleanupExecute.class, "execute");
			assertEquals("[]", rows(job, "select affiliation from prov_affiliations"));
			// abc123's AD account must be the only member of the staging group afterwards.
			assertEquals("cn=abc123,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example", job.ad.getEntry(
					"cn=CIT-IDM-DeprovisionStaging,ou=DelegatedObjects,dc=mtroot1,dc=campus,dc=example").getAttributeValue("member"));
			assertEquals("[1]", rows(job, "select count(*) from deprov_cleanup where processed_dt is not null"));
		}
	}

	@Test
	public void exceptionExchangeRemovalTakesTheMailboxOfThoseCleanedUp() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "unaffiliated");
			job.sql("idm", candidate("X", "abc123", "1000001", "F"), "update deprov_cleanup set processed_dt = sysdate",
					"update provisioning_master set exchange_state = 'MB', dir_record_status = 'CS'");
			job.settings("Deprovisioning.properties");
			ok(job, ExceptionExchangeRemoval.class);
			assertEquals("[NO]", rows(job, "select exchange_state from provisioning_master"));
		}
	}

	@Test
	public void affiliateCleanupPrelimListsTheAffiliatesInTheOutgoingGroups() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			affiliate(job, "af1");
			// abc123 is put into the same group and permit as af1 but has no directory entry of
			// type affiliate.
			member(job, "abc123", "cn=CIT-outgoing-cu.affiliate.bti,ou=DelegatedObjects");
			member(job, "abc123", "cn=cu.affiliate.bti,ou=permits,ou=Legacy");
			job.settings("Deprovisioning.properties");
			ok(job, AffiliateCleanupPrelim.class);
			// type comes from the directory entry's cornelledutype and out_group from the group's
			// cn.
			assertEquals("[af1 affiliate - bti CIT-outgoing-cu.affiliate.bti P]",
					rows(job, "select netid, type, out_group, status from deprov_cleanup where list_type = 'A'"));
			// abc123 is no affiliate: only taken out of the group and permit
			assertEquals("cn=af1,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example", job.ad.getEntry(OUTGOING).getAttributeValue("member"));
		}
	}

	@Test
	public void affiliateCleanupFinalKeepsThoseStillInTheirOutgoingGroup() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			affiliate(job, "af1");
			// abc123 is a candidate but, unlike af1, was never added to the outgoing group.
			job.sql("idm", candidate("A", "af1", "1000031", "P"), candidate("A", "abc123", "1000001", "P"),
					"update deprov_cleanup set out_group = 'CIT-outgoing-cu.affiliate.bti', type = 'affiliate - bti'");
			job.settings("Deprovisioning.properties");
			ok(job, AffiliateCleanupFinal.class);
			// af1, still in the group, becomes final; abc123 stays P and is excluded.
			assertEquals("[abc123 P Y, af1 F N]", rows(job, "select netid, status, excluded from deprov_cleanup order by netid"));
		}
	}

	@Test
	public void affiliateCleanupExecuteCleansUpTheAffiliate() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			affiliate(job, "af1");
			person(job, "af1", "1000031", "affiliate - bti", "affiliate - bti");
			job.sql("idm", candidate("A", "af1", "1000031", "F"),
					"update deprov_cleanup set out_group = 'CIT-outgoing-cu.affiliate.bti', type = 'affiliate - bti'");
			job.settings("Deprovisioning.properties");
			ok(job, AffiliateCleanupExecute.class, "execute");
			assertEquals("[]", rows(job, "select affiliation from prov_affiliations"));
			assertEquals("[1]", rows(job, "select count(*) from deprov_cleanup where processed_dt is not null"));
			// getAttributeValue gives null once no member is left, so af1 must have been removed
			// from the group.
			assertEquals(null, job.ad.getEntry(OUTGOING).getAttributeValue("member"));
			// the clean-up list mailed names af1 once
			String list = "";
			// The loop keeps the body of the last message whose subject mentions the clean-up
			// list, or an empty string if none does.
			for (MimeMessage m : job.smtp.getReceivedMessages())
				if (m.getSubject().contains("cleanup list"))
					list = GreenMailUtil.getBody(m);
			// The trailing space keeps a total such as 10 from matching.
			assertTrue(list, list.contains("Total: 1 "));
		}
	}

	@Test
	public void staffCleanupPrelimListsFormerEmployeesWithTheAffiliationsTheyLose() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// 1000099 has no job in Workday
			person(job, "gs9", "1000099", "staff", "staff", "retiree");
			// abc123 is placed in the trustee permit group and must not end up on the list.
			member(job, "abc123", "cn=cu.trustee,ou=permits,ou=Legacy");
			job.settings("Deprovisioning.properties");
			ok(job, StaffCleanupPrelim.class);
			// gs9 is listed with new role unaffiliated, and both its affiliations are recorded as
			// ones to remove.
			assertEquals("[gs9 P N unaffiliated]", rows(job, "select netid, status, excluded, new_role from deprov_cleanup where list_type = 'E'"));
			assertEquals("[retiree, staff]", rows(job, "select affiliation from deprov_affils_to_remove order by affiliation"));
		}
	}

	@Test
	public void staffCleanupFinalKeepsThoseWithAffiliationsToLose() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ee1", "1000041", "staff", "staff");
			person(job, "ee2", "1000042", "staff", "staff");
			job.sql("idm", candidate("E", "ee1", "1000041", "P"), candidate("E", "ee2", "1000042", "P"),
					"insert into deprov_affils_to_remove (netid, affiliation) values ('ee1', 'staff')");
			member(job, "abc123", "cn=cu.trustee,ou=permits,ou=Legacy");
			job.settings("Deprovisioning.properties");
			ok(job, StaffCleanupFinal.class);
			// ee1 becomes final with new role unaffiliated; ee2 has nothing to lose, so it stays
			// P, is excluded and gets no new role.
			assertEquals("[ee1 F N unaffiliated, ee2 P Y null]", rows(job, "select netid, status, excluded, new_role from deprov_cleanup order by netid"));
		}
	}

	@Test
	public void staffCleanupExecuteTakesTheEmployeeAffiliationsAway() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "staff", "staff");
			// The final candidate already has new role unaffiliated and one affiliation, staff, to
			// remove.
			job.sql("idm", candidate("E", "abc123", "1000001", "F"), "update deprov_cleanup set new_role = 'unaffiliated'",
					"insert into deprov_affils_to_remove (netid, affiliation) values ('abc123', 'staff')");
			job.settings("Deprovisioning.properties");
			ok(job, StaffCleanupExecute.class, "execute");
			assertEquals("[]", rows(job, "select affiliation from prov_affiliations"));
			assertEquals("[1]", rows(job, "select count(*) from deprov_cleanup where processed_dt is not null"));
		}
	}

	/**
	 * Full DN of the outgoing group that affiliate and member reach through the relative DN plus
	 * the AD base.
	 */
	private static final String OUTGOING = "cn=CIT-outgoing-cu.affiliate.bti,ou=DelegatedObjects,dc=mtroot1,dc=campus,dc=example";

	/** netid: a bti affiliate in the directory, with an AD account in the bti outgoing group and permit. */
	static void affiliate(JobRun job, String netid) throws Exception {
		// Every entry made here carries emplid 1000031, the emplid the af1 candidate rows use.
		job.directory.add("dn: uid=" + netid + ",ou=People,o=cornell university,c=us", "objectClass: inetOrgPerson", "uid: " + netid,
				"cn: Al Fi", "sn: Fi", "givenName: Al", "cornelleduemplid: 1000031", "cornelledutype: affiliate - bti",
				"edupersonprimaryaffiliation: affiliate", "mailRoutingAddress: " + netid + "@exchange.cornell.edu");
		adAccount(job, netid);
		member(job, netid, "cn=CIT-outgoing-cu.affiliate.bti,ou=DelegatedObjects");
		member(job, netid, "cn=cu.affiliate.bti,ou=permits,ou=Legacy");
	}

	/** Adds netid's AD account to the group (DN below the AD base), over LDAP so that the stand-in keeps memberOf. */
	static void member(JobRun job, String netid, String group) throws Exception {
		try (LDAPConnection c = job.ad.getConnection()) {
			// group is a DN relative to the AD base, which is appended here; the member value is
			// always the account under ou=Staff, the DN adAccount creates.
			c.modify(group + ",dc=mtroot1,dc=campus,dc=example", new Modification(ModificationType.ADD, "member",
					"cn=" + netid + ",ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example"));
		}
	}

	/** Runs the job's main with args; it must end with exit code 0. */
	static void ok(JobRun job, Class<?> main, String... args) throws Exception {
		// The exit code is checked with job.out, the captured output, as the message.
		int rc = job.run(null, main, args);
		assertEquals(job.out, 0, rc);
	}

	/** A provisioning_master row (state A) and the person's affiliations. */
	static void person(JobRun job, String netid, String emplid, String type, String... affiliations) throws Exception {
		// type fills both dir_type and dir_primary_aff, and the routing address is built from the
		// NetID.
		job.sql("idm", "insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, state,"
				+ " dir_type, dir_primary_aff, mailrouting, last_update) values ('" + netid + "', '" + emplid + "', 'F', 'L',"
				+ " 'F L', 'A', '" + type + "', '" + type + "', '" + netid + "@exchange.cornell.edu', sysdate)");
		// One prov_affiliations row per extra argument; called with only a type, as for
		// unaffiliated or alumni, the person has none.
		for (String a : affiliations)
			job.sql("idm", "insert into prov_affiliations (netid, affiliation) values ('" + netid + "', '" + a + "')");
	}

	/** An AD account for netid. */
	static void adAccount(JobRun job, String netid) throws Exception {
		// Every account starts with userAccountControl 512, the value the deletion test compares
		// against.
		job.ad.add("dn: cn=" + netid + ",ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example", "objectClass: user",
				"cn: " + netid, "sAMAccountName: " + netid, "userPrincipalName: " + netid + "@campus.example",
				"userAccountControl: 512");
	}

	/** A row of a clean-up list (S, E, X, A) with status P or F. */
	static String candidate(String list, String netid, String emplid, String status) {
		// query_date is stored as today's date formatted as yyyymmdd text, and created as the
		// current date.
		return "insert into deprov_cleanup (list_type, netid, emplid, name, mail_routing, status, query_date, created)"
				+ " values ('" + list + "', '" + netid + "', '" + emplid + "', 'F L', '" + netid
				+ "@exchange.cornell.edu', '" + status + "', to_char(sysdate, 'yyyymmdd'), sysdate)";
	}

	/** The rows of a query, their columns joined by spaces. */
	static String rows(JobRun job, String query) throws Exception {
		// Each row becomes its column values joined by single spaces, null columns written as
		// null; the list's toString gives for example [ar2 F N, cs1 P Y], and [] for no rows.
		List<String> rows = new ArrayList<String>();
		try (Connection c = job.db("idm"); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Columns are numbered from 1 in JDBC, so the loop runs from 1 up to the column
				// count inclusive.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}
}
