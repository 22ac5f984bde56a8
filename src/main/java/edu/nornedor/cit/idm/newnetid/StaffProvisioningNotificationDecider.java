/*
 * Decides whether a person being provisioned as staff gets a new-netid notice, whether it includes
 * an activation code, and which channel and template are used. set loads the merged current person
 * data, optional future-dated job data and two dates, and it must run before the decision methods,
 * which all read that state. getActivationMethod chains needsNotification, needsActivationCode and
 * the per-channel checks. getWhichEmailText and getWhichPostalText then map that method to
 * template choices. The warned flags make each data-quality warning log once per decider.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaffProvisioningNotificationDecider {
	private final Log l = LogFactory.getLog(this.getClass());
	private PersonInfo pi;
	private PersonInfo futureJobInfo;
	private Date lastActivityDate;
	private Date lastNetidAdmHistoryCreateOrActivateDate;
	/**
	 * Set after the first matching warning, so repeated calls, including those from toString, log
	 * each problem only once.
	 */
	private boolean warnedMissingEmail;
	private boolean warnedMalformedTxtPhone;
	private boolean warnedMalformedAddr;
	private boolean warnedShortTimerTempJob;
	private Affiliation affiliationToAdd;
	/**
	 * The directory type the person had before this provisioning, taken from the merged data in
	 * set; the was... checks read it.
	 */
	private Affiliation previousDirectoryType;
	public static final int RECENT_MEANS_X_DAYS = 60;

	public StaffProvisioningNotificationDecider() {
		reset();
	}

	public StaffProvisioningNotificationDecider(PersonInfo newMergedInfo, PersonInfo newFutureJobInfo,
			Date newLastActivityDate, Date newLastNetidAdmHistoryCreateOrActivateDate) throws Exception {
		set(newMergedInfo, newFutureJobInfo, newLastActivityDate, newLastNetidAdmHistoryCreateOrActivateDate);
	}

	/**
	 * Clears the person data, the last activity date, both affiliations and three of the warning
	 * flags; set calls it first.
	 */
	public void reset() {
		pi = null;
		futureJobInfo = null;
		lastActivityDate = null;
		affiliationToAdd = null;
		previousDirectoryType = null;
		warnedMalformedAddr = false;
		warnedMissingEmail = false;
		warnedMalformedTxtPhone = false;
	}

	/**
	 * Keeps what makeACopy returns for each non-null input. It then takes the current primary
	 * affiliation when the current data shows a non-retiree employee, and otherwise the future
	 * data's primary affiliation. Unless that affiliation exists and is a staff type, it throws
	 * NotProvisionableAsEmployeeException. A decider that was set successfully therefore has a
	 * staff-type affiliationToAdd, which isTempEmployee relies on.
	 */
	public void set(PersonInfo newMergedInfo, PersonInfo newFutureJobInfo, Date newLastActivityDate,
			Date newLastNetidAdmHistoryCreateOrActivateDate) throws Exception {
		reset();
		if (newMergedInfo != null) {
			this.pi = (PersonInfo) newMergedInfo.makeACopy();
		}
		if (newFutureJobInfo != null) {
			this.futureJobInfo = (PersonInfo) newFutureJobInfo.makeACopy();
		}
		lastActivityDate = newLastActivityDate;
		lastNetidAdmHistoryCreateOrActivateDate = newLastNetidAdmHistoryCreateOrActivateDate;
		previousDirectoryType = pi.getDirectoryType();
		if ((pi != null) && (pi.isNonRetireeEmployee())) {
			affiliationToAdd = pi.getPrimaryAffiliation();
		} else {
			if ((futureJobInfo != null) && (futureJobInfo.isNonRetireeEmployee())) {
				affiliationToAdd = futureJobInfo.getPrimaryAffiliation();
			}
		}
		if ((affiliationToAdd != null) && (affiliationToAdd.isStaffType())) {
			return;
		}
		throw new NotProvisionableAsEmployeeException(pi
				+ "not provisionable as an employee, could not find current or future employee affiliation ("
				+ affiliationToAdd + ")");
	}

	public Affiliation getAffiliationToAdd() {
		return affiliationToAdd;
	}

	/**
	 * Email counts as available when getHrNetidAcEmail returns without throwing NotFoundException;
	 * the address itself is not kept.
	 */
	public boolean isEmailEnabled() {
		boolean answer = false;
		try {
			pi.getHrNetidAcEmail();
			answer = true;
		} catch (NotFoundException e) {
			// do nothing
		}
		if ((answer == false) && (warnedMissingEmail == false)) {
			l.warn(pi + "no email address found.");
			warnedMissingEmail = true;
		}
		return answer;
	}

	/**
	 * SMS is only considered when email is available, and then needs a text phone that passes
	 * isValid. An invalid number is logged once, and a missing one is ignored.
	 */
	public boolean isSmsEnabled() {
		boolean answer = false;
		if (isEmailEnabled()) {
			try {
				if (pi.getHrNetidAcTxtPhone().isValid()) {
					answer = true;
				} else {
					if (warnedMalformedTxtPhone == false) {
						l.warn(pi + "invalid hr netid ac txt phone: "
								+ pi.getHrNetidAcTxtPhone().getNumberWithCountryCode() + " -- "
								+ pi.getHrNetidAcTxtPhone());
						warnedMalformedTxtPhone = true;
					}
				}
			} catch (NotFoundException e) {
				// do nothing
			}
		}
		return answer;
	}

	/**
	 * Emailing an activation code needs an email address and is ruled out for unpaid and CCE
	 * employees, who then fall through to SMS or postal in getActivationMethod.
	 */
	public boolean isEmailAcEnabled() {
		boolean answer = false;
		if (isEmailEnabled()) {
			if ((!isUnpaidEmployee()) && (!isCceEmployee())) {
				answer = true;
			}
		}
		return answer;
	}

	public boolean isPostalEnabled() {
		boolean answer = false;
		try {
			Address postal = pi.getHrNetidAcPostal();
			if (postal.isValid()) {
				answer = true;
			} else {
				if (warnedMalformedAddr == false) {
					l.warn(pi + "postal address exists but fails validation, ignoring ... ");
					warnedMalformedAddr = true;
				}
			}
		} catch (NotFoundException e) {
			// do nothing
		}
		return answer;
	}

	/**
	 * Only people who get a notice can need a code. CCE employees always need one. Others do not
	 * need one when they were previously a student or retiree, or when they were active in the
	 * last 60 days and are not temps.
	 */
	public boolean needsActivationCode() {
		if (needsNotification() == false) {
			return false;
		}
		if (isCceEmployee() == false) {
			if ((wasStudent() == true) || (wasRetiree() == true)) {
				return false;
			}
			if ((isActiveRecently() == true) && (isTempEmployee() == false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Existing non-retiree staff get no notice. Anyone else gets one when a job might need
	 * new-hire communication and the netid was not created or activated in the last 7 days, except
	 * temps who were students.
	 */
	public boolean needsNotification() {
		if (wasAlreadyStaff()) {
			return false;
		}
		if (hasJobWhichMightPossiblyNeedNewHireNotification() && (isProvisionedRecently() == false)) {
			if ((isTempEmployee()) && (wasStudent())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Maps the activation method to an email template; null means a notice is needed but no
	 * channel is usable. For POSTAL with an email on file, CCE gets POSTAL_CCE, temps get
	 * UNNECESSARY and others get POSTAL_REGULAR.
	 */
	public WhichEmail getWhichEmailText() {
		Method acMethod = getActivationMethod();
		if (acMethod == null) {
			return null;
		}
		switch (acMethod) {
		case UNNECESSARY:
			return WhichEmail.UNNECESSARY;
		case EMAIL_ONLY:
			if (wasRetiree()) {
				return WhichEmail.EMAIL_ONLY_FORMER_RETIREE;
			}
			return WhichEmail.EMAIL_ONLY_ACTIVE_RECENTLY;
		case SMS:
			if (isCceEmployee()) {
				return WhichEmail.SMS_CCE;
			}
			return WhichEmail.SMS_REGULAR;
		case POSTAL:
			if (isEmailEnabled()) {
				if (isCceEmployee()) {
					return WhichEmail.POSTAL_CCE;
				}
				if (isTempEmployee()) {
					return WhichEmail.UNNECESSARY;
				}
				return WhichEmail.POSTAL_REGULAR;
			}
			return WhichEmail.UNNECESSARY;
		case EMAIL_AC:
			return getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail();
		default:
			l.error("unreachable default case in getWhichEmailText(); unrecognized method: " + acMethod + " " + this);
			return null;
		}
	}

	public WhichEmail getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail() {
		return WhichEmail.EMAIL_AC_REGULAR;
	}

	/**
	 * A letter template is chosen only for the POSTAL method; every other method gives
	 * UNNECESSARY, and a null method gives null.
	 */
	public WhichPostal getWhichPostalText() {
		Method acMethod = getActivationMethod();
		if (acMethod == null) {
			return null;
		}
		if (Method.POSTAL.equals(acMethod)) {
			return getWhichPostalTextAssumingWeNeededToSendALetter();
		}
		return WhichPostal.UNNECESSARY;
	}

	public WhichPostal getWhichPostalTextAssumingWeNeededToSendALetter() {
		if (isCceEmployee()) {
			return WhichPostal.CCE;
		}
		return WhichPostal.REGULAR;
	}

	/**
	 * Tries channels in priority order: email code, then SMS, then postal. For example, a paid
	 * non-CCE person with an email gets EMAIL_AC, while an unpaid one with an email and a valid
	 * text phone gets SMS. Returns null when a code is needed but no channel qualifies, or when no
	 * code is needed and there is no email.
	 */
	public Method getActivationMethod() {
		if (needsNotification() == false) {
			return Method.UNNECESSARY;
		}
		if (needsActivationCode()) {
			if (isEmailAcEnabled()) {
				return Method.EMAIL_AC;
			}
			if (isSmsEnabled()) {
				return Method.SMS;
			}
			if (isPostalEnabled()) {
				return Method.POSTAL;
			}
		} else {
			if (isEmailEnabled()) {
				return Method.EMAIL_ONLY;
			}
		}
		return null;
	}

	/**
	 * Calls every decision method, so it can emit the once-only warnings and needs set to have
	 * run.
	 */
	@Override
	public String toString() {
		return pi + "; lastActivityDate: " + lastActivityDate + "; affiliationToAdd: " + affiliationToAdd
				+ "; needsNotification: " + needsNotification() + "; needsActivationCode: " + needsActivationCode()
				+ "; activationMethod: " + getActivationMethod() + "; whichEmailText: " + getWhichEmailText()
				+ "; whichPostalText: " + getWhichPostalText() + "; emailEnabled: " + isEmailEnabled()
				+ "; emailAcEnabled: " + isEmailAcEnabled() + "; smsEnabled: " + isSmsEnabled() + "; postalEnabled: "
				+ isPostalEnabled() + "; isJobInfoFutureDated: " + isJobInfoFutureDated() + "; isActiveRecently: "
				+ isActiveRecently() + "; isProvisionedRecently: " + isProvisionedRecently() + "; isCceEmployee: "
				+ isCceEmployee() + "; isUnpaidEmployee: " + isUnpaidEmployee() + "; previousDirectoryType: "
				+ previousDirectoryType + "; hasJobWhichMightPossiblyNeedNewHireNotification: "
				+ hasJobWhichMightPossiblyNeedNewHireNotification();
	}

	/**
	 * Former retirees are not treated as existing staff, so they can still be notified.
	 */
	private boolean wasAlreadyStaff() {
		boolean answer = false;
		if ((previousDirectoryType != null) && (previousDirectoryType.isStaffType()) && (!wasRetiree())) {
			answer = true;
		}
		return answer;
	}

	private boolean wasStudent() {
		boolean answer = false;
		if ((previousDirectoryType != null) && (previousDirectoryType.isStudentType())) {
			answer = true;
		}
		return answer;
	}

	/**
	 * Besides isRetiree, the type names "retired faculty" and "emeritus" also count as retiree.
	 */
	private boolean wasRetiree() {
		boolean answer = false;
		if ((previousDirectoryType != null) && ((previousDirectoryType.isRetiree())
				|| ("retired faculty".equals(previousDirectoryType.getType()))
				|| ("emeritus".equals(previousDirectoryType.getType())))) {
			answer = true;
		}
		return answer;
	}

	public boolean isActiveRecently() {
		boolean wasActiveRecently = false;
		// The L suffixes keep the product in long arithmetic: 86,400,000 ms per day times 60 is
		// 5,184,000,000, which would overflow an int.
		long recentlyThresholdMillis = 60L * 60L * 24L * 1000L * RECENT_MEANS_X_DAYS;
		if (lastActivityDate != null) {
			Date now = new Date();
			long millisBetween = now.getTime() - lastActivityDate.getTime();
			// A missing activity date counts as not recent; a future date gives a negative
			// difference and counts as recent.
			if (millisBetween < recentlyThresholdMillis) {
				wasActiveRecently = true;
			}
		}
		return wasActiveRecently;
	}

	private boolean isProvisionedRecently() {
		boolean wasProvisionedRecently = false;
		// Seven days is 604,800,000 ms; a missing history date counts as not provisioned recently.
		long recentlyThresholdMillis = 60L * 60L * 24L * 1000L * 7L; // 7 days
		if (lastNetidAdmHistoryCreateOrActivateDate != null) {
			Date now = new Date();
			long millisBetween = now.getTime() - lastNetidAdmHistoryCreateOrActivateDate.getTime();
			if (millisBetween < recentlyThresholdMillis) {
				wasProvisionedRecently = true;
			}
		}
		return wasProvisionedRecently;
	}

	private boolean isTempEmployee() {
		// NB: we've already verified that affiliationToAdd is a staff type
		// affiliation
		return affiliationToAdd.isTemp();
	}

	/**
	 * True only when the current data shows no non-retiree employment but the future job data
	 * does; the job-based checks then look at the future data instead.
	 */
	public boolean isJobInfoFutureDated() {
		if ((pi.isNonRetireeEmployee() == false) && (futureJobInfo != null)
				&& (futureJobInfo.isNonRetireeEmployee() == true)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the future data's date stored under its lookup effective date key; returns null when
	 * the job is not future dated.
	 */
	public Date getFutureHireDate() {
		Date futureHireDate = null;
		if (isJobInfoFutureDated()) {
			futureHireDate = futureJobInfo.getDate("Workday lookup effective date");
		}
		return futureHireDate;
	}

	/**
	 * True only when at least one job that could need new-hire communication exists and all such
	 * jobs are CCE jobs, so one CCE and one non-CCE qualifying job give false. Jobs that do not
	 * qualify are ignored, and the first already-ended or very short temp job is logged once.
	 */
	public boolean isCceEmployee() {
		PersonInfo whichPiAreWeLookingAt = pi;
		if (isJobInfoFutureDated()) {
			whichPiAreWeLookingAt = futureJobInfo;
		}
		boolean hasCceJob = false;
		boolean hasNonCceJob = false;
		for (Job j : whichPiAreWeLookingAt.getJobs()) {
			if (((j.isAlreadyEndedTempJob()) || (j.isReallyShortTermTempJob())) && (warnedShortTimerTempJob == false)) {
				l.info(pi + "found already ended or short-duration temp job: " + j);
				warnedShortTimerTempJob = true;
			}
			if (j.isJobThatCouldPossiblyNeedNewHireCommunication()) {
				if (j.isCceJob()) {
					hasCceJob = true;
				} else {
					hasNonCceJob = true;
				}
			}
		}
		if ((hasCceJob) && (!hasNonCceJob)) {
			return true;
		}
		return false;
	}

	public boolean isUnpaidEmployee() {
		PersonInfo whichPiAreWeLookingAt = pi;
		if (isJobInfoFutureDated() == true) {
			whichPiAreWeLookingAt = futureJobInfo;
		}
		return whichPiAreWeLookingAt.hasOnlyUnpaidJobs();
	}

	public boolean hasJobWhichMightPossiblyNeedNewHireNotification() {
		PersonInfo whichPiAreWeLookingAt = pi;
		if (isJobInfoFutureDated() == true) {
			whichPiAreWeLookingAt = futureJobInfo;
		}
		return whichPiAreWeLookingAt.hasJobThatCouldPossiblyNeedNewHireCommunication();
	}

	/**
	 * Delivery channel for the new-hire notice; getActivationMethod returns null when none
	 * applies.
	 */
	public static enum Method {
		UNNECESSARY, EMAIL_ONLY, SMS, POSTAL, EMAIL_AC;
	}

	public static enum WhichEmail {
		UNNECESSARY, SMS_REGULAR, SMS_CCE, POSTAL_REGULAR, POSTAL_CCE, EMAIL_ONLY_FORMER_RETIREE, EMAIL_ONLY_ACTIVE_RECENTLY, EMAIL_AC_REGULAR;
	}

	public static enum WhichPostal {
		UNNECESSARY, REGULAR, CCE;
	}
}
