package edu.nornedor.cit.idm.data;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A job object describes a workday "job" record, in a person-centric way: does this person work/study at the university.
 */
public class Job extends Attribute implements Comparable<Job> {

  /**
   * These strings are the attribute keys used with get and put on this job;
   * ignoreMissingKeyWhenDiffing and isEquivalentTo match on them by exact value.
   */
  public final static String JOB_CODE = "Job Code";
  public final static String JOB_FAMILY = "Job Family";
  public final static String POSITION_ID = "Position ID";
  public final static String POSITION_TITLE = "Position Title";
  public final static String BUSINESS_TITLE = "Business Title";
  public final static String ORG_ID = "Org ID";
  public final static String ORG_NAME = "Org Name"; 
  public final static String ORG_CODE = "Org Code";
  public final static String JOB_FAMILY_GROUP = "Job Family Group";
  public final static String JOB_FUNCTION = "Job Function";
  public final static String JOB_PROFILE = "Job Profile";
  
  public final static String WORKER_TYPE = "Worker Type";
  public final static String EMPLOYEE_TYPE = "Employee Type";
  
  public final static String PRIMARY_FLAG = "Primary";
  public final static String EFFECTIVE_DATE = "Effective Date";
  public final static String START_DATE = "Start Date";
  public final static String END_DATE = "End Date";
  
  public final static String PAY_RATE_TYPE = "Pay Rate Type";

  public final static String NETID = "Netid";
  public final static String EMPLID = "Emplid";
  
  public final static String UPDATE_APP = "Last updated by app";
  public final static String UPDATE_DATE = "Last updated";
  
  /**
   * The primary flag and the three dates start as boolean and date attributes rather than plain
   * strings, so their typed accessors work on a fresh job.
   */
  public Job() {
    put(Job.PRIMARY_FLAG, new BooleanAttribute());
    put(Job.EFFECTIVE_DATE, new DateAttribute());
    put(Job.START_DATE, new DateAttribute());
    put(Job.END_DATE, new DateAttribute());
  }

  public Date getEffdt() {
    return getDate(EFFECTIVE_DATE);
  }
  public void setEffdt(Date effdt) {
    putDate(EFFECTIVE_DATE, effdt);
  }

  public Date getStartDate() {
    return getDate(START_DATE);
  }
  public void setStartDate(Date startDate) {
    putDate(START_DATE, startDate);
  }
  
  public Date getEndDate() {
    return getDate(END_DATE);
  }
  public void setEndDate(Date endDate) {
    putDate(END_DATE, endDate);
  }
  
  /**
   * is the job already ended?
   * @return
   */
  public boolean isAlreadyEnded() {
    // The comparison is strictly before now. A null end date means the job is open-ended and never
    // counts as ended.
    if((getEndDate() != null) && (getEndDate().before(new Date()))) { // if end date is not null and is before now
      return true;
    }
    return false;
  }
  
