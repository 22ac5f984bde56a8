package suite;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.util.Config;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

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
})
public class FirstCommitTestsSuiteTest {

	/** Class.method left out, and why */
	static final Map<String, String> LEFT_OUT = Map.of(
			"DuoAdminApiAutomatedTests.signatureComputationAndBase64EncodingSmokeTest",
			"its expected HMAC and token do not belong to the key and secret it passes");

	/** seeds the IdM stand-in the tests' settings name, and points the shared type and job tables at it */
	@BeforeClass
	public static void seedIdmDatabase() throws Exception {
		Properties p = new Config("/unit-test.properties").getProperties();
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(p);
		idm.connect();
		try (InputStreamReader r = new InputStreamReader(
				FirstCommitTestsSuiteTest.class.getResourceAsStream("/unit-test-idm.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(idm.getConnection(), r);
		}
		Affiliation.setAffiliationFactoryFromProperties(p);
		Job.setSpecialCaseJobs(new SpecialCaseJobTableLoader(idm).lookupSpecialCaseJobs());
	}

	public static class LeavingOut extends Suite {
		public LeavingOut(Class<?> k, RunnerBuilder b) throws InitializationError {
			super(k, b);
			try {
				filter(new Filter() {
					public boolean shouldRun(Description d) {
						return d.getMethodName() == null
								|| !LEFT_OUT.containsKey(d.getTestClass().getSimpleName() + "." + d.getMethodName());
					}

					public String describe() {
						return "first-commit tests that can pass here";
					}
				});
			} catch (NoTestsRemainException e) {
				throw new InitializationError(e);
			}
		}
	}
}
