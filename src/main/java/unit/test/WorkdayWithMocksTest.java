/*
 * Exercises Workday's future-job lookup and affiliation derivation against a mock worker data
 * source instead of a live service. Each future-job test looks up a worker id at the mock's "date
 * not there" date and checks the starting state. It then passes that PersonInfo to
 * tryToFigureOutFutureJobInfoForPerson and checks the jobs, the affiliations, the primary
 * affiliation and that the effective date moved later. The affiliation tests build an empty
 * PersonInfo, set a retired flag or a termination reason, and check that
 * addAffiliationInfoToPersonInfo adds a retiree affiliation and drops it again after a "Death"
 * reason. setUp runs once first, loading affiliation and special-case job data from the unit-test
 * database settings.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDBConnection;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.WdRaasWorkerDataMock;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extends TestCase, which supplies the logger l and the unexpectedException helper used below,
 * since neither is declared in this class.
 */
public class WorkdayWithMocksTest extends TestCase {

	@Test
	public void tryToFigureOutFutureJobInfoForPerson() {
		// Each test builds its own Workday, so no lookup state carries over between tests.
		Workday wd = getInstance();
		try {
			// The mock returns worker 9000001 at the earlier date with no jobs, so the later call
			// has something to find.
			PersonInfo noJobYet = wd
					.lookupWorkerData("9000001",
							WdRaasWorkerDataMock.futureJob_dateNotThere);

// the following 3 asserts shouldn't be necessary; but "sanity checks":
			Assert.assertEquals(0, noJobYet.getJobs().size());
			Assert.assertEquals(0, noJobYet.getAffiliations().size());
			Assert.assertEquals(null, noJobYet.getPrimaryAffiliation());
// The following assert proves that this is the right worker data mock to use
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateNotThere,
					noJobYet.getDate("Workday lookup effective date"));

			PersonInfo futureInfo = wd
					.tryToFigureOutFutureJobInfoForPerson(noJobYet);
			// One staff job is found at the later date, and the effective date becomes exactly
			// futureJob_dateThere.
			Assert.assertEquals(1, futureInfo.getJobs().size());
			Assert.assertEquals(1, futureInfo.getAffiliations().size());
			Assert.assertEquals(true, futureInfo.getPrimaryAffiliation()
					.isStaffType());
			Assert.assertTrue(futureInfo.getDate("Workday lookup effective date")
					.after(WdRaasWorkerDataMock.futureJob_dateNotThere));
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateThere,
					futureInfo.getDate("Workday lookup effective date"));

		} catch (Exception e) {
			// Exceptions are caught and passed to the inherited helper instead of reaching JUnit
			// directly.
			unexpectedException(e);
		}
	}

	@Test
	public void tryToFigureOutFutureJobInfoForPerson_noJobs() {
		Workday wd = getInstance();
		try {
			PersonInfo noJobYet = wd
					.lookupWorkerData("9000002",
							WdRaasWorkerDataMock.futureJob_dateNotThere);

// the following 3 asserts shouldn't be necessary; but "sanity checks":
			Assert.assertEquals(0, noJobYet.getJobs().size());
			Assert.assertEquals(0, noJobYet.getAffiliations().size());
			Assert.assertEquals(null, noJobYet.getPrimaryAffiliation());
// The following assert proves that this is the right worker data mock to use
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateNotThere,
					noJobYet.getDate("Workday lookup effective date"));

			PersonInfo futureInfo = wd
					.tryToFigureOutFutureJobInfoForPerson(noJobYet);
			// Worker 9000002 has no jobs even at the later date, so jobs, affiliations and primary
			// all stay empty.
			Assert.assertEquals(0, futureInfo.getJobs().size());
			Assert.assertEquals(0, futureInfo.getAffiliations().size());
			Assert.assertEquals(null, futureInfo.getPrimaryAffiliation());
			// The effective date still moves later even though nothing was found; only "after" is
			// checked here, not futureJob_dateThere.
			Assert.assertTrue(futureInfo.getDate("Workday lookup effective date")
					.after(WdRaasWorkerDataMock.futureJob_dateNotThere));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void tryToFigureOutFutureJobInfoForPerson_fakeJobsOnly() {
		Workday wd = getInstance();
		try {
			PersonInfo noJobYet = wd
					.lookupWorkerData("9000003",
							WdRaasWorkerDataMock.futureJob_dateNotThere);

// the following 3 asserts shouldn't be necessary; but "sanity checks":
			Assert.assertEquals(0, noJobYet.getJobs().size());
			Assert.assertEquals(0, noJobYet.getAffiliations().size());
			Assert.assertEquals(null, noJobYet.getPrimaryAffiliation());
// The following assert proves that this is the right worker data mock to use
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateNotThere,
					noJobYet.getDate("Workday lookup effective date"));

			PersonInfo futureInfo = wd
					.tryToFigureOutFutureJobInfoForPerson(noJobYet);
			// Worker 9000003 gains a job but no affiliation, so a found job does not always
			// produce an affiliation.
			Assert.assertEquals(1, futureInfo.getJobs().size());
			Assert.assertEquals(0, futureInfo.getAffiliations().size());
			Assert.assertEquals(null, futureInfo.getPrimaryAffiliation());
			Assert.assertTrue(futureInfo.getDate("Workday lookup effective date")
					.after(WdRaasWorkerDataMock.futureJob_dateNotThere));
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateThere,
					futureInfo.getDate("Workday lookup effective date"));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void tryToFigureOutFutureJobInfoForPerson_retireeComingBackAsTemp() {
		Workday wd = getInstance();
		try {
			PersonInfo noJobYet = wd
					.lookupWorkerData("9000004",
							WdRaasWorkerDataMock.futureJob_dateNotThere);

// the following 3 asserts shouldn't be necessary; but "sanity checks":
			Assert.assertEquals(0, noJobYet.getJobs().size());
			// Worker 9000004 already has a retiree affiliation while holding no jobs.
			Assert.assertEquals(1, noJobYet.getAffiliations().size());
			Assert.assertEquals(true, noJobYet.getPrimaryAffiliation()
					.isRetiree());
// The following assert proves that this is the right worker data mock to use
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateNotThere,
					noJobYet.getDate("Workday lookup effective date"));

			PersonInfo futureInfo = wd
					.tryToFigureOutFutureJobInfoForPerson(noJobYet);
			Assert.assertEquals(1, futureInfo.getJobs().size());
			// The future temp job adds a second affiliation, and temp then wins as primary over
			// retiree.
			Assert.assertEquals(2, futureInfo.getAffiliations().size());
			Assert.assertEquals(true, futureInfo.getPrimaryAffiliation()
					.isTemp());
			Assert.assertTrue(futureInfo.getDate("Workday lookup effective date")
					.after(WdRaasWorkerDataMock.futureJob_dateNotThere));
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateThere,
					futureInfo.getDate("Workday lookup effective date"));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void tryToFigureOutFutureJobInfoForPerson_retireeAddingFakeJob() {
		Workday wd = getInstance();
		try {
			PersonInfo noJobYet = wd
					.lookupWorkerData("9000005",
							WdRaasWorkerDataMock.futureJob_dateNotThere);

// the following 3 asserts shouldn't be necessary; but "sanity checks":
			Assert.assertEquals(0, noJobYet.getJobs().size());
			Assert.assertEquals(1, noJobYet.getAffiliations().size());
			Assert.assertEquals(true, noJobYet.getPrimaryAffiliation()
					.isRetiree());
// The following assert proves that this is the right worker data mock to use
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateNotThere,
					noJobYet.getDate("Workday lookup effective date"));

			PersonInfo futureInfo = wd
					.tryToFigureOutFutureJobInfoForPerson(noJobYet);
			// For worker 9000005 the found job adds no affiliation, leaving retiree as the only
			// and primary one.
			Assert.assertEquals(1, futureInfo.getJobs().size());
			Assert.assertEquals(1, futureInfo.getAffiliations().size());
			Assert.assertEquals(true, futureInfo.getPrimaryAffiliation()
					.isRetiree());
			Assert.assertTrue(futureInfo.getDate("Workday lookup effective date")
					.after(WdRaasWorkerDataMock.futureJob_dateNotThere));
			Assert.assertEquals(WdRaasWorkerDataMock.futureJob_dateThere,
					futureInfo.getDate("Workday lookup effective date"));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void addAffiliationInfoToPersonInfo_retiree_flag() {
		Workday wd = getInstance();
		PersonInfo pi = new PersonInfo();

		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

// nothing should happen:
		wd.addAffiliationInfoToPersonInfo(pi);
		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

// add retired flag:
		pi.putBoolean("Retired Employee", true);
		wd.addAffiliationInfoToPersonInfo(pi);

// retired stuff should happen:
		l.debug(pi.allToString());
		Assert.assertEquals(true, pi.isRetired());
		Assert.assertEquals(1, pi.getAffiliations().size());
		Assert.assertEquals(true, pi.isRetiree());
		Assert.assertEquals(true, pi.getPrimaryAffiliation().isRetiree());

// remove retired data:
		pi.put("Affiliations", new Attribute());
		// The "Retired Employee" flag is still true here, so the expected false from isRetired
		// shows a "Death" reason overrides the flag.
		pi.put("Termination Reason","Death");
		wd.addAffiliationInfoToPersonInfo(pi);

// afterwards should be same as at beginning:
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

	}

	@Test
	public void addAffiliationInfoToPersonInfo_retiree_term_reason() {
		Workday wd = getInstance();
		PersonInfo pi = new PersonInfo();

		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

// nothing should happen:
		wd.addAffiliationInfoToPersonInfo(pi);
		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

// add retired term reason:
		pi.put("Termination Reason", "Retirement");
		wd.addAffiliationInfoToPersonInfo(pi);

// retired stuff should happen:
		Assert.assertEquals(1, pi.getAffiliations().size());
		Assert.assertEquals(true, pi.isRetired());
		Assert.assertEquals(true, pi.isRetiree());
		Assert.assertEquals(true, pi.getPrimaryAffiliation().isRetiree());

// remove retired data:
		pi.put("Affiliations", new Attribute());
		pi.put("Termination Reason","Death");
		wd.addAffiliationInfoToPersonInfo(pi);

// afterwards should be same as at beginning: reminder: you wouldn't want a dead retiree with affs:
		Assert.assertEquals(0, pi.getAffiliations().size());
		Assert.assertEquals(false, pi.isRetired());
		Assert.assertEquals(null, pi.getPrimaryAffiliation());

	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Database settings come from the unit-test properties resource, not from production
		// configuration.
		Config c = new Config("/unit-test.properties");

    IdMgtDBConnection idm = new IdMgtDBConnection();
    idm.setProperties( c.getProperties() );

		// Both loaders share the same connection and run once per class, before any Workday is
		// created.
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
		SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
	}

	private Workday getInstance() {
		Workday wd = new Workday();

// always inject the mock worker data source:
		wd.setRaasWorkerData(new WdRaasWorkerDataMock());
		return wd;
	}

}
