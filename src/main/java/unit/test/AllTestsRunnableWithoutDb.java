/*
 * Groups test classes into one JUnit 4 suite whose Suite runner executes them in listed order:
 * general utility tests first, then IdM tests, then the mocked Workday test.
 */
package unit.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** Not involving any Idm DB or other local db. */
@RunWith(Suite.class)
@SuiteClasses({

	// DbAffiliationFactoryTest, listed among the IdM tests, also appears in
	// AllTestsWithDbButNoSideEffects, and WorkdayWithMocksTest also appears in
	// AllTestsForWorkdayUpdate. Running several of these suites therefore runs those classes more
	// than once.
	AddressTest.class,
	AffiliationTest.class,
	ArgParseTest.class,
	AttributeTest.class,
	CommonTest.class,
	DateFormatConverterTest.class,
	DuoAdminApiAutomatedTests.class,
	EncryptionTest.class,
	EmailActivationInfoTest.class,
	EmailAddressValidatorTest.class,
	EscaperTest.class,
	FlatFileAuthnTest.class,
	MessagesTest.class,
	NonceManagerTest.class,
	PhoneNumberTest.class,
	RandomPasswordGeneratorTest.class,
	ResponseTimeBasedThrottlerTest.class,
	WdPhoneNumberTest.class,
	XssTest.class,

	// IdM tests
	DbAffiliationFactoryTest.class,
	DefaultEmailRoutingDeciderTest.class,
	DirectoryServerMappingTest.class,
	JobTest.class,
	PersonInfoTest.class,
	PersonTypesDbTest.class,
	PhoneNumberMergingTest.class,
	ProvisioningMasterMappingTest.class,
	ProvisionerWithMocksTest.class,
	RecordMergerTest.class,
	StudentProvisioningNotificationDeciderTest.class,
	StaffProvisioningNotificationDeciderTest.class,

	// Workday
	WorkdayWithMocksTest.class

})
public class AllTestsRunnableWithoutDb {
}
