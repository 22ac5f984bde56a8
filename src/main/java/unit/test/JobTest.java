/*
 * Unit tests for Job's classification rules. Each test builds a fresh Job from a baseline of
 * placeholder fields, overwrites one or two fields (Job Family Group, Job Function, Job Code, Job
 * Family, Start Date, End Date), and asserts what Job derives from them: the person type, the
 * student, academic, faculty and temporary flags, the two hide flags, and whether new-hire
 * communication could be needed. Expectations keyed on Job Code rely on the special-case job
 * table, which the class-level setup loads from the database before any test runs. The date tests
 * use helpers that offset the current clock, so every date is relative to the moment the assertion
 * runs.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.SpecialCaseJobInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobTest extends TestCase {

    @Test
    public void studentJob() {
        // Every test gets its own Job from getPartialJob, so puts made in one test never carry
        // into another; only the fields set after this line differ from the placeholder baseline.
        Job j = getPartialJob();
        j.put("Job Family Group", "Student");
        Assert.assertEquals("student", j.getAssociatedPersonType());
        Assert.assertEquals(true, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        // Student jobs are expected to be hidden both in the directory and in provisioning, and
        // are the only family-group case here that rules out new-hire communication.
        Assert.assertEquals(true, j.isHiddenInDirectory());
        Assert.assertEquals(true, j.isHiddenInProvMaster());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }
    
    @Test
    public void staffJob() {
        Job j = getPartialJob();
        j.put("Job Family Group", "Staff");
        Assert.assertEquals("staff", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        Assert.assertEquals(false, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        // A plain staff job is the reference case that is visible everywhere and can need new-hire
        // communication; noNotifyOnHireJobCodes starts from the same state.
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }
    
    @Test
    public void academicJob() {
        Job j = getPartialJob();
        // The value "Academic Oth" is expected to give the type "academic", so the mapping from
        // family group to person type is not a plain copy or lower-casing of the field.
        j.put("Job Family Group", "Academic Oth");
        Assert.assertEquals("academic", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(true, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        Assert.assertEquals(false, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void tempJob() {
        Job j = getPartialJob();
        // Here the temporary classification comes from Job Function alone, with Job Family Group
        // left at its placeholder value; tempJobWithBadJobFunction reaches the same result through
        // Job Family Group instead.
        j.put("Job Function", "TMP - Temporary/Casual (Job Function)");
        Assert.assertEquals("temporary", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(true, j.isTemporaryJob()); // temp
        Assert.assertEquals(false, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }
    
    @Test
    public void facultyJobIsAlsoAcademic() {
        Job j = getPartialJob();
        // Faculty sets isFacultyJob and isAcademicJob together, so academic is the broader of the
        // two flags while the person type stays "faculty".
        j.put("Job Family Group", "Faculty");
        Assert.assertEquals("faculty", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(true, j.isFacultyJob());
        Assert.assertEquals(true, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        Assert.assertEquals(false, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void tempJobWithBadJobFunction() {
        Job j = getPartialJob();
        // Job Function keeps its placeholder value, which the tempJob test shows is not the
        // temporary function, so this case proves Job Family Group alone is enough to make the job
        // temporary.
        j.put("Job Family Group", "Temporary");
        Assert.assertEquals("temporary", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(true, j.isTemporaryJob()); // temp
        Assert.assertEquals(false, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void alumniMagazineAffliate() {
        Job j = getPartialJob();
        // Only Job Code changes, so the affiliate type and the hide and notification results below
        // depend on the special-case table loaded in initializeSpecialCaseJobTable.
        j.put("Job Code", "11083");
        Assert.assertEquals("affiliate", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        Assert.assertEquals(true, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        // The code-specific flag is asserted directly as well, so a change that keeps the
        // affiliate type but drops this code's special handling still fails.
        Assert.assertEquals(true, j.isAffiliateCornellAlumniMagazineJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void hiddenInSunOneECornell() {
        Job j = getPartialJob();
        // Code 11159 keeps the staff type yet is hidden in the directory and stops new-hire
        // communication, so hiding and notification are set per code separately from the person
        // type.
        j.put("Job Code", "11159");
        Assert.assertEquals("staff", j.getAssociatedPersonType());
		Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob()); // faculty or academic
        Assert.assertEquals(false, j.isTemporaryJob()); // temp
        Assert.assertEquals(true, j.isHiddenInDirectory());
        Assert.assertEquals(false, j.isHiddenInProvMaster());
        Assert.assertEquals(false, j.isAffiliateCornellAlumniMagazineJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void hiddenInProvMaster() {
        Job j = getPartialJob();
        j.put("Job Code", "11580");
        // The expected type is the empty string, not null; assertEquals would fail if Job returned
        // null for this code.
        Assert.assertEquals("", j.getAssociatedPersonType());
        Assert.assertEquals(false, j.isStudentJob());
        Assert.assertEquals(false, j.isAcademicJob());
        Assert.assertEquals(false, j.isTemporaryJob());
        Assert.assertEquals(true, j.isHiddenInDirectory());
        // This is the only code case here hidden in provisioning as well as in the directory.
        Assert.assertEquals(true, j.isHiddenInProvMaster());
        Assert.assertEquals(false, j.isAffiliateCornellAlumniMagazineJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_notTempJob() {
    	// The assertions check cumulative state on one Job: first the placeholder baseline with no
    	// dates, then a staff job through a series of end dates, each put replacing the previous
    	// End Date.
    	Job j = getPartialJob();
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	
        j.put("Job Family Group", "Staff");
    	Assert.assertEquals(false, j.isTemporaryJob());
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // Future end dates five and ten days out are tried first, then past ones below; none of
        // them changes any of the three results for a staff job.
        j.putDate("End Date", dateFiveDaysFromNow());
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        j.putDate("End Date", dateTenDaysFromNow());
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // compared to temp jobs, staff jobs aren't affected by their start and end dates
        j.putDate("End Date", dateTwoWeeksAgo());
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        j.putDate("End Date", dateTwoDaysAgo());
    	Assert.assertEquals(false, j.isAlreadyEndedTempJob());
    	Assert.assertEquals(false, j.isReallyShortTermTempJob());
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_tempJobLongTerm() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        // temp job that is not CCE job
        j.put("Job Family Group", "Temporary");
        // With no End Date neither date flag is set, even though the job is now temporary.
        Assert.assertEquals(true, j.isTemporaryJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob()); // no end date
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // With no Start Date, an end date ten days ahead is not really short-term, while
        // isAlreadyEndedOrReallyShortTermTempJob_tempJobShortTermNotCce expects an end date five
        // days ahead to be; the cut-off for an open start therefore lies between those two
        // offsets.
        j.putDate("End Date", dateTenDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // End Date is set to null so that this case has a start date only; a start two weeks back
        // on its own sets neither flag.
        j.putDate("Start Date", dateTwoWeeksAgo());
        j.putDate("End Date", null);
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        j.putDate("Start Date", dateTwoWeeksAgo());
        // Start two weeks ago and end two days ahead spans about 16 days, which is expected not to
        // be really short-term, unlike the 3- to 5-day spans in the short-term tests.
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }


    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_tempJobAlreadyEnded() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        j.put("Job Family Group", "Temporary");
        Assert.assertEquals(true, j.isTemporaryJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob()); // no end date
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // end date is two days ago
        j.putDate("End Date", dateTwoDaysAgo());
        // Once the end date has passed, the job counts as both already ended and really
        // short-term, and an ended temporary job never needs new-hire communication.
        Assert.assertEquals(true, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // end date is two weeks ago
        j.putDate("End Date", dateTwoWeeksAgo());
        // Two weeks in the past gives the same results as two days, so how far back the end lies
        // makes no difference to these flags.
        Assert.assertEquals(true, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_tempJobShortTermCce() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        // short-term temp job that is a CCE job
        j.put("Job Family Group", "Temporary");
        j.put("Job Family", "CTYEXT"); // the CCE Job Family
        Assert.assertEquals(true, j.isTemporaryJob());
        // Job Family "CTYEXT" is what makes isCceJob true here; the non-CCE tests leave Job Family
        // at its placeholder value.
        Assert.assertEquals(true, j.isCceJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob()); // no end date
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // end date is in the past
        j.putDate("Start Date", dateFiveDaysAgo());
        j.putDate("End Date", dateTwoDaysAgo());
        // Start five days ago and end two days ago is a 3-day span that has already ended, so both
        // flags are true.
        Assert.assertEquals(true, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // end date is in the future
        j.putDate("Start Date", dateTwoDaysAgo());
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // A future end with start two days ago spans 4 days: not ended but really short-term, and
        // for this family new-hire communication is already off.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // end date is further out in the future
        j.putDate("Start Date", dateTwoDaysFromNow());
        j.putDate("End Date", dateFiveDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // Start two days ahead and end five days ahead is a 3-day span; a job that has not started
        // yet is still judged by its span.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // (and it gets really short-term even further out)
        j.putDate("Start Date", dateFiveDaysFromNow());
        j.putDate("End Date", dateTenDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // Start five days ahead and end ten days ahead is a 5-day span, still really short-term
        // even though the end is further out than the 2-day case.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // no start date, end date in the future
        j.putDate("Start Date", null);
        j.putDate("End Date", dateFiveDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // With Start Date cleared, an end date five days ahead is still really short-term.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_tempJobShortTermNotCce() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        // short-term temp job that is NOT a CCE job
        j.put("Job Family Group", "Temporary");
        Assert.assertEquals(true, j.isTemporaryJob());
        // Job Family keeps its placeholder value, so this job is temporary but not CCE; the date
        // cases below mirror the CCE test so the two can be compared line by line.
        Assert.assertEquals(false, j.isCceJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob()); // no end date
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // end date is in the past
        j.putDate("Start Date", dateFiveDaysAgo());
        j.putDate("End Date", dateTwoDaysAgo());
        // An ended job stops new-hire communication whether or not it is CCE.
        Assert.assertEquals(true, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // end date is in the future
        j.putDate("Start Date", dateTwoDaysAgo());
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        // Here is the difference from the CCE test: a really short-term job that has not ended
        // still can need new-hire communication, because only the CCE family suppresses it.
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // end date is further out in the future
        j.putDate("Start Date", dateTwoDaysFromNow());
        j.putDate("End Date", dateFiveDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
        // (and it gets really short-term even further out)
        j.putDate("Start Date", dateFiveDaysFromNow());
        j.putDate("End Date", dateTenDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
	
        // no start date, end date in the future
        j.putDate("Start Date", null);
        j.putDate("End Date", dateFiveDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // Same open-start case as the CCE test, again with communication still possible because
        // the job is not CCE.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_futureTempJobWithEndDateBeforeStartDateNotCce() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        // short-term Temp job that is NOT a CCE job

        j.put("Job Family Group", "Temporary");
        Assert.assertEquals(true, j.isTemporaryJob());
        Assert.assertEquals(false, j.isCceJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // start date 5 days from now, end date 2 days from now
        j.putDate("Start Date", dateFiveDaysFromNow());
        j.putDate("End Date", dateTwoDaysFromNow());
        // The end date falls before the start date, a negative span of 3 days; Job is expected to
        // treat this as really short-term rather than as an error, and not as already ended since
        // the end is still in the future.
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // start date 10 days from now, end date 2 days from now
        j.putDate("Start Date", dateTenDaysFromNow());
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        // Widening the inverted gap to 8 days gives the same results, so how far the end precedes
        // the start does not matter.
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    @Test
    public void isAlreadyEndedOrReallyShortTermTempJob_futureTempJobWithEndDateBeforeStartDateCce() {
        Job j = getPartialJob();
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());

        j.put("Job Family Group", "Temporary");
        j.put("Job Family", "CTYEXT"); // the CCE Job Family
        Assert.assertEquals(true, j.isTemporaryJob());
        Assert.assertEquals(true, j.isCceJob());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(false, j.isReallyShortTermTempJob());
        Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        // Same inverted dates as the non-CCE test; the flags match, but with the CCE family
        // new-hire communication stays off.
        j.putDate("Start Date", dateFiveDaysFromNow());
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());

        j.putDate("Start Date", dateTenDaysFromNow());
        j.putDate("End Date", dateTwoDaysFromNow());
        Assert.assertEquals(false, j.isAlreadyEndedTempJob());
        Assert.assertEquals(true, j.isReallyShortTermTempJob());
        Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }


    /** This method is for development. It logs the special case job codes
     * and the other rules in a form meant for human use.
     */
    public void hackPrintSpecialCaseJobCodeListForHr() {
        // The map comes from Job's static special-case data, which initializeSpecialCaseJobTable
        // loads, so this method reports an empty or partial list if that setup has not run.
        Map<String,SpecialCaseJobInfo> specialCaseJobs = Job.getSpecialCaseJobs();
        l.info("number of special case jobs: " + specialCaseJobs.size());
        String msg = "\n" +
                     "Special case job codes: \n" +
                     "code - treatment\n";
        // sorted by job code
        for (String jobCode: new TreeSet<String>(specialCaseJobs.keySet())) {
            // Each line is the SpecialCaseJobInfo's toString output, produced implicitly by the
            // string concatenation.
            msg += specialCaseJobs.get(jobCode) + "\n";
        }
        // These extra rules are literal text, not read from Job, so they stay in step with Job's
        // behaviour only when this text is edited by hand.
        msg += "Additionally, there are some more rules based not on job code..." +
        		"IdM also:\n" + 
        		" - will never notify during new hires for people in one of the orgs: " +
        		"JM-Benefits Billing,Benefits Billing" + "\n" +
        		" - ignores student jobs (i.e. any job whose Job Family Group is one of: " + 
        		"Student,JFG Grad Students" + "\n" +
        		 " - determines Affiliation by looking at Job Family Group and Job Function\n";
        l.info(msg);
    }
    
    @Test
    public void noNotifyOnHireJobCodes() {
    	// Seventeen codes, each expected on its own to suppress new-hire communication for an
    	// otherwise notifiable staff job; 11083, 11159 and 11580 are also covered by the
    	// single-code tests above.
    	String[] codes = new String[] {
    			"10239", "11082", "11083", "11125", "11209", "11380", "11580",
    			"11581", "10103", "10829", "11119", "11208", "11560", "11248",
    			"11381", "11588", "11159"
    	};
    	Job j = getPartialJob();
    	j.put("Job Family Group", "Staff");
    	// Baseline check: the staff job is notifiable before any code is set, so a later false
    	// result can only come from the Job Code.
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    	for (String code: codes) {
            // The same Job is reused and each put replaces the previous code, so each assertion
            // tests exactly one code, and the message names the code that failed.
            j.put("Job Code", code);
        	Assert.assertEquals("checking job code: "+code, false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    	}
    }
    
    public void noNotifyOnHireJobBenefitsBilling() {
    	Job j = getPartialJob();
    	j.put("Job Family Group", "Staff");
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    	// Only Org ID changes after the notifiable baseline, so the false result is due to this
    	// org value alone; the next method checks the other org name listed in
    	// hackPrintSpecialCaseJobCodeListForHr.
    	j.put("Org ID", "JM-Benefits Billing");
      	Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    public void noNotifyOnHireJobBenefitsBillingOther() {
    	Job j = getPartialJob();
    	j.put("Job Family Group", "Staff");
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    	j.put("Org ID", "Benefits Billing");
      	Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    public void noNotifyOnHireJobStudent() {
    	Job j = getPartialJob();
    	j.put("Job Family Group", "Staff");
    	Assert.assertEquals(true, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    	// Overwriting the family group with Student is enough to stop communication, matching the
    	// result in the studentJob test.
    	j.put("Job Family Group", "Student");
      	Assert.assertEquals(false, j.isJobThatCouldPossiblyNeedNewHireCommunication());
    }

    // for tests that don't care about most fields
    private Job getPartialJob() {
    	// Start Date and End Date are not in the list, so the date checks see no dates until a
    	// test sets them with putDate.
    	Job j = new Job();
        List<String> fields = Arrays.asList(new String[]{
                // field names as they are in the source feeds;
                // each value is set to its own field name
                "Job Code",
                "Job Family",
                "Position ID",
                "Position Title",
                "Business Title",
                "Org ID",
                "Org Name",
                "Org Code",
                "Job Family Group",
                "Job Function",
                "Job Profile",
                "Worker Type",
                "Employee Type"
        });
        for (String key: fields) {
        	// Using each key as its own value gives every field a non-null, non-empty value, so a
        	// test only has to override the fields it cares about.
        	j.put(key, key);
        }
        return j;
    }
    private Date dateTwoWeeksAgo() {
    	// 14 days is 1000 × 60 × 60 × 24 × 14 = 1,209,600,000 ms; the l suffixes keep the product
    	// and the later subtraction from getTime() in long arithmetic.
    	long millisBack = 1000l*60l*60l*24l*14l;
    	// Each helper reads the clock itself, so two dates set on consecutive lines differ by
    	// their nominal gap plus a few milliseconds, which does not matter at the scale of days.
    	Date now = new Date();
    	Date then = new Date(now.getTime() - millisBack);
    	return then;
    }
    private Date dateFiveDaysAgo() {
    	// 5 days is 432,000,000 ms; offsets are whole 24-hour blocks, not calendar days, so across
    	// a daylight-saving change the wall-clock time shifts by an hour.
    	long millisBack = 1000l*60l*60l*24l*5l;
    	Date now = new Date();
    	Date then = new Date(now.getTime() - millisBack);
    	return then;
    }
    private Date dateTwoDaysAgo() {
    	// 2 days is 172,800,000 ms.
    	long millisBack = 1000l*60l*60l*24l*2l;
    	Date now = new Date();
    	Date then = new Date(now.getTime() - millisBack);
    	return then;
    }
    private Date dateTwoDaysFromNow() {
    	// The forward helpers use the same products as the backward ones but add them to the
    	// current time.
    	long millisForward = 1000l*60l*60l*24l*2l;
    	Date now = new Date();
    	Date then = new Date(now.getTime() + millisForward);
    	return then;
    }
    private Date dateFiveDaysFromNow() {
    	// 5 days ahead is now plus 432,000,000 ms.
    	long millisForward = 1000l*60l*60l*24l*5l;
    	Date now = new Date();
    	Date then = new Date(now.getTime() + millisForward);
    	return then;
    }
    private Date dateTenDaysFromNow() {
    	// 10 days ahead is now plus 864,000,000 ms, the largest forward offset the tests use.
    	long millisForward = 1000l*60l*60l*24l*10l;
    	Date now = new Date();
    	Date then = new Date(now.getTime() + millisForward);
    	return then;
    }
    
    /** The database is used by Job.java; this loads the special case
     * job table from it before the tests run.
     */
    @BeforeClass
    public static void initializeSpecialCaseJobTable() throws Exception {
        // JUnit runs this static method once, before any test in the class, and any exception it
        // throws fails every test in the class; the connection settings come from the
        // /unit-test.properties resource.
        Config c = new Config("/unit-test.properties");
        IdMgtDB idm = new IdMgtDB();
        idm.setProperties(c.getProperties());
        // The configured IdMgtDB is passed to the loader, which reads the special-case job codes
        // from it; the Job Code tests depend on this data.
        SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
    }
}
