/*
 * Unit tests pinning down how EmailActivationInfo turns a provisioning date and an optional job
 * start date into day counts, a password-scramble deadline and daily decisions about reminders, I9
 * warnings and scrambling. Each scenario test builds a PENDING staff record through getInfo, whose
 * affiliation factory must first be set up by the class-level setUp, then checks results against
 * offsets from the real clock. The static DaysBetween and BusinessDaysBetween helpers are checked
 * on fixed calendar days, and communicationsTest drives the per-day predicates through an injected
 * current date across many provisioning and start offsets.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inherits createDate, createDateXDaysFromNow and datesArePrettyClose from TestCase, and the
 * scenario tests build their expected values from those helpers.
 */
public class EmailActivationInfoTest extends TestCase {
		
	/**
	 * Walks the status through each value and back, showing isPending is true only for PENDING
	 * among these three and follows later setStatus calls rather than the initial state.
	 */
	@Test
	public void status() throws Exception {
		Date now = new Date();
		// Provisioning and start share one date, so the later of the two is that date and every
		// day count starts at zero.
		EmailActivationInfo info = getInfo(now, now);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
			
		info.setStatus(EmailActivationInfo.Status.CANCELLED);
		Assert.assertEquals(false, info.isPending());
		
		info.setStatus(EmailActivationInfo.Status.COMPLETED);
		Assert.assertEquals(false, info.isPending());
		
		info.setStatus(EmailActivationInfo.Status.PENDING);
		Assert.assertEquals(true, info.isPending());
	}
	
