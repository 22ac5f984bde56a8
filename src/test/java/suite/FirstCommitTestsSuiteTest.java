package suite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** The first commit's own tests (src/main/java/unit/test) that need nothing outside and pass here. */
@RunWith(Suite.class)
@SuiteClasses({
	unit.test.ArgParseTest.class,
	unit.test.DateFormatConverterTest.class,
	unit.test.EscaperTest.class,
	unit.test.EncryptionTest.class,
	unit.test.FlatFileAuthnTest.class,
	unit.test.NonceManagerTest.class,
	unit.test.RandomPasswordGeneratorTest.class,
	unit.test.ResponseTimeBasedThrottlerTest.class,
	unit.test.XssTest.class,
	unit.test.AddressTest.class,
	unit.test.AffiliationTest.class,
	unit.test.AttributeTest.class,
	unit.test.PhoneNumberTest.class,
})
public class FirstCommitTestsSuiteTest {
}
