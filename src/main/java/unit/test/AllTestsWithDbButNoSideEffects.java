package unit.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** Involving local db, but, no side effects, so safe to run at any time. */
@RunWith(Suite.class)
@SuiteClasses({

	// Only add tests that read from the database. A test that writes breaks the promise that this
	// suite can run at any time.
	DbAffiliationFactoryTest.class,
	ActiveDirectoryAutomatedTests.class,
	DisplayTest.class,
	EmailActivationDbTest.class,
	IdmDatastoreSyncerAutomatedTests.class,
	IdMgtDbAutomatedTests.class,

	PersonDataOfRecordLookupTest.class,

	ScramblePasswordTest.class

})
public class AllTestsWithDbButNoSideEffects {
}
