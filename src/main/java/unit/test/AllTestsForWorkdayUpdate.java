/*
 * Bundles the Workday test classes into one JUnit 4 suite that runs them in the listed order;
 * WorkdayWithMocksTest also appears in AllTestsRunnableWithoutDb.
 */
package unit.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({
	WorkdayTest.class,
	WdHumanResourcesTest.class,
	WdRaasCorrectionsTest.class,
	WdRaasLayoffStatusTest.class,
	WdRaasOrgRoleTest.class,
	WdRaasUniversityLeaveStatusTest.class,
	WorkdayWithMocksTest.class})
public class AllTestsForWorkdayUpdate {
}
