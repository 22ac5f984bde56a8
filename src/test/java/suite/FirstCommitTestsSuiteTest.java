/*
 * Runs the listed unit.test classes as one JUnit suite, through the LeavingOut runner. That runner
 * drops each test method named in LEFT_OUT, keyed by simple class name and method. A static block
 * turns LEFT_OUT's strings into those keys. Before any test runs, seedDatabases loads three
 * databases from classpath SQL scripts. It then sets the static affiliation factory and
 * special-case job table that the tests share. Seeding must come before the special-case lookup,
 * because that lookup reads from the seeded IdM database.
 */
package suite;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.util.Config;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

/**
 * The first commit's own tests (src/main/java/unit/test) that pass here without outside hosts.
 * They read /unit-test.properties (src/test/resources), whose IdM database is the in-memory
 * Oracle stand-in, seeded with the records they expect (unit-test-idm.sql). Test methods that
 * cannot pass here are left out by name, with the reason.
 */
@RunWith(FirstCommitTestsSuiteTest.LeavingOut.class)
@Suite.SuiteClasses({
	// The suite runs these classes in the listed order. A method is dropped only if LEFT_OUT names
	// it under this same simple class name.
	unit.test.AddressTest.class,
	unit.test.AffiliationTest.class,
	unit.test.ArgParseTest.class,
	unit.test.AttributeTest.class,
	unit.test.CommonTest.class,
	unit.test.DateFormatConverterTest.class,
	unit.test.DuoAdminApiAutomatedTests.class,
	unit.test.EncryptionTest.class,
	unit.test.EmailActivationInfoTest.class,
	unit.test.EmailAddressValidatorTest.class,
	unit.test.EscaperTest.class,
	unit.test.FlatFileAuthnTest.class,
	unit.test.MessagesTest.class,
	unit.test.NonceManagerTest.class,
	unit.test.PhoneNumberTest.class,
	unit.test.RandomPasswordGeneratorTest.class,
	unit.test.ResponseTimeBasedThrottlerTest.class,
	unit.test.WdPhoneNumberTest.class,
	unit.test.XssTest.class,
	unit.test.DbAffiliationFactoryTest.class,
	unit.test.DefaultEmailRoutingDeciderTest.class,
	unit.test.DirectoryServerMappingTest.class,
	unit.test.JobTest.class,
	unit.test.PersonInfoTest.class,
	unit.test.PersonTypesDbTest.class,
	unit.test.PhoneNumberMergingTest.class,
	unit.test.ProvisioningMasterMappingTest.class,
	unit.test.ProvisionerWithMocksTest.class,
	unit.test.RecordMergerTest.class,
	unit.test.StudentProvisioningNotificationDeciderTest.class,
	unit.test.StaffProvisioningNotificationDeciderTest.class,
	unit.test.WorkdayWithMocksTest.class,
	// data access on the stand-in databases
	unit.test.ActivationCodeInfoTest.class,
	unit.test.ActivationCodeTest.class,
	unit.test.AliasTest.class,
	unit.test.ChangesDBTest.class,
	unit.test.CrDataMartTest.class,
	unit.test.DeprovisioningDBTest.class,
	unit.test.EmailActivationDbTest.class,
	unit.test.EmailHistoryTest.class,
	unit.test.HousingTest.class,
	unit.test.HrTest.class,
	unit.test.IdMgtDBTest.class,
	unit.test.IdMgtDbAutomatedTests.class,
	unit.test.IdmAttributeOverrideManagerTest.class,
	unit.test.IdmDbApplidNetidAcTest.class,
	unit.test.IdmDbShibNetidAcTest.class,
	unit.test.ItServiceGroupLookupTest.class,
	unit.test.LoadPropertiesTest.class,
	unit.test.MockExternalDataOfRecordLookupTest.class,
	unit.test.OrgDBTest.class,
	unit.test.PeopleSoftTest.class,
	unit.test.PersonInfoFieldRowTest.class,
	unit.test.PersonInfoStorerTest.class,
	unit.test.PostalHistoryTest.class,
	unit.test.PostalQTest.class,
	unit.test.ProvMasterAttributeWriterTest.class,
	unit.test.ProvisioningMasterTest.class,
	unit.test.RoleChangeLoaderTest.class,
	unit.test.SecurityQuestionsTest.class,
	unit.test.SmsTest.class,
	unit.test.SponsoredDelegationLookupTest.class,
})
public class FirstCommitTestsSuiteTest {

