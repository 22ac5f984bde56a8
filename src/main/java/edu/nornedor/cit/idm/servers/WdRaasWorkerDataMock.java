/*
 * Stands in for the worker-data lookup, returning canned PersonInfo records for five fixed emplids
 * so callers can run without a live service. Four of those emplids have two forms, chosen by
 * effectiveDate. On or after futureJob_dateThere, the record holds a job and an "Active Employee"
 * flag; before it, the record has only a hire date and the optional retired flag.
 * setTimeoutInMillis and the inherited configuration calls do nothing. Any other emplid raises
 * NotFoundException.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.util.Date;

public class WdRaasWorkerDataMock extends WdWebServiceMock implements
		WdRaasWorkerDataInterface {
	
	/**
	 * Captured once when the class loads, like futureJob_dateThere, so both stay fixed for the
	 * life of the process.
	 */
	public static final Date futureJob_dateNotThere = new Date();
	
	// the following is to set the effective date of the "future" interface retrieval (45 days out).
	public static final Date futureJob_dateThere = new Date( new Date().getTime() + 45L*24L*60L*60L*1000L );
	
    /**
     * Each emplid selects one scenario in lookupWorkerDataWithoutAffiliationInfo; any other value,
     * including null, ends in NotFoundException because no equals check matches.
     */
    public static final String futureJob_emplid            = "9000001";
	public static final String noFutureJob_emplid          = "9000002";
    public static final String fakeFutureJob_emplid        = "9000003";
    public static final String retireeFutureJob_emplid     = "9000004";
    public static final String retireeFakeFutureJob_emplid = "9000005";

	@Override
	public void setTimeoutInMillis(int ms) {
		// does nothing, this is MOCK!
		return;
	}
 	
	/**
	 * Dates are compared with compareTo, so an effectiveDate exactly equal to the cutoff already
	 * counts as "there". The cutoff is 45 days after class load: a lookup for 44 days out returns
	 * the hire-date-only record, and one for 45 days or later returns the record with a job.
	 */
	@Override
	public PersonInfo lookupWorkerDataWithoutAffiliationInfo(String emplid,	Date effectiveDate)
			throws WebServiceException, NotFoundException {

		PersonInfo pi = null;
		if (futureJob_emplid.equals(emplid)) {
			if (effectiveDate.compareTo(futureJob_dateThere) >= 0) {
				pi = makeFutureJobThere();
			}
			else {
				pi = makeFutureJobNotThere();
			}
		}
		else if (noFutureJob_emplid.equals(emplid)) {
			// This is the only scenario that ignores effectiveDate; the record carries just the
			// emplid, with no hire date and no job.
			pi = makeNoFutureJob();
		}
		else if (fakeFutureJob_emplid.equals(emplid)) {
			if (effectiveDate.compareTo(futureJob_dateThere) >= 0) {
				pi = makeFutureFakeJobThere();
			}
			else {
				pi = makeFutureFakeJobNotThere();
			}
		}
 		else if (retireeFutureJob_emplid.equals(emplid)) {
			if (effectiveDate.compareTo(futureJob_dateThere) >= 0) {
				pi = makeFutureRetireeTempJobThere();
			}
			else {
				pi = makeFutureRetireeTempJobNotThere();
			}
		}
		else if (retireeFakeFutureJob_emplid.equals(emplid)) {
			if (effectiveDate.compareTo(futureJob_dateThere) >= 0) {
				pi = makeRetireeFutureFakeJobThere();
			}
			else {
				pi = makeRetireeFutureFakeJobNotThere();
			}
		}

		if (pi != null) {
			// Every returned record is stamped with the requested date, so callers can see which
			// side of the cutoff produced it.
			pi.putDate("Workday lookup effective date", effectiveDate);
			return pi;
		}
		else {
			throw new NotFoundException("emplid not found: " + emplid);
		}
	}

	/**
	 * This is the before-cutoff form: a hire date at the cutoff, but no job and no active flag.
	 */
	private PersonInfo makeFutureJobNotThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", futureJob_emplid);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		return pi;	
	}
	private PersonInfo makeFutureJobThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", futureJob_emplid);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		pi.addJob(makeJob());
		pi.putBoolean("Active Employee", true);
		return pi;
	}
	
	private PersonInfo makeFutureFakeJobNotThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", fakeFutureJob_emplid);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		return pi;	
	}
	private PersonInfo makeFutureFakeJobThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", fakeFutureJob_emplid);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		pi.addJob(makeFakeJob());
		pi.putBoolean("Active Employee", true);
		return pi;
	}
	
	private PersonInfo makeNoFutureJob() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", noFutureJob_emplid);
		return pi;
	}
	
	private PersonInfo makeFutureRetireeTempJobNotThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", retireeFutureJob_emplid);
		pi.putBoolean("Retired Employee", true);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		return pi;
	}
	/**
	 * A retiree who gains a temporary job after the cutoff; the retired flag and hire date are set
	 * in both forms.
	 */
	private PersonInfo makeFutureRetireeTempJobThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", retireeFutureJob_emplid);
		pi.putBoolean("Retired Employee", true);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		pi.addJob(makeTempJob());
		pi.putBoolean("Active Employee", true);
		return pi;
	}
	
	private PersonInfo makeRetireeFutureFakeJobNotThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", retireeFakeFutureJob_emplid);
		pi.putBoolean("Retired Employee", true);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		return pi;	
	}
	private PersonInfo makeRetireeFutureFakeJobThere() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", retireeFakeFutureJob_emplid);
		pi.putBoolean("Retired Employee", true);
		pi.putDate("Workday Hire Date", futureJob_dateThere);
		pi.addJob(makeFakeJob());
		pi.putBoolean("Active Employee", true);
		return pi;
	}
	
	/**
	 * Base job for every scenario. Effective Date and Start Date take the current time at each
	 * call, and End Date is stored as null. makeFakeJob and makeTempJob each start from a fresh
	 * copy and overwrite a few keys.
	 */
	private Job makeJob() {
		Job job = new Job();
		job.putBoolean("Primary", true);
		job.putDate("Effective Date", new Date());
		job.putDate("Start Date", new Date());
		job.putDate("End Date", null);
		job.put("Job Code", "99999");
		job.put("Job Family", "IT");
		job.put("Position ID", "00140935");
		job.put("Position Title", "Sisyphusian Rock Pusher III");
		job.put("Business Title", "Sisyphusian Rock Pusher III");
		job.put("Job Family Group", "Staff");
		job.put("Job Function", "JOB_CLASSIFICATION-6-297");
		job.put("Job Profile", "11492");
		job.put("Employee Type", "Regular");
		job.put("Worker Type", "EE");
		job.put("Org ID", "PM-00138829");
		job.put("Org Name", "CIO - CIT INFRASTRUCTURE");
		return job;
	}
	/**
	 * This differs from makeJob in job code, job profile, both titles and job family group; org,
	 * position ID and dates stay the same.
	 */
	private Job makeFakeJob() {
		Job job = makeJob();
		job.put("Job Code", "10239");
		job.put("Position Title", "Decoy Sisyphusian Rock Pusher III");
		job.put("Business Title", "Decoy Sisyphusian Rock Pusher III");
		job.put("Job Family Group", "Other");
		job.put("Job Profile", "10239");
		return job;
	}
	/**
	 * Only the two titles and the job family group change; job code stays "99999".
	 */
	private Job makeTempJob() {
		Job job = makeJob();
		job.put("Position Title", "Temp Sisyphusian Rock Pusher III");
		job.put("Business Title", "Temp Sisyphusian Rock Pusher III");
		job.put("Job Family Group", "Temporary");
		return job;
	}
	
}