  public Date getUpdateDate() {
    return getDate(UPDATE_DATE);
  }
  public void setUpdateDate(Date updateDate) {
    putDate(UPDATE_DATE, updateDate);
  }

  
  public boolean isPrimary() {
    return getBoolean(PRIMARY_FLAG);
  }
  public void setPrimary(Boolean primary) {
    putBoolean(PRIMARY_FLAG, primary);
  }
  
  
  public boolean isStudentJob() {
    // All the type checks go through getAssociatedPersonType, so they throw IllegalStateException
    // until setSpecialCaseJobs has been called.
    return this.getAssociatedPersonType().equals("student");
  }
  public boolean isTemporaryJob() {
    return this.getAssociatedPersonType().equals("temporary");
  }
  public boolean isAcademicJob() {
    // Faculty counts as academic too, so a faculty job answers true to both isAcademicJob and
    // isFacultyJob.
    if (this.getAssociatedPersonType().equals("academic") || this.getAssociatedPersonType().equals("faculty")) {
      return true;
    }
    return false;
  }
  public boolean isFacultyJob() {
    return this.getAssociatedPersonType().equals("faculty");
  }
  public boolean isEmeritusJob() {
    return this.getAssociatedPersonType().equals("emeritus");
  }
  public boolean isStaffJob() {
    return this.getAssociatedPersonType().equals("staff");
  }
  public boolean isAffiliateJob() {
    return this.getAssociatedPersonType().equals("affiliate");
  }
  public boolean isAffiliateCornellAlumniMagazineJob() {
    if (this.getAssociatedPersonType().equals("affiliate")) {
      // Needs both the affiliate type and this exact job code. The constant is on the left, so a
      // null job code gives false.
      if ("11083".equals(this.get(Job.JOB_CODE))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * These flags are per instance, so each message is logged at most once per Job object, not once
   * per run.
   */
  private boolean alreadyWarnedUnknownPersonType = false;
  private boolean alreadyWarnedInconsistentTempOne = false; 
  private boolean alreadyWarnedInconsistentTempTwo = false;
  
  /*
   * job records occasionally have a job function and job family group that don't make sense together;
   *   such inconsistencies are logged once per job object.
   */
  public String getAssociatedPersonType() throws IllegalStateException {
    // determine associated person type based on jobcode/jobFunction/jobFamilyGroup
    final String jobCode = get(JOB_CODE);
    // Order matters. The special-case table wins outright, then a temporary job function wins over
    // any family group, and only then do the family group tests run. Unmatched jobs give "".
    final String jfg = get(JOB_FAMILY_GROUP);
    final String jobFunction = get(JOB_FUNCTION);
    
    this.throwIfSpecialCaseJobTableUninitialized();
    
    if (specialCaseJobs.containsKey(jobCode)) {
      return specialCaseJobs.get(jobCode).personType;
    }
    
    // is temp
    if (JOBFUNCTION_TEMPS.equalsIgnoreCase(jobFunction)) {
      // Warns when the job function says temporary but the family group is missing or is neither
      // Temporary nor Other. The result is still "temporary".
      if ((jfg == null || (!jfg.equalsIgnoreCase("Temporary") && !jfg.equalsIgnoreCase("Other"))) && !alreadyWarnedInconsistentTempOne) {
        // job_function == JOBFUNCTION_TEMPS but job_family_group says otherwise
        l.warn("while determining type for job [" + this.get() + "]; job_function==JOBFUNCTION_TEMPS" + 
            ", but job_family_group==" + jfg + " -- returning temp but i think that may be a workday data error.");
        alreadyWarnedInconsistentTempOne = true;
      }
      return "temporary";
    }
    
    // first test
    if (jfg == null) {
      // A missing family group yields "" with no log message, unlike the unmatched case at the
      // end.
      return "";
    }
    if ("Faculty".equalsIgnoreCase(this.get(JOB_FAMILY_GROUP))) {
      return "faculty";
    }
    // second test
    if (jfg.equalsIgnoreCase("Faculty")
        || jfg.equalsIgnoreCase("Academic Non-Faculty")
        || jfg.equalsIgnoreCase("Academic Oth")) {
      return "academic";
    }
    // third test
    if (jfg.equalsIgnoreCase("Staff")
        || jfg.equalsIgnoreCase("Union")
        || jfg.equalsIgnoreCase("Other")) {
      return "staff";
    }
    // fourth test
    if (jfg.equalsIgnoreCase("Temporary")) {
      // Despite its name, this flag gates a debug message, not a warning.
      if (!alreadyWarnedInconsistentTempTwo) {
        // job_family_group says temporary but job_function is not JOBFUNCTION_TEMPS
        l.debug("while determining type for job [" + this.get() + "]; job_family_group==Temporary, but job_function==" + 
            jobFunction + " -- returning temp but i think that may be a workday data error.");
        alreadyWarnedInconsistentTempTwo = true;
      }
      return "temporary";
    } 
    // fifth test
    if (jfg.equalsIgnoreCase("Student") || jfg.equalsIgnoreCase("JFG Grad Students")) {
      // student jobs are not warned about
      return "student";
    } 
    
    // Callers treat the "" returned here as "no person type", which hides the job in prov master
    // and blocks notifications.
    if (!alreadyWarnedUnknownPersonType) {
      l.warn("unable to determine associated person type for job [" + this.get() + "]. job_code: " +
          this.get(JOB_CODE) + "; job_family_group: " + this.get(JOB_FAMILY_GROUP) + "; position_id: " +
          this.get(POSITION_ID));
      alreadyWarnedUnknownPersonType = true;
    }
    return "";
  }

  
  /**
   * Compared case-insensitively against the Job Function value.
   */
  public final static String JOBFUNCTION_TEMPS = "TMP - Temporary/Casual (Job Function)";
  
  
  public boolean isBenefitsBillingJob() {
    // Matches on the ORG_ID value, case-insensitively.
    if ("Benefits Billing".equalsIgnoreCase(this.get(ORG_ID)) ||
        "JM-Benefits Billing".equalsIgnoreCase(this.get(ORG_ID))) {
      return true;
    }
    return false;
  }
  
  
  
  public static final String JOBFAMILY_CCE = "CTYEXT";  
  public boolean isCceJob() {
    // Case-sensitive exact match on the Job Family value.
    return JOBFAMILY_CCE.equals(this.get(JOB_FAMILY));
  }
  
  
  
  /**
   * if job is hidden-in-directory, return true.
   * @return
   * @throws IllegalStateException
   */
  public boolean isHiddenInDirectory() throws IllegalStateException {
    boolean hidden = false;
    
    final String jobCode = get(JOB_CODE);
    this.throwIfSpecialCaseJobTableUninitialized();
    
    // A special-case entry decides on its own. The student and benefits-billing rules apply only
    // to job codes not in the table.
    if (specialCaseJobs.containsKey(jobCode)) {
      hidden = specialCaseJobs.get(jobCode).hideInDirectory;
    }
    else {
      if (isStudentJob()) {
        hidden = true;
      }
      if (isBenefitsBillingJob()) {
        // special case TODO should we just delete the following conditional block. what if we add to the special cases jobs, does it still need to be hidden?
        l.warn("hiding-in-directory a benefits billing job that's not on the special-job-codes list ... should add it? - " + this);
        hidden = true;
      }
    }
    return hidden;
  }
  
  /**
   * if job is hidden-in-peopleInfo/provMaster, return true.
   * @return
   * @throws IllegalStateException
   */
  public boolean isHiddenInProvMaster() throws IllegalStateException {
    boolean hidden = false;
    final String jobCode = get(JOB_CODE);
    
    this.throwIfSpecialCaseJobTableUninitialized();
    if (specialCaseJobs.containsKey(jobCode)) {
      hidden = specialCaseJobs.get(jobCode).hideInProvMaster;
    }
    else {
      if (isStudentJob()) {
        hidden = true;
      }
    }
    // This applies even to special-case jobs: an entry with hideInProvMaster false is still hidden
    // when its person type is empty.
    if (!hidden) {
      final String personType = getAssociatedPersonType();
      if (personType == null || personType.isEmpty()) {
        // special case TODO should we just delete the following conditional block. what if we add to the special cases jobs, does it still need to be hidden?
        l.warn("hiding-in-prov-master a job that has null associatedPersonType but not on the special case job codes list ... should add it? - " + this);
        hidden = true;
      }
    }
    return hidden;
  }
  
  /**
   * return true if job is temporary job and already ended, else false
   * @return
   */
  public boolean isAlreadyEndedTempJob() {
    boolean answer = false;
    // Only temporary jobs can count as ended here. A missing end date means not ended.
    if (this.isTemporaryJob()) {
      Date endDate = this.getDate(END_DATE);
      if (endDate != null) { 
        Date now = new Date();
        if (now.after(endDate)) {
          l.debug("found a job that is already ended (" + endDate + "): " + this);        
          answer = true; // is already ended
        }
      }
    }
    return answer;
  }
  
  /**
   * return true if job is temporary job with an end date less than 7 days after its start date, else false
   */
  public boolean isReallyShortTermTempJob() {
    // 7 days = 1000*60*60*24*7 = 604,800,000 ms.
    long reallyShortTermDefinitionMillis = 1000L*60L*60L*24L*7L; // 7 days
    boolean answer = false;
    if (this.isTemporaryJob()) {
      Date endDate = this.getDate(END_DATE);
      if (endDate != null) { 
        Date now = new Date();        
        Date startDate = this.getDate(START_DATE);
        if (startDate == null) {
          // handle a missing start date by assuming now
          l.warn("null start date for job during isReallyShortTermTempJob() comparison, that's weird. Assuming now() just "
              + "for the sake of not throwing an exception." + this);
          // With start taken as now, any end date in the past or less than 7 days ahead counts as
          // short term.
          startDate = now;
        }        
        // ok we check end minus start
        long differenceInMillis = endDate.getTime() - startDate.getTime();
        // Example: start on day 1 and end on day 6 is 5 days, so it counts as short term; end on
        // day 8 is exactly 7 days, so it does not. An end before the start gives a negative
        // difference and also counts.
        if (differenceInMillis < reallyShortTermDefinitionMillis) {
          l.debug("found a job that ends (" + endDate + ") within 7 days of when it started (" + startDate + "): " + this);        
          answer = true; // is short term
        }
      }
    }
    return answer;
  }

  /**
   * does this job record constitute a case in which "new-hire" communication is warranted?
   *   -- check jobcode against the special-case job code list
   *   -- otherwise check not hidden in prov master, not benefits billing, has a person type, not student
   *   -- check not already-ended temporary
   *   -- check not a really short term CCE temporary job
   * @return
   */
  public boolean isJobThatCouldPossiblyNeedNewHireCommunication() throws IllegalStateException {
    boolean notify = true;
    
    final String jobCode = get(JOB_CODE);
    this.throwIfSpecialCaseJobTableUninitialized();
    
    // The special-case entry replaces the whole hidden, billing, type and student chain below.
    if (specialCaseJobs.containsKey(jobCode)) {
      notify = !specialCaseJobs.get(jobCode).dontSendNotifications;
    }
    else if (this.isHiddenInProvMaster()) {
      notify = false;
    }
    else if (this.isBenefitsBillingJob()) {
      notify = false;
    }
    else if (this.getAssociatedPersonType().isEmpty()) {
      notify = false;
    }
    else if (this.isStudentJob()) {
      notify = false;
    }
    
    // These two checks run after the chain above, so they can veto even a special-case job. They
    // can only turn notification off, never on.
    if (this.isAlreadyEndedTempJob()) {
      notify = false;
    }
    if (this.isCceJob() && this.isReallyShortTermTempJob()) {
      notify = false;
    }
    
    return notify;
  }
  
  
  
  @Override
  public String get() {
    // Position title is the job's display value and is what appears in the log messages above.
    return get(POSITION_TITLE);
  }

  @Override
  public String allToString(int indents) {
    String indent = indentLevel(indents);
    StringBuilder sb = new StringBuilder();
    sb.append(super.allToString(indents));
    sb.append(indent).append("isAcademicJob(): ").append((specialCaseJobs == null) ? "???" : this.isAcademicJob()).append("\n");
    sb.append(indent).append("isStaffJob(): ").append((specialCaseJobs == null) ? "???" : this.isStaffJob()).append("\n");
    sb.append(indent).append("isTemporaryJob(): ").append((specialCaseJobs == null) ? "???" : this.isTemporaryJob()).append("\n");
    sb.append(indent).append("isStudentJob(): ").append((specialCaseJobs == null) ? "???" : this.isStudentJob()).append("\n");
    sb.append(indent).append("isUnpaidJob(): ").append(this.isUnpaidJob()).append("\n");
    sb.append(indent).append("isHiddenInDirectory(): ").append((specialCaseJobs == null) ? "???" : this.isHiddenInDirectory()).append("\n");
    sb.append(indent).append("getAssociatedPersonType(): ").append((specialCaseJobs == null) ? "???" : this.getAssociatedPersonType()).append("\n");
    return sb.toString();
  }
  
  @Override
  protected boolean ignoreMissingKeyWhenDiffing(String thisChildKey) {
    // Keys listed here are skipped in both directions by isEquivalentTo. Changes to update
    // metadata, org code, org name or pay rate type alone never make two jobs differ.
    if (UPDATE_APP.equals(thisChildKey) ||
        UPDATE_DATE.equals(thisChildKey) ||
        ORG_CODE.equals(thisChildKey) ||
        ORG_NAME.equals(thisChildKey) ||
        PAY_RATE_TYPE.equals(thisChildKey)) {
      return true;
    }
    return false;
  }  
  public boolean isEquivalentTo(Job that) {
    // compares job attribs, excluding the keys ignored when diffing
    if (that == null) {
      return false;
    }
    // Values are compared as strings via get(key). Our own keys are checked first, then any extra
    // key held only by the other job makes them unequal.
    Set<String> thisKeys = this.children.keySet();
    Set<String> thatKeys = that.children.keySet();
    
    for (String key : thisKeys) {
      if (ignoreMissingKeyWhenDiffing(key)) {
        continue;
      }
      if (this.get(key) == null) {
        if ((that.get(key) != null)) {
          return false;
        }
        continue;
      }
      // not null
      if (!this.get(key).equals(that.get(key))) {
        return false;
      }
    }
    
    // we stepped through our keys and found them equal. we might also have keys that that doesnt:
    for (String key : thatKeys) {
      if (ignoreMissingKeyWhenDiffing(key)) {
        continue;
      }
      if (!thisKeys.contains(key)) {
        return false; // other has a key we don't have
      }
    }
    
    return true;
  }
  
  
  
  /*
   * static methods and objects extension data member for "special-case" jobs
   */
  
  private static Map<String, SpecialCaseJobInfo> specialCaseJobs = null;
  
  /**
   * This table is static and shared by every Job. The setter stores the given map itself.
   */
  public static Map<String, SpecialCaseJobInfo> getSpecialCaseJobs() {
    return specialCaseJobs;
  }
  public static void setSpecialCaseJobs(Map<String, SpecialCaseJobInfo> specialCaseJobs2) {
    specialCaseJobs = specialCaseJobs2;
  }
  
  private void throwIfSpecialCaseJobTableUninitialized() throws IllegalStateException {
    // Every type, hiding, notification and sorting check calls this first, so the table must be
    // set before any of them run.
    if (specialCaseJobs == null) {
      final String emsg = "Job.specialCaseJobs table uninitialized!";
      l.error(emsg);
      throw new IllegalStateException(emsg);
    }
  }
  
  
  
  /*
   * comparing two jobs to see which is "better" (lower score sorts first):
   *    primary beats not-primary
   *    jobs that are not "temporary" should beat temporary jobs
   *    student jobs and hidden or typeless jobs sort last
   */
  
  public double getSortingScore() {
    // A lower score is better. Example: a primary student job with no special-case entry is also
    // hidden in the directory, so it scores -100 - 0.5 + 1000 + 2000 = 2899.5.
    double score = 0.0;
    if (this.isPrimary()) {
      score -= 100.0;
    }
    if (!this.isTemporaryJob()) {
      score -= 0.5;
    }
    if (this.isStudentJob()) {
      score += 1000.0;
    }
    if (this.isHiddenInDirectory() || this.getAssociatedPersonType().isEmpty() || this.isHiddenInProvMaster()) {
      score += 2000.0;
    }
    else {
      // not hidden in provMaster and not hidden in directory and has non-empty associated person type
      try {
        // Reached only with a non-empty person type. If the lookup throws, the warning is logged
        // and the score keeps no priority term.
        Affiliation grantedAffil = Affiliation.getAffiliationFactory().createFromDirectoryType(this.getAssociatedPersonType());
        score += grantedAffil.getPriority();
      } catch (Exception e) {
        l.warn("while trying to convert Job.getAssociatedPersonType() [" + this.getAssociatedPersonType() + "] "
            + "to affiliation/priority for sorting: " + e);
      }
    }
    return score;
  }

  public boolean isUnpaidJob() {
    String prt = this.get(Job.PAY_RATE_TYPE);
    // Matching is case-insensitive. A null pay rate type matches neither list and falls through to
    // the warning below.
    if ("Non Paid".equalsIgnoreCase(prt) || "PAY_RATE_TYPE-3-3".equalsIgnoreCase(prt)) {
      return true;
    }
    if ("Salary".equalsIgnoreCase(prt) || "Hourly".equalsIgnoreCase(prt)) {
      return false;
    }
    l.warn(this + " - unrecognized pay rate type: " + prt); // unknown pay rate types are treated as paid
    return false;
  }
   
  @Override
  public int compareTo(Job that) {
    // return negative if this is better than that (should sort before)
    Double thisScore = this.getSortingScore();
    Double thatScore = that.getSortingScore();
    // Sorting is by ascending score, so a sort puts the best job first and equal scores compare as
    // 0. Both scores are recomputed on every comparison.
    int ans = thisScore.compareTo(thatScore);
    return ans;
  }
  
  @Override
  public String toString() {
    // The person type shows as "???" when the special-case table is not loaded, so that part
    // cannot throw.
    return "[" + this.get(EMPLID) + "|" + 
        ((specialCaseJobs == null) ? "???" : this.getAssociatedPersonType()) + "|" + 
        this.get(POSITION_ID) + "|" + this.get(JOB_CODE) + "|" + this.get(POSITION_TITLE) + "|" + this.get(ORG_ID) + "]";
  }
}