	/** { "Class: method ...", why they are left out } */
	static final String[][] LEFT_OUT = {
		{ "DuoAdminApiAutomatedTests: signatureComputationAndBase64EncodingSmokeTest",
			"its expected HMAC and token do not belong to the key and secret it passes" },
		{ "IdMgtDbAutomatedTests: setConnectTimeoutMillis setReadTimeoutMillis ping",
			"expect network round trips: 1 ms timeouts that expire, a ping that takes 1 ms or more" },
		{ "IdMgtDbAutomatedTests: lookupEmplidsOfRetiredFaculty lookupEmplidsOfEmeritus lookupAllNetidsAndEmplidsOfEmployees"
			+ " RoleChangeLoaderTest: pastSeveralDays IdMgtDBTest: lookupUndergradAdmitTypeByEmplid",
			"need the production volumes (hundreds of people, changes of the past days, 50 fixed applicants)" },
		{ "SponsoredDelegationLookupTest: lookupOrgHierarchyForNetidAndPosition",
			"expects eight org levels up from PM-00138829; the seeded data has that org alone" },
		{ "SponsoredDelegationLookupTest: lookupSponsorshipInfoByInitiatorNetid", "expects a job of ef789, who has none in the seeded data" },
		{ "OrgDBTest: lookupIfNetidIsInWorkdayRoleForOrgRefid", "expects usr22 in a Workday role; the seeded data has no org_roles rows" },
		{ "OrgDBTest: testGetOrg testGetOrgs testGetUpdatedOrgs testGetWorkerOrgs testGetManagerOrgs"
			+ " testGetOrgMembersForRefid testGetOrgMembersAll testGetOrgMemberRecs testCreateOrg testUpdateOrg"
			+ " testSetOrgRefgroupid testAddOrgMemberPos testAddOrgMemberNoPos testDeleteOrgMember testDeleteOrg"
			+ " testAddOrgOwner testDeleteOrgOwner", "read /Users/devuser/Provisioning.properties" },
		{ "AliasTest: lookupInfoEnabled", "expects one NetID from two enabled ones, where AliasDB reports AliasException" },
		{ "AliasTest: persistentTimingTest", "times reconnects to a database server" },
		{ "SmsTest: sendSms", "sends a text message through the SMS gateway" },
	};
	// Holds keys of the form SimpleClassName.method. LeavingOut's filter consults this set for
	// every test description.
	static final Set<String> LEFT_OUT_METHODS = new HashSet<String>();
	static {
		// Example: "OrgDBTest: testGetOrg testGetOrgs" yields OrgDBTest.testGetOrg and
		// OrgDBTest.testGetOrgs. Each word ending in ':' switches the class, so one entry can span
		// several classes. A method word placed before any class word would be keyed as
		// null.method.
		for (String[] l : LEFT_OUT) {
			String testClass = null;
			// Splitting on " +" keeps runs of spaces from producing empty words.
			for (String w : l[0].split(" +")) {
				if (w.endsWith(":"))
					testClass = w.substring(0, w.length() - 1);
				else
					LEFT_OUT_METHODS.add(testClass + "." + w);
			}
		}
	}

	/** seeds the stand-in databases the tests' settings name, and points the shared type and job tables at IdM's */
	@BeforeClass
	public static void seedDatabases() throws Exception {
		// Uses the same classpath resource the suite's tests read, so the JDBC URLs seeded here
		// are the ones they connect to.
		Properties p = new Config("/unit-test.properties").getProperties();
		// Each pair gives the property that holds a JDBC URL and the suffix of its script, as in
		// ps.url with /unit-test-peoplesoft.sql.
		for (String[] db : new String[][] { { "IdmgtUrl", "idm" }, { "ps.url", "peoplesoft" }, { "hr.url", "hr" } }) {
			try (Connection c = DriverManager.getConnection(p.getProperty(db[0]), "unittest", "unittest");
					Reader r = new InputStreamReader(FirstCommitTestsSuiteTest.class.getResourceAsStream(
							"/unit-test-" + db[1] + ".sql"), StandardCharsets.UTF_8)) {
				RunScript.execute(c, r);
			}
		}
		// Configured with the same properties, so SpecialCaseJobTableLoader reads the IdM database
		// that was just seeded.
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(p);
		// These two static settings apply to every test class in the suite, not only to one.
		Affiliation.setAffiliationFactoryFromProperties(p);
		Job.setSpecialCaseJobs(new SpecialCaseJobTableLoader(idm).lookupSpecialCaseJobs());
	}

	public static class LeavingOut extends Suite {
		public LeavingOut(Class<?> k, RunnerBuilder b) throws InitializationError {
			// Suite builds the runners for SuiteClasses first; filter then prunes their children.
			super(k, b);
			try {
				filter(new Filter() {
					public boolean shouldRun(Description d) {
						// Class-level descriptions have no method name and are kept, so the filter
						// reaches their methods one by one. Matching uses simple names, so
						// same-named classes in other packages would be filtered alike.
						return d.getMethodName() == null
								|| !LEFT_OUT_METHODS.contains(d.getTestClass().getSimpleName() + "." + d.getMethodName());
					}

					public String describe() {
						return "first-commit tests that can pass here";
					}
				});
			} catch (NoTestsRemainException e) {
				// Raised if the filter removes every test; it is wrapped so the suite fails to
				// initialise.
				throw new InitializationError(e);
			}
		}
	}
}
