/*
 * Drives a WorkdayProvisioningChangeEnqueuer built from /unit-test.properties. Tests either hand
 * it changes or rescinds through a setter, or load them with loadChangesFromWorkdayByDateRange,
 * and then call process, which runs on whatever was set or loaded before it. getChangesMock
 * supplies five hand-made WorkerDataChangeInfo events, and createDate turns 1-based month
 * arguments into Dates. insertDuplicateTest reads the attempt, enqueue and skip counters after two
 * process runs over the same list, while figureRealEffdtFor is tested directly as a static method.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.newnetid.WorkdayProvisioningChangeEnqueuer;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class WorkdayProvisioningChangeEnqueuerTest
{
	private final Log l = LogFactory.getLog(getClass());
	
	/**
	 * Cache filled lazily by getInstance and reused by later calls on the same test object.
	 */
	private WorkdayProvisioningChangeEnqueuer instance = null;
	
	@Test
	public void smokeTest()
	{
		try
		{
			final WorkdayProvisioningChangeEnqueuer enqueuer = getInstance();
			
			final List<WorkerDataChangeInfo> fakeChanges = getChangesMock();

			enqueuer.setChangesToProcess(fakeChanges);
			
			enqueuer.process();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}

	@Test
	public void justDoRescinds()
	{
		try
		{
			final WorkdayProvisioningChangeEnqueuer enq = getInstance();

			// The rescind lookup goes through the WorkdayInterface the enqueuer returns from
			// getWorkday, not a separately configured client.
			final WorkdayInterface wd = enq.getWorkday();
			// With createDate's 1-based month, 3 is the third month, at midnight local time.
			final Date d = createDate(2013,3,24);

			final List<WorkdayEventRescindInfo> rescindsToProcess = wd.lookupRescinds(d);

			enq.setRescindsToProcess(rescindsToProcess);

			enq.process();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	@Test
	public void figureRealEffdtFor()
	{
		try
		{
			final Date nominalDate = new Date();
			
			// Together these require three things: Terminate Employee and End Additional Job yield
			// a date after the nominal one, Hire Employee and an unrecognised type return an equal
			// date, and a null nominal date gives null.
			Assert.assertTrue(nominalDate.equals(            WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("not that type",         nominalDate)));
			Assert.assertTrue(nominalDate.before(            WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("Terminate Employee",    nominalDate)));
			Assert.assertTrue(nominalDate.equals(            WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("Hire Employee",         nominalDate)));
			Assert.assertTrue(nominalDate.before(            WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("End Additional Job",    nominalDate)));
			Assert.assertTrue(nominalDate.equals(            WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("Hire Employee",         nominalDate)));
			
			Assert.assertTrue((WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("End Additional Job",    null) == null));
			Assert.assertTrue((WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor("Hire Employee",         null) == null));
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	@Test
	public void insertDuplicateTest()
	{
		try
		{
			final List<WorkerDataChangeInfo> fakeChanges = getChangesMock();
			
			final WorkdayProvisioningChangeEnqueuer enqueuer = getInstance();
			enqueuer.setChangesToProcess(fakeChanges);
			enqueuer.process();
			
			// The mock holds five changes, so the first run must count five attempts and enqueue
			// at least one.
			Assert.assertEquals(fakeChanges.size(), enqueuer.getNumAttempts());
			Assert.assertTrue(enqueuer.getNumEnqueued() > 0);
			
			// The second run reuses the same list on the same enqueuer. The assertions need the
			// enqueue count to reflect this run alone, which must be zero with skips positive, so
			// already-enqueued changes must be detected rather than inserted again.
			enqueuer.process();
			Assert.assertEquals(0L, enqueuer.getNumEnqueued());
			Assert.assertTrue(enqueuer.getNumSkipped() > 0);
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}

	@Test
	public void loadChangesFromWorkdayByDateRange()
	{
		try
		{
			final WorkdayProvisioningChangeEnqueuer enqueuer = getInstance();
			
			// The range runs from 17:00 to one minute past the following midnight, local time.
			final Date from = createDate(2013,2,26,17,0,0);
			final Date to   = createDate(2013,2,27,0,1,0);
			
			enqueuer.loadChangesFromWorkdayByDateRange(from, to);
			
			// After the load, the three getters are read and logged; nothing is asserted about
			// their contents.
			final List<WorkerDataChangeInfo> changeList = enqueuer.getChangesToProcess();
			
			l.info("changeList.size(): "+changeList.size());
			
			int count = 0;
			// count++ is a post-increment, so entries are numbered from 0.
			for(final Iterator<WorkerDataChangeInfo> iter = changeList.iterator(); iter.hasNext(); )
				l.info(""+(count++)+": "+iter.next());
			
			for (final WorkdayEventRescindInfo rescind : enqueuer.getRescindsToProcess())
			{
				l.info("rescind: "+rescind);
			}
			
			for (final WorkdayEventCorrectionInfo correction : enqueuer.getCorrectionsToProcess())
			{
				l.info("correction: "+correction);
			}
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	@Test
	public void runFullProcess()
	{
		try
		{
			final WorkdayProvisioningChangeEnqueuer enqueuer = getInstance();
			
			final Date from = createDate(2013,2,26,17,0,0);
			final Date to   = createDate(2013,2,27,0,1,0);
			
			enqueuer.loadChangesFromWorkdayByDateRange(from, to);

			final List<WorkerDataChangeInfo> changeList = enqueuer.getChangesToProcess();

			l.info("changeList.size(): "+changeList.size());
			
			// Unlike loadChangesFromWorkdayByDateRange above, this test goes on to process what
			// was loaded.
			enqueuer.process();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	
	private static List<WorkerDataChangeInfo> getChangesMock()
	{
		final ArrayList<WorkerDataChangeInfo> list = new ArrayList<WorkerDataChangeInfo>();

		final Date now                 = new Date(); 
		// Offsets are computed in int milliseconds: 1000*60*10 is 600000 for ten minutes and
		// 1000*60*20 is 1200000 for twenty, well within int range.
		final Date tenMinutesAgo       = new Date(now.getTime() -  1000*60*10);
		final Date twentyMinutesAgo    = new Date(now.getTime() -  1000*60*20);

		final WorkerDataChangeInfo contactInfoEvent = new WorkerDataChangeInfo();
		contactInfoEvent.setEmplid("1026737");
		contactInfoEvent.setBusinessProcessType("Contact Information Event");
		contactInfoEvent.setEffdt(tenMinutesAgo);
		contactInfoEvent.setDateTimeCompleted(tenMinutesAgo);
		list.add(contactInfoEvent);

		final WorkerDataChangeInfo hireEvent = new WorkerDataChangeInfo();
		hireEvent.setEmplid("1026737");
		hireEvent.setBusinessProcessType("Hire Employee");
		hireEvent.setDateTimeCompleted(twentyMinutesAgo);
		hireEvent.setEffdt(twentyMinutesAgo);
		list.add(hireEvent);

		// Same type and times as hireEvent, with the emplid value prefixed by W.
		final WorkerDataChangeInfo hireEventForBadEmplid = new WorkerDataChangeInfo();
		hireEventForBadEmplid.setEmplid("W1026737");
		hireEventForBadEmplid.setBusinessProcessType("Hire Employee");
		hireEventForBadEmplid.setDateTimeCompleted(twentyMinutesAgo);
		hireEventForBadEmplid.setEffdt(twentyMinutesAgo);
		list.add(hireEventForBadEmplid);

		final WorkerDataChangeInfo orgChangeEvent = new WorkerDataChangeInfo();
		orgChangeEvent.setEmplid("1026737");
		orgChangeEvent.setBusinessProcessType("Change Organization Assignments for Worker");
		orgChangeEvent.setDateTimeCompleted(twentyMinutesAgo);
		orgChangeEvent.setEffdt(twentyMinutesAgo);
		list.add(orgChangeEvent);

		// Unlike the others, this event's completion time (ten minutes ago) differs from its
		// effective date (twenty minutes ago).
		final WorkerDataChangeInfo personalInfoEvent = new WorkerDataChangeInfo();
		personalInfoEvent.setEmplid("1026737");
		personalInfoEvent.setBusinessProcessType("Change Personal Information");
		personalInfoEvent.setDateTimeCompleted(tenMinutesAgo);
		personalInfoEvent.setEffdt(twentyMinutesAgo);
		list.add(personalInfoEvent);

		return list;
	}
	
	
	//month is 1-based here; Calendar's month is zero based, so it is adjusted below
	private Date createDate(int y, int m, int d)
	{
		// Gives midnight of the given day.
		return createDate(y,m,d,0,0,0);
	}
	private Date createDate(int year, int month, int day, int hour, int min, int sec)
	{
		Calendar cal = Calendar.getInstance();
		// For example createDate(y, 3, d) passes month 2, the third Calendar month; set leaves the
		// millisecond field holding the current time's value.
		cal.set(year, month-1, day, hour, min, sec);
		return cal.getTime();
	}
	
	
	private WorkdayProvisioningChangeEnqueuer getInstance() throws Exception
	{
		//shared between tests once created
		if(instance == null)
			instance = getFreshInstance();


		return instance;
	}
	
	private WorkdayProvisioningChangeEnqueuer getFreshInstance() throws Exception
	{
		// Each fresh enqueuer gets a new Config read from /unit-test.properties.
		final Config c = new Config("/unit-test.properties");
		final WorkdayProvisioningChangeEnqueuer answer = new WorkdayProvisioningChangeEnqueuer(c);
		
		return answer;
	}
	
	/**
	 * Assert.fail throws AssertionError after the trace is logged, since its message holds only
	 * the exception's toString.
	 */
	private void unexpectedException(final Exception e)
	{
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	private void logDetailedErrorInfo(final Exception e)
	{
	  l.error(e + " (details follow)");
	  final StackTraceElement[] trace = e.getStackTrace();
	  for(int i=0; i<trace.length; i++)
	    l.error(" -- "+trace[i]);
	}
}