	@Test
	public void rightNow() throws Exception {
		Date now = new Date();
		EmailActivationInfo info = getInfo(now, now);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		// With both inputs equal, the later-of choice is that same instance, and lastModified
		// equals it because getInfo copies provDate there.
		Assert.assertEquals(now, info.getProvisioningDate());
		Assert.assertEquals(now, info.getJobStartDate());
		Assert.assertEquals(now, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(now, info.getLastModifiedDate());
		
		Assert.assertEquals(0, info.getDaysSinceProvisioning());
		Assert.assertEquals(0, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		// Across these tests the scramble deadline is 14 days after the later of start and
		// provisioning; with both today it lands 14 days out, compared with datesArePrettyClose
		// rather than exact equality.
		Date nDaysFromNow = createDateXDaysFromNow(14);
		Assert.assertEquals(true, datesArePrettyClose(nDaysFromNow, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	@Test
	public void DaysBetween() {
		// Counts whole days from the first argument to the second; equal or nearly equal instants
		// give 0.
		Assert.assertEquals(0, EmailActivationInfo.DaysBetween(new Date(), new Date()));
		Assert.assertEquals(0, EmailActivationInfo.DaysBetween(new Date(), createDateXDaysFromNow(0)));
		Assert.assertEquals(1, EmailActivationInfo.DaysBetween(new Date(), createDateXDaysFromNow(1)));
		Assert.assertEquals(5, EmailActivationInfo.DaysBetween(new Date(), createDateXDaysFromNow(5)));
		
		// A second date before the first gives a negative count, so the result is signed rather
		// than absolute.
		Assert.assertEquals(-1, EmailActivationInfo.DaysBetween(new Date(), createDateXDaysFromNow(-1)));
		Assert.assertEquals(-5, EmailActivationInfo.DaysBetween(new Date(), createDateXDaysFromNow(-5)));
		
		// partial days are not counted
		Assert.assertEquals(1, EmailActivationInfo.DaysBetween(createDate(2016, 1, 25, 9, 0, 0), createDate(2016, 1, 27, 7, 30, 0)));
		// From 9:00 to 9:01 two days later is just over 48 hours, giving 2; the previous pair
		// spans 46.5 hours and truncates to 1.
		Assert.assertEquals(2, EmailActivationInfo.DaysBetween(createDate(2016, 1, 25, 9, 0, 0), createDate(2016, 1, 27, 9, 1, 0)));
		
		// Each span is seven calendar days, checked both with explicit midnight times and with
		// date-only arguments.
		Assert.assertEquals(7, EmailActivationInfo.DaysBetween(createDate(2016, 1, 20, 0, 0, 0), createDate(2016, 1, 27, 0, 0, 0)));
		Assert.assertEquals(7, EmailActivationInfo.DaysBetween(createDate(2016, 3, 7, 0, 0, 0), createDate(2016, 3, 14, 0, 0, 0)));
		Assert.assertEquals(7, EmailActivationInfo.DaysBetween(createDate(2016, 3, 7), createDate(2016, 3, 14)));
		
	}
	
	@Test
	public void BusinessDaysBetween() {
		// Fixed calendar days labelled by weekday name, running across three weekends so that
		// weekend skipping is exercised repeatedly.
		Date mon = createDate(2016, 3, 7);
		Date tue = createDate(2016, 3, 8);
		Date wed = createDate(2016, 3, 9);
		Date thu = createDate(2016, 3, 10);
		Date fri = createDate(2016, 3, 11);
		Date sat = createDate(2016, 3, 12);
		Date sun = createDate(2016, 3, 13);
		
		Date nextMon = createDate(2016, 3, 14);
		Date nextTue = createDate(2016, 3, 15);
		Date nextWed = createDate(2016, 3, 16);
		Date nextThu = createDate(2016, 3, 17);
		Date nextFri = createDate(2016, 3, 18);
		Date nextSat = createDate(2016, 3, 19);
		Date nextSun = createDate(2016, 3, 20);
		
		Date nextNextMon = createDate(2016, 3, 21);
		Date nextNextTue = createDate(2016, 3, 22);
		Date nextNextFri = createDate(2016, 3, 25);
		Date nextNextSat = createDate(2016, 3, 26);
		Date nextNextSun = createDate(2016, 3, 27);
		
		Date nextNextNextMon = createDate(2016, 3, 28);
		Date nextNextNextTue = createDate(2016, 3, 29);

		// Counts business days after the first date up to the second: the same day gives 0, and
		// each weekday step adds one.
		Assert.assertEquals(0, EmailActivationInfo.BusinessDaysBetween(mon, mon));
		
		Assert.assertEquals(1, EmailActivationInfo.BusinessDaysBetween(mon, tue));
		Assert.assertEquals(2, EmailActivationInfo.BusinessDaysBetween(mon, wed));
		Assert.assertEquals(3, EmailActivationInfo.BusinessDaysBetween(mon, thu));
		Assert.assertEquals(4, EmailActivationInfo.BusinessDaysBetween(mon, fri));
		// Saturday and Sunday add nothing, so the count stays at the Friday value of 4.
		Assert.assertEquals(4, EmailActivationInfo.BusinessDaysBetween(mon, sat));
		Assert.assertEquals(4, EmailActivationInfo.BusinessDaysBetween(mon, sun));
		
		l.debug("--");

		// A full week adds 5, so Monday to next Monday is 5, not 7.
		Assert.assertEquals(5, EmailActivationInfo.BusinessDaysBetween(mon, nextMon));
		Assert.assertEquals(6, EmailActivationInfo.BusinessDaysBetween(mon, nextTue));
		Assert.assertEquals(7, EmailActivationInfo.BusinessDaysBetween(mon, nextWed));
		Assert.assertEquals(8, EmailActivationInfo.BusinessDaysBetween(mon, nextThu));
		Assert.assertEquals(9, EmailActivationInfo.BusinessDaysBetween(mon, nextFri));
		Assert.assertEquals(9, EmailActivationInfo.BusinessDaysBetween(mon, nextSat));
		Assert.assertEquals(9, EmailActivationInfo.BusinessDaysBetween(mon, nextSun));
		
		Assert.assertEquals(10, EmailActivationInfo.BusinessDaysBetween(mon, nextNextMon));
		Assert.assertEquals(11, EmailActivationInfo.BusinessDaysBetween(mon, nextNextTue));
		// Two full weeks give 10, plus Monday to Friday's 4, so 14, which stays unchanged through
		// that weekend.
		Assert.assertEquals(14, EmailActivationInfo.BusinessDaysBetween(mon, nextNextFri));
		Assert.assertEquals(14, EmailActivationInfo.BusinessDaysBetween(mon, nextNextSat));
		Assert.assertEquals(14, EmailActivationInfo.BusinessDaysBetween(mon, nextNextSun));
		
		Assert.assertEquals(15, EmailActivationInfo.BusinessDaysBetween(mon, nextNextNextMon));
		Assert.assertEquals(16, EmailActivationInfo.BusinessDaysBetween(mon, nextNextNextTue));
	
	}
	
	/**
	 * Provisioned today with a start date a week ahead, so the start date is the later of the two
	 * and drives the deadline.
	 */
	@Test
	public void hiredAWeekEarly() throws Exception {
		Date now = new Date();
		Date nextWeek = createDateXDaysFromNow(7);

		EmailActivationInfo info = getInfo(now, nextWeek);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(now, info.getProvisioningDate());
		Assert.assertEquals(nextWeek, info.getJobStartDate());
		Assert.assertEquals(nextWeek, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(now, info.getLastModifiedDate());
		
		Assert.assertEquals(0, info.getDaysSinceProvisioning());
		// The later date is in the future, so the days since it come out negative.
		Assert.assertEquals(-7, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());

		// Seven days until the start plus the 14-day window gives 21.
		Assert.assertEquals(21, info.getDaysUntilScramble());
		
		// A week ahead counts as -5 business days, mirroring the positive full-week count.
		Assert.assertEquals(-5, info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(0, info.getBusinessDaysSinceProvisioning());
		
		Date nDaysFromNow = createDateXDaysFromNow(21);
		Assert.assertEquals(true, datesArePrettyClose(nDaysFromNow, info.getDateOnWhichWillScrableIfI9NotDone()));
	}
	
	/**
	 * Provisioned a week ago and starting today: the start date governs, so 14 days remain even
	 * though provisioning is 7 days old.
	 */
	@Test
	public void hiredAWeekEarlyAWeekAgo() throws Exception {
		Date prov = createDateXDaysFromNow(-7);
		Date now = new Date();

		EmailActivationInfo info = getInfo(prov, now);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(prov, info.getProvisioningDate());
		Assert.assertEquals(now, info.getJobStartDate());
		Assert.assertEquals(now, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(prov, info.getLastModifiedDate());
		
		Assert.assertEquals(7, info.getDaysSinceProvisioning());
		Assert.assertEquals(0, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(14, info.getDaysUntilScramble());
		
		Assert.assertEquals(0, info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		// Any seven consecutive calendar days hold exactly five weekdays, so this holds whatever
		// day the test runs.
		Assert.assertEquals(5, info.getBusinessDaysSinceProvisioning());
		
		Date nDaysFromNow = createDateXDaysFromNow(14);
		Assert.assertEquals(true, datesArePrettyClose(nDaysFromNow, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	
	/**
	 * The start was 15 days ago, past the 14-day window, so the deadline was yesterday and
	 * getDaysUntilScramble returns -1.
	 */
	@Test
	public void hiredAWeekEarly3WeeksAgo() throws Exception {
		Date prov = createDateXDaysFromNow(-22);
		Date start = createDateXDaysFromNow(-15);

		EmailActivationInfo info = getInfo(prov, start);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(prov, info.getProvisioningDate());
		Assert.assertEquals(start, info.getJobStartDate());
		Assert.assertEquals(start, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(prov, info.getLastModifiedDate());
		
		Assert.assertEquals(22, info.getDaysSinceProvisioning());
		Assert.assertEquals(15, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(-1, info.getDaysUntilScramble());
		
		// The full weeks give 10 and 15 business days. Today adds one more only if it is a weekday.
		int todayIsBusinessDay = info.isDateAWeekend(new Date()) ? 0 : 1;
		Assert.assertEquals(10 + todayIsBusinessDay, info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(15 + todayIsBusinessDay, info.getBusinessDaysSinceProvisioning());
		
		Date scramble = createDateXDaysFromNow(-1);
		Assert.assertEquals(true, datesArePrettyClose(scramble, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	/**
	 * The start date is earlier than provisioning, so provisioning is the later date and governs:
	 * 14 minus 3 gives 11.
	 */
	@Test
	public void hiredRetroactively() throws Exception {
		Date prov = createDateXDaysFromNow(-3);
		Date start = createDateXDaysFromNow(-10);

		EmailActivationInfo info = getInfo(prov, start);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(prov, info.getProvisioningDate());
		Assert.assertEquals(start, info.getJobStartDate());
		Assert.assertEquals(prov, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(prov, info.getLastModifiedDate());
		
		Assert.assertEquals(3, info.getDaysSinceProvisioning());
		Assert.assertEquals(3, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(11, info.getDaysUntilScramble());
		
		// Three calendar days back may include a weekend, so only a range of 1 to 3 business days
		// is asserted.
		Assert.assertEquals(true, 3 >= info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(true, 1 <= info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(true, 3 >= info.getBusinessDaysSinceProvisioning());
		Assert.assertEquals(true, 1 <= info.getBusinessDaysSinceProvisioning());
		
		Date scramble = createDateXDaysFromNow(11);
		Assert.assertEquals(true, datesArePrettyClose(scramble, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	
	/**
	 * A null start date falls back to the provisioning date for every later-of calculation.
	 */
	@Test
	public void usesProvDateIfStartDateIsMissing() throws Exception {
		Date now = new Date();
		EmailActivationInfo info = getInfo(now, null);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(now, info.getProvisioningDate());
		Assert.assertEquals(null, info.getJobStartDate());
		Assert.assertEquals(now, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(now, info.getLastModifiedDate());
		
		Assert.assertEquals(0, info.getDaysSinceProvisioning());
		Assert.assertEquals(0, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());
		
		Assert.assertEquals(0, info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(0, info.getBusinessDaysSinceProvisioning());
		
		Assert.assertEquals(14, info.getDaysUntilScramble());
		
		Date nDaysFromNow = createDateXDaysFromNow(14);
		Assert.assertEquals(true, datesArePrettyClose(nDaysFromNow, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	/**
	 * Same fallback with provisioning a week ago: the 7 days used leave 7 of the 14.
	 */
	@Test
	public void usesProvDateIfStartDateIsMissingLater() throws Exception {
		Date prov = createDateXDaysFromNow(-7);
		EmailActivationInfo info = getInfo(prov, null);

		Assert.assertEquals("tst42", info.getNetid());
		Assert.assertEquals(EmailActivationInfo.Status.PENDING, info.getStatus());
		Assert.assertEquals(true, info.isPending());
		
		Assert.assertEquals(prov, info.getProvisioningDate());
		Assert.assertEquals(null, info.getJobStartDate());
		Assert.assertEquals(prov, info.getJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(prov, info.getLastModifiedDate());
		
		Assert.assertEquals(7, info.getDaysSinceProvisioning());
		Assert.assertEquals(7, info.getDaysSinceJobStartOrProvisioningWhicheverIsLater());

		Assert.assertEquals(5, info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater());
		Assert.assertEquals(5, info.getBusinessDaysSinceProvisioning());
		
		Assert.assertEquals(7, info.getDaysUntilScramble());
		
		Date nDaysFromNow = createDateXDaysFromNow(7);
		Assert.assertEquals(true, datesArePrettyClose(nDaysFromNow, info.getDateOnWhichWillScrableIfI9NotDone()));

	}
	
	/**
	 * Checks weekday classification by calendar day alone: times just after midnight and just
	 * before the next midnight get the same answer as the rest of that day.
	 */
	@Test
	public void isDateAWeekend() throws Exception {
		// A bare instance suffices, so isDateAWeekend relies on none of the fields getInfo sets.
		EmailActivationInfo info = new EmailActivationInfo();
		
		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 1)));
		Assert.assertEquals(true, info.isDateAWeekend(createDate(2016, 4, 2, 0, 0, 1)));
		Assert.assertEquals(true, info.isDateAWeekend(createDate(2016, 4, 3, 23, 59, 59)));
		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 4, 0, 0, 1)));
		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 5, 12, 0, 0)));

		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 6)));
		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 7)));
		Assert.assertEquals(false, info.isDateAWeekend(createDate(2016, 4, 8)));
		Assert.assertEquals(true, info.isDateAWeekend(createDate(2016, 4, 9)));
		Assert.assertEquals(true, info.isDateAWeekend(createDate(2016, 4, 10)));
	}
	
	/**
	 * Simulates the daily job for provisioning 0 to 14 days ago and a start date from 20 days
	 * before to 29 days after provisioning, requiring exactly three reminders, three warnings and
	 * one scramble in every combination, with the closest reminders and warnings 2 to 6 days
	 * apart.
	 */
	@Test
	public void communicationsTest() throws Exception {
		for (int offset = 0; offset < 15; offset++) {
			// Negative values put the start before provisioning, as in the retroactive-hire case.
			for (int daysBetweenProvAndStart = -20; daysBetweenProvAndStart < 30; daysBetweenProvAndStart++) {
				int netidAcReminders = 0;
				// Sentinels: -999 makes the first gap at least 999, so it never lowers the
				// minimum, and 999 remains the minimum until a second send occurs.
				int dOfLastReminder = -999;
				int minDaysBetweenReminders = 999;
				int i9ScrambleWarnings = 0;
				int dOfLastWarning = -999;
				int minDaysBetweenWarnings = 999;
				int scrambles = 0;
				
				// Provisioning is offset days back and the start is daysBetweenProvAndStart days
				// after it, so simulated day d is provisioning plus d.
				Date provDate = createDateXDaysFromNow(-1 * offset);
				Date startDate = createDateXDaysFromNow(-1 * offset + daysBetweenProvAndStart);
				
				// The loop runs at least 16 days, or 16 plus the start delay, which reaches past
				// the 14-day window from the later date, so the scramble day falls inside the
				// simulation.
				EmailActivationInfo info = getInfo(provDate, startDate);
				
				// simulate each day from provisioning until the password is scrambled
				for (int d = 0; d < Math.max(16, 16 + daysBetweenProvAndStart); d++) {
					// Overrides the clock so that every date-based predicate below sees simulated
					// day d instead of the real now.
					info.setCurrentDateForTestingPurposes(createDateXDaysFromNow(-1 * offset + d));
					boolean reminder = info.isTimeToSendEmployeeNetidActivatedReminder();
					boolean warning = info.isTimeToSendI9Reminder();
					boolean scrambled = info.isTimeToScramblePassword();
					
					l.info("offset: " + offset + " ; day: " + d + " ; start: " + daysBetweenProvAndStart + " ; business-day: " + info.getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater() +  " ; until-scramble: " + info.getDaysUntilScramble() + " ; reminder? " + reminder + " ; warning? " + warning + " ; scrambled? " + scrambled);
					
					if (reminder) {
						// Gap from the previous reminder day, taken before dOfLastReminder moves
						// to today.
						minDaysBetweenReminders = Math.min(d - dOfLastReminder, minDaysBetweenReminders);
						dOfLastReminder = d;
						netidAcReminders++;
						// Records the send on info so the next simulated day's checks see the
						// updated reminder count.
						info.setNetidAcRemindersSent(1 + info.getNetidAcRemindersSent());
					}
					if (warning) {
						minDaysBetweenWarnings = Math.min(d - dOfLastWarning, minDaysBetweenWarnings);
						dOfLastWarning = d;
						i9ScrambleWarnings++;
						// Same bookkeeping for warnings, so the warning count seen by info grows
						// as they are sent.
						info.setNetidDisableWarningsSent(1 + info.getNetidDisableWarningsSent());
					}
					if (scrambled) {
						scrambles++;
						// Stops at the first scramble, so scrambles can only be 0 or 1, and no day
						// after it is simulated.
						break;
					}
				}
				
				l.info("reminders: " + netidAcReminders + " ; minDaysBetweenReminders: " + minDaysBetweenReminders);
				l.info("warnings: " + i9ScrambleWarnings + " ; minDaysBetweenWarnings: " + minDaysBetweenWarnings);
				l.info("scrambles: " + scrambles);
				
				// show 3 warnings and 3 reminders
				Assert.assertEquals(3, netidAcReminders);
				Assert.assertEquals(3, i9ScrambleWarnings);
				Assert.assertEquals(1, scrambles);
				
				// These assure that there are AT LEAST 2 days, but less than 7 days, between reminders and between warnings
				Assert.assertTrue(minDaysBetweenReminders >= 2);
				// Because only the minimum gap is tracked, these bounds apply to the closest pair
				// of sends, not to every pair.
				Assert.assertTrue(minDaysBetweenReminders < 7);
				
				Assert.assertTrue(minDaysBetweenWarnings >= 2);
				Assert.assertTrue(minDaysBetweenWarnings < 7);
				
			}
		}
	}
	
	/**
	 * Without the testing override, getCurrentDate must track the real clock to within 100
	 * milliseconds.
	 */
	@Test
	public void getCurrentDate() {
		Date actualish = new Date();
		EmailActivationInfo info = new EmailActivationInfo();
		Date whatItThinks = info.getCurrentDate();
		Assert.assertTrue(Math.abs(actualish.getTime() - whatItThinks.getTime()) < 100L);
	}

	/**
	 * Runs once before any test, loading the test properties resource and initialising the
	 * affiliation factory that getInfo draws on.
	 */
	@SuppressWarnings("deprecation")
	@BeforeClass
	public static void setUp() throws Exception {
		Config c = new Config("/unit-test.properties");
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
	}

	/**
	 * Builds the record each scenario starts from: netid tst42, a staff affiliation, PENDING
	 * status and lastModified set to the provisioning date, which is why tests expect
	 * getLastModifiedDate to equal provDate; jobStartDate may be null.
	 */
	private EmailActivationInfo getInfo(Date provDate, Date jobStartDate) throws Exception {
		
		EmailActivationInfo info = new EmailActivationInfo();
		info.setNetid("tst42");
		info.setAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("staff"));
		info.setStatus(EmailActivationInfo.Status.PENDING);
		info.setProvisioningDate(provDate);
		info.setJobStartDate(jobStartDate);
		info.setLastModifiedDate(provDate);
		
		return info;
	}
	
}
