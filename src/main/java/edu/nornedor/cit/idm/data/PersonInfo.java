/*
 * Holds one person's identity record as a tree of attributes keyed by the string constants below:
 * single values, flags and dates, plus child lists of affiliations, jobs, names, phones, emails,
 * addresses and plain strings. Readers copy a child list into a fresh ArrayList through
 * getCastedList or getStringList, and every derived answer (student or faculty status, exchange
 * state, eduPerson affiliations, entitlements) is recomputed from those copies on each call rather
 * than cached. Adding an affiliation also records it as sticky, and removeAffiliation rebuilds
 * both lists together. The activation-contact lookups scan a list in stored order and throw
 * NotFoundException when nothing matches.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PersonInfo extends Attribute {
  /**
   * Each value is the key under which get, put, getBoolean, getDate and getChild store and read
   * data, so changing a value changes which stored entry the matching accessors see.
   */
  public static final String AFFILIATIONS = "Affiliations",
      STICKY_AFFILIATIONS = "Sticky Affiliations",
      DIRECTORY_TYPE = "Directory Type",
      
      //alt. ids
      EMPLID = "Emplid", NETID = "Netid", APPLID = "Applid", 
      
      // *** universal demographics
      GENDER = "Gender",
      BIRTH_DATE = "Date of Birth",
      DEATH_DATE = "Date of Death",

      //*** contact info
      EMAILS = "Emails", PHONES = "Phones", ADDRESSES = "Addresses",
      
      //Jobs
      JOBS = "Jobs",
      
      //Names
      NAMES = "Names",
      
      // *** Employee-only flags
      ACTIVE_EMPLOYEE_FLAG = "Active Employee",
      ON_LEAVE_EMPLOYEE_FLAG = "On-Leave Employee",
      RETIRED_EMPLOYEE_FLAG = "Retired Employee",
      TERMINATED_EMPLOYEE_FLAG = "Terminated Employee",
      EMERITUS_FLAG = "Emeritus",
      
      WD_DECEASED_FLAG = "Deceased(WD)",

      TERMINATION_CATEGORY = "Termination Category",
      TERMINATION_REASON = "Termination Reason",
      TERMINATION_DATE = "Termination Date",
      
      //*** WD data
      WD_LOOKUP_EFFECTIVE_DATE = "Workday lookup effective date",
      WD_HIRE_DATE = "Workday Hire Date",
      WD_ORIGINAL_HIRE_DATE = "Workday Original Hire Date",
      WD_BENEFITS_DATE = "Workday Benefits Date",
      
      // *** Student info
      ACTIVE_STUDENT_FLAG = "Active Student",
      ACAD_PROG = "Academic Program",
      ACAD_CAREER = "Academic Career",
      ACAD_PLAN = "Academic Plan",
      ADMITTED_STUDENT_FLAG = "Admitted Student",
      ADMIT_TERM = "Admit Term",
      ADMIT_TERM_DESC = "Admit Term Description",
      
      // *** Exception info
      EXCEPTION_SPONSOR_NETID = "Exception Sponsor's Netid",
      EXCEPTION_RENEWAL_DATE = "Exception Renewal Date", // next renewal date          
      
      // *** State and mail routing
      EMAIL_ROUTING = "Email Routing",
      
      //*** directory info
      CAMPUS_ADDRESS_STRING = "Campus address", // e.g "*12 Baker Hall"
      CAMPUS_ADDRESS_ROOM = "Campus Adress Room",
      CAMPUS_ADDRESS_FACILITY_CD = "Campus Adress Facility Code",
      CAMPUS_ADDRESS_FACILITY_NAME = "Campus Adress Building Name",
      SPAM_OPTOUT = "Spam filtering out-out",
      DIR_NICKNAME = "Directory Nickname",
      DIR_PROJECT = "Project",
      WORKING_TITLE_OVERRIDE = "Working Title (override)",
      
      //*** Applicant-only flag 
      APPLICANT_FLAG = "Applicant",
      
      //PeopleSoft
      PS_EXT_SYS_KEY = "PS Ext Sys Key",
      PS_NETID_EFFDT = "PS NetID Effective Date",
      PS_DATE = "PS Date", 
      PS_SID = "PS SID",
      PS_SRRS_ID = "PS SRRS ID",
      PS_DUP_EMPLID = "PS Duplicate Emplid",
      
      // from Provisioning master
      PROV_MASTER_PERSON_TYPE = "Provisioning Master person type",
      SUPPRESS_ADDRESS_FLAG = "Suppress address",
      COLLEGE_CODE = "Provisioning Master college code",
      COLLEGE_NAME = "College name",
      
      STUDENT_STATUS = "Student status",
      STUDENT_STATUS_DATE = "Student status date",
      STUDENT_SUPPRESS_FLAG = "Student suppression flag",
      
      PROV_MASTER_ALUMNI_CODE = "Provisioning Master alumni code",
      PROV_MASTER_OTHER_PERSON_TYPE = "Provisioning Master other person type",
      
      PROV_MASTER_STATE = "Provisioning Master state",
      PROV_MASTER_EXCHANGE_STATE = "Provisioning Master exchange state",
      PROV_MASTER_UPDATE_DATE = "Provisioning Master last-update date",   
      PROV_MASTER_UPDATE_USER = "Provisioning Master last-update user",
      PROV_MASTER_UPDATE_APP = "Provisioning Master last-update app",
      PROV_MASTER_SOURCE = "Provisioning Master source",  
      PROV_MASTER_FEED_ACTION = "Provisioning Master feed action",
      
      HIDE_LOCAL_ADDR = "Hide local address",
      HIDE_NAME = "Hide name",
      HIDE_HOME_ADDR = "Hide home address",
      HIDE_MOBILE = "Hide mobile",
      DIRECTORY_RECORD_STATUS = "Directory record status",
      LABELED_URI = "Labeled URI",
      EMAIL_ALTERNATE = "Email alternate",
      EMAIL_AUX = "Email aux",
      EMAIL_PUBLISHED = "Email published",
      EMAIL_NICKNAME = "Email nickname",
      
      PROV_MASTER_PRI_DEPT_NODE4 = "Provisioning Master Primary Dept Node4",
      PROV_MASTER_SEC_DEPT_NODE4 = "Provisioning Master Secondary Dept Node4",
      
      // Emergency Contacts
      //onCampus
      EMERG_LOCAL_NAME = "Local Emergency Contact Name",
      EMERG_LOCAL_RELATION = "Local Emergency Contact Relation",
      EMERG_LOCAL_PHONE = "Local Emergency Contact Phone Number",
      
      //offCampus
      EMERG_REMOTE_NAME = "Remote Emergency Contact Name",
      EMERG_REMOTE_RELATION = "Remote Emergency Contact Relation",
      EMERG_REMOTE_PHONE = "Remote Emergency Contact Phone Number",
      
      EMN_TEXT_PHONE = "Emergency mass notification text phone",
      EMN_VOICE_PHONE = "Emergency mass notification voice phone",
      
      COEA_USER = "COEA",
      
      MAIL_DELIVERY_OPTIONS = "Mail Delivery Options",
      CORNELL_ENTITLEMENTS = "Cornell Entitlements",
      CORNELL_ENTITLEMENTS_OPTIN = "Cornell Entitlement Opt-Ins",
      
      // dates on the netid entry
      ACTIVATED_DATE = "NetID activation date",
      UNAFFILIATED_DATE = "Unaffiliated date",  // Date entity flagged as unaffiliated
      MAILROUTING_DATE = "Mailrouting date",
      ENTITLEMENTS_DATE = "Entitlements date",
      ENTITLEMENTS_OPTIN_DATE = "Entitlements Optin date",
      
      SPONSORED_NETID_ACTIVATION_METHOD = "Sponsored NetID Activation Method",
      ALIAS_STATE = "Alias State",
      IN_DENY_ADFS_GROUP_FLAG = "In ADFS-deny group";
  
  
  /**
   * Initializes the children at construction; setDirectoryType calls children.remove directly and
   * does no initialization of its own.
   */
  public PersonInfo() {
    lazyInitChildren();
  }
  
  /**
   * Reads the stored flag as is; nothing in this class derives it from affiliations.
   */
  public boolean isInAdfsDenyDeprovisioningGroup() {
    return getBoolean(IN_DENY_ADFS_GROUP_FLAG);
  }
  
  public boolean isNetidActiveInAlias() {
    // Putting the literal first keeps a missing (null) ALIAS_STATE from throwing; null or any
    // value other than exactly "A" gives false.
    if ("A".equals(get(ALIAS_STATE))) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Keeps a running winner and replaces it only when the next affiliation takes precedence, so on
   * a tie the one earlier in list order wins; for [A, B] where neither outranks the other the
   * result is A, and with no affiliations it is null.
   */
  public Affiliation getPrimaryAffiliation() {
    
    Affiliation winner = null;
    for (Affiliation thisAffil : getAffiliations()) {
      if (winner == null || thisAffil.takesPrecedenceOver(winner)) {
        winner = thisAffil;
      }
    }
    return winner;
  }
  
  /**
   * Matches only the primary-affiliation string, ignoring case; calling equalsIgnoreCase on the
   * caller's literal means an affiliation with a null primary value counts as no match instead of
   * throwing.
   */
  private boolean containsAffiliationType(String checkAgainstThis) {
    for (Affiliation thisAffil : getAffiliations()) {
      if (checkAgainstThis.equalsIgnoreCase(thisAffil.getCornellEduPrimaryAffiliation())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Each predicate from here through isStaff checks one literal against the primary-affiliation
   * strings, so isHotelAssociate is true for any affiliation whose value is "associate", in any
   * case.
   */
  public boolean isStudent() { 
    return containsAffiliationType("student");
  }
  
  public boolean isAlumni() {
    return containsAffiliationType("alumni");
  }
  
  public boolean isHotelAssociate() {
    return containsAffiliationType("associate");
  }
  
  public boolean isException() {
    return containsAffiliationType("exception");
  }
  
  public boolean isAffiliate() {
    return containsAffiliationType("affiliate");
  }
  
  public boolean isRetiree() {
    return containsAffiliationType("retiree");
  }
  
  public boolean isRetiredFaculty() {
    return containsAffiliationType("retired faculty");
  }
  
  public boolean isAcademic() {
    return containsAffiliationType("academic");     
  }

  public boolean isStaff() {
    return containsAffiliationType("staff");
  }
  
  /**
   * Uses Affiliation.isStaffType rather than a primary-affiliation string, so the result can
   * differ from isStaff.
   */
  public boolean isEmployee() {
    for (Affiliation thisAffil : getAffiliations()) {
      if (thisAffil.isStaffType()) {
        return true;
      }
    }
    return false;
  }
  
  
  
  /**
   * Returns true at the first staff-type affiliation that is not a retiree and whose getType is
   * neither "retired faculty" nor "emeritus"; these comparisons are case-sensitive, unlike
   * containsAffiliationType, and the literal-first form tolerates a null type.
   */
  public boolean isNonRetireeEmployee() {
    for (Affiliation thisAffil : getAffiliations()) {
      if (thisAffil.isStaffType()) {
        if (!thisAffil.isRetiree()
            && !"retired faculty".equals(thisAffil.getType())
            && !"emeritus".equals(thisAffil.getType() )
            ) {
          return true;
        }
      }
    }
    return false;
  }
  
  
  /**
   * Starts at "NO"; an "MB" affiliation wins at once and stops the scan, and "ME" is kept only
   * while no "MB" has appeared, so [ME, MB] gives "MB" and [ME, XX] gives "ME". Each
   * getExchangeState value must be non-null, since equals is called on it.
   */
  public String calculateExchangeState() {
    String state = "NO";
    
    for (Affiliation thisAffil : getAffiliations()) {
      l.debug(thisAffil);
      String thisAffilState = thisAffil.getExchangeState();
      if (thisAffilState.equals("MB")) {
        state = thisAffilState;
        break;
      } else if (thisAffilState.equals("ME")) {
        state = thisAffilState;        
      }
    }
    // An "ME" result falls back to "NO" when the person has no mail forwarding, no "cmail" option
    // and no EMAIL_ROUTING value; "MB" is never downgraded here.
    if (state.equals("ME") && !hasEmailRoutingOtherThanExchange()) {
      state = "NO";
    }
    return state;
  }
  
  

  
  /**
   * Lower-casing before adding merges permits that differ only in case, so "Lab" and "lab" yield
   * one entry; a HashSet gives no particular order.
   */
  public Set<String> getCentrallyManagedPermitsShouldBeInBasedOnAffiliations() {
    Set<String> permits = new HashSet<String>();
    for (Affiliation thisAffil : getAffiliations()) {
      for (String thisPermit : thisAffil.getPermits()) {
        permits.add(thisPermit.toLowerCase());
      }
    }
    return permits;
  }


  /**
   * Null entries are skipped here, unlike in getCastedList. The returned list is a new ArrayList,
   * so adding to or removing from it does not change the stored affiliations; use addAffiliation
   * or removeAffiliation for that.
   */
  public List<Affiliation> getAffiliations() {
    List<Affiliation> list = new ArrayList<Affiliation>();
    for (AffiliationAttribute thisAttr : getCastedList(AffiliationAttribute.class, AFFILIATIONS)) {
      if (thisAttr != null) {
        list.add(thisAttr.getAffiliation());
      }
    }
    return list;
  }
  
  /**
   * Same unwrapping as getAffiliations, over the STICKY_AFFILIATIONS child.
   */
  public List<Affiliation> getStickyAffiliations() {
    List<Affiliation> list = new ArrayList<Affiliation>();
    for (AffiliationAttribute thisAttr : getCastedList(AffiliationAttribute.class, STICKY_AFFILIATIONS)) {
      if (thisAttr != null) {
        list.add(thisAttr.getAffiliation());
      }
    }
    return list;
  }
  
  
  public List<String> getEduPersonAffiliations() {
    //instead of just a boolean calculation, ensure we have unique values (remove redundancy)
    Set<String> epas = new TreeSet<String>();
    
    // Faculty status comes from jobs not hidden in the provisioning master (isFaculty), not from
    // any affiliation.
    if (isFaculty()) {
      epas.add("faculty");
    }

    for (Affiliation affil : getAffiliations()) {
      for (String eduPersonAffil : affil.getEduPersonAffiliations()) {
        epas.add(eduPersonAffil);
      }
    }

    // An academic affiliation without a visible faculty job is reported as staff; e.g. affiliation
    // values ["member"] with an academic primary affiliation and no faculty job give ["member",
    // "staff"], sorted and deduplicated by the TreeSet.
    if (isAcademic() && !isFaculty()) {
      epas.add("staff");
    }

    return new ArrayList<String>(epas);
  }
  
  public List<Job> getJobs() {
    return getCastedList(Job.class, PersonInfo.JOBS);
  }

  public List<Name> getNames() {
    return getCastedList(Name.class, PersonInfo.NAMES);
  }

  public List<PhoneNumber> getPhones() {
    return getCastedList(PhoneNumber.class, PersonInfo.PHONES);
  }
  
  public List<EmailAddress> getEmails() {
    return getCastedList(EmailAddress.class, PersonInfo.EMAILS);
  }


  public List<Address> getAddresses() {
    List<Address> addrs = getCastedList(Address.class, PersonInfo.ADDRESSES);
    return addrs;
  }
  
  /**
   * The cast to T is unchecked because of erasure, so an element of another type passes here and
   * fails with ClassCastException only where the caller uses it as T. A missing child yields an
   * empty list; null elements are copied through.
   */
  private <T extends Attribute> List<T> getCastedList(Class<T> clazz, String childKey) {
    List<T> list = new ArrayList<T>();
    if (getChild(childKey) != null) {
      for (Attribute thisAttr : getChild(childKey)) {
        T thisClazz = (T) thisAttr;
        list.add(thisClazz);
      }
    }
    
    return list;
  }
  
  public List<String> getMailDeliveryOptions() {
    return getStringList(MAIL_DELIVERY_OPTIONS);
  }
  public List<String> getCornellEntitlements() {
    return getStringList(CORNELL_ENTITLEMENTS);
  }
  public List<String> getCornellEntitlementsOptin() {
    return getStringList(CORNELL_ENTITLEMENTS_OPTIN);
  }
  
  /**
   * Skips null entries and entries whose value is empty; each remaining entry's get() must be
   * non-null, because isEmpty is called on it.
   */
  private List<String> getStringList(String key) {
    List<String> list = new ArrayList<String>();
    if (getChild(key) != null) {
      for (Attribute thisAttr : getChild(key)) {
        if (thisAttr != null && !thisAttr.get().isEmpty()) {
          list.add(thisAttr.get());
        }
      }
    }
    
    return list;
  }

  /**
   * Ordering comes from Job's own compareTo via Collections.sort; the student-job filter runs
   * before sorting.
   */
  public List<Job> getNonStudentJobsInRankedOrder() {
    List<Job> list = new ArrayList<Job>();
    for (Job thisJob : getJobs()) {
      if ( !thisJob.isStudentJob()) {
        list.add(thisJob);
      }
    }
    Collections.sort(list);
    return list;
  }
  
  /**
   * Same ranking as above, but filtering on isHiddenInProvMaster instead of student jobs.
   */
  public List<Job> getNonPmHiddenJobsInRankedOrder() {
    List<Job> list = new ArrayList<Job>();
    for (Job thisJob : getJobs()) {
      if ( !thisJob.isHiddenInProvMaster()) {
        list.add(thisJob);
      }
    }
    Collections.sort(list);
    return list;
  }
  
  public int getNumberOfPmHiddenJobs() {
    // Derived by subtraction: with 5 jobs of which 3 are not hidden, the count is 2.
    return getJobs().size() - getNonPmHiddenJobsInRankedOrder().size();
  }
  
  public boolean hasPmHiddenJobs() {
    if (getNumberOfPmHiddenJobs() > 0) {
      return true;
    }
    return false;
  }
  
  public boolean isFaculty() {
    // Jobs hidden in the provisioning master never make someone faculty here; the ranking of the
    // list does not affect the result.
    for (Job j : getNonPmHiddenJobsInRankedOrder()) {
      if (j.isFacultyJob()) {
        return true;
      }
    }
    return false;
  }
  
  
  public boolean hasFutureEffectiveHire() {
    Date lookupDate = getDate(WD_LOOKUP_EFFECTIVE_DATE);
    Date hireDate = getDate(WD_HIRE_DATE);
    
    // Both dates are needed; a hire date without a lookup date is logged and treated as no future
    // hire, and a missing hire date also gives false.
    if (lookupDate == null && hireDate != null) {
      l.warn(this + "null workday lookup date, but non-null workday hire date."
          + " Makes no sense. Indicates a bug.");
      return false;
    }
    
    if (lookupDate != null && hireDate != null) {
      // 1000L * 60 * 60 * 24 * 180 is 15,552,000,000 ms (180 days); the long literal keeps the
      // product from overflowing int. The window only triggers a warning and does not change the
      // result.
      Date sixMonthsFromNow = new Date(new Date().getTime() + (1000L * 60 * 60 * 24 * 180));
      if (hireDate.after(sixMonthsFromNow)) {
        l.warn(this + "has a future hire date, but it's more than 6 months in the future ["
          + hireDate + "]. We'll proceed, but that's unusual.");
      }
      // Strictly after: a hire date equal to the lookup date gives false, one a day later gives
      // true.
      return hireDate.after(lookupDate);
    }
    
    return false;
  }
  
  //Getters and setters
  
  public void addAffiliation(Affiliation affil) {
    // Wraps the affiliation and goes through the AffiliationAttribute overload, so it is recorded
    // in both lists too.
    addAffiliation(new AffiliationAttribute(affil));
  }
  public void addAffiliation(AffiliationAttribute thisAttr) {
    // No duplicate check: adding the same affiliation twice leaves two entries in both
    // AFFILIATIONS and STICKY_AFFILIATIONS.
    lazyInitAndGetChild(AFFILIATIONS).add(thisAttr);
    addStickyAffiliation(thisAttr); //also record it as sticky
  }
  public void addAffiliation(String directoryType) {
    AffiliationAttribute aa = new AffiliationAttribute(directoryType);
    // Adds nothing when the AffiliationAttribute built from directoryType carries no affiliation.
    if (aa != null && aa.getAffiliation() != null) {
      addAffiliation(aa);
    }
  }
  
  public void addStickyAffiliation(Affiliation affil) {
    addStickyAffiliation(new AffiliationAttribute(affil));
  }
  /**
   * Appends only to the sticky list; the current affiliations are untouched.
   */
  public void addStickyAffiliation(AffiliationAttribute thisAttr) {
    lazyInitAndGetChild(STICKY_AFFILIATIONS).add(thisAttr);
  }
  public void addStickyAffiliation(String directoryType) {
    AffiliationAttribute aa = new AffiliationAttribute(directoryType);
    if (aa != null && aa.getAffiliation() != null) {
      addStickyAffiliation(aa);
    }
  }
  
  /**
   * Snapshots both lists, clears them, then re-adds every current affiliation not isSameAs the
   * removed one; re-adding also records each survivor as sticky.
   */
  public void removeAffiliation(Affiliation affil) {
    List<Affiliation> oldCurrentAffils = getAffiliations();
    List<Affiliation> oldStickyAffils = getStickyAffiliations();
    
    clearAffiliations();
    
    for (Affiliation curr : oldCurrentAffils) {
      if (!curr.isSameAs(affil)) {
        addAffiliation(curr);
      }
    }

    // A sticky entry is restored only if it is not the removed affiliation and not already present
    // from the first pass. Example: current [A, B], sticky [A, B, C], removing B gives current [A]
    // and sticky [A, C]. The snapshot is taken once, so a sticky entry repeated in the old list
    // that is not current is restored each time it appears.
    List<Affiliation> stickiesRightNow = getStickyAffiliations();
    for (Affiliation sticky : oldStickyAffils) {
      if (!sticky.isSameAs(affil)) {
        boolean alreadyHaveIt = false;
        
        for (Affiliation alreadyHave : stickiesRightNow) {
          if (alreadyHave.isSameAs(sticky)) {
            alreadyHaveIt = true;
          }
        }
        
        if (!alreadyHaveIt) {
          addStickyAffiliation(sticky);
        }
      }
    }
    
    
    l.debug("end of removeAffiliation(): " + getAffiliations() + " " + getStickyAffiliations());
  }
  
  public void clearAffiliations() {
    // Replaces both children with new Attribute objects and discards the old lists;
    // removeAffiliation relies on this before refilling them.
    put(AFFILIATIONS, new Attribute());
    put(STICKY_AFFILIATIONS, new Attribute());
  }
  
  public Affiliation getDirectoryType() {
    Attribute dirTypeAttr = getChild(PersonInfo.DIRECTORY_TYPE);
    // Whatever is stored under DIRECTORY_TYPE must be an AffiliationAttribute, or the cast throws
    // ClassCastException.
    return (dirTypeAttr == null ? null: ((AffiliationAttribute)dirTypeAttr).getAffiliation());
  }
  
  public void setDirectoryType(Affiliation newType) {
    // A null type removes the key rather than storing null, so getDirectoryType then returns null.
    if (newType != null) {
      put(DIRECTORY_TYPE, new AffiliationAttribute(newType));
    } else {
      children.remove(DIRECTORY_TYPE);
    }
  }
  
  // univ. demographics
  public Date getDob() {
    return getDate(BIRTH_DATE);
  }
  
  public void setDob(Date dob) {
    putDate(BIRTH_DATE, dob);
  }
  

  public String getNetid() {
    return Common.noNulls(get(NETID));
  }
  
  public String getEmplid() {
    return Common.noNulls(get(EMPLID));
  }
  
  /**
   * Unlike getNetid and getEmplid, the raw stored value is returned without passing through
   * Common.noNulls.
   */
  public String getApplid() {
    return get(APPLID);
  }
  
  public String getDept() {
    l.warn("PersonInfo.getDept(): not implemented yet!");
    return "";
  }

  /**
   * These adders append to child lists created on demand by lazyInitAndGetChild and do no
   * duplicate check.
   */
  public void addName(Name name) {
    lazyInitAndGetChild(NAMES).add(name);
  }
  public void addAddress(Address addr) {
    lazyInitAndGetChild(ADDRESSES).add(addr);
  }
  public void addEmail(EmailAddress email) {
    lazyInitAndGetChild(EMAILS).add(email);
  }
  public void addPhone(PhoneNumber phone) {
    lazyInitAndGetChild(PHONES).add(phone);
  }
  public void addJob(Job job) {
    lazyInitAndGetChild(JOBS).add(job);
  }
  
  public void addMailDeliveryOption(String mdo) {
    lazyInitAndGetChild(MAIL_DELIVERY_OPTIONS).add(mdo);
  }
  
  public void addCornellEntitlement(String ce) {
    lazyInitAndGetChild(CORNELL_ENTITLEMENTS).add(ce);
  }
  
  public void addCornellEntitlementOptin(String ce) {
    lazyInitAndGetChild(CORNELL_ENTITLEMENTS_OPTIN).add(ce);
  }
  
  
  
  public Name getPreferredName()
    throws NotFoundException {
    // Picks the first preferred name in list order; without one it defers to getName, so it throws
    // only when the person has no names at all.
    for (Name thisName : getNames()) {
      if (thisName.isPreferredName()) {
        return thisName;
      }
    }
    return this.getName();  
  }
  
  public Name getLegalName()
      throws NotFoundException {
    for (Name thisName : getNames()) {
      if (thisName.isLegalName()) {
        return thisName;
      }
    }
    // The emplid from get(EMPLID) is placed in the message as is, so a missing one reads as
    // "null".
    throw new NotFoundException("No legal name found for emplid [" + get(EMPLID) + "]");
  }
  
  public Name getName() // the legal name, or else the first one
    throws NotFoundException {
    // getNames builds a new list each call; with names [X, Y] and none marked legal, the result is
    // X.
    try {
      return getLegalName();
    } catch (NotFoundException nfe) {
      if(getNames().size() > 0) {
        return getNames().get(0);
      } else {
        throw new NotFoundException("No name found for emplid [" + get(EMPLID) + "]");
      }
    }
  }
 
  
  public EmailAddress getCuasEmail()
    throws NotFoundException {
    // First CUAS email in stored order; a later match is never considered.
    for (EmailAddress thisEmail : getEmails()) {
      if (thisEmail.isCuas()) {
        return thisEmail;
      }
    }
    throw new NotFoundException("No CUAS Email found for emplid [" + get(EMPLID) + "]");
  }
  
  
  public EmailAddress getAdmissionsNetidAcEmail()
      throws NotFoundException {
    EmailAddress homeEmailFallback = null;
    
    // An admissions activation email returns at once; otherwise the home fallback is the last home
    // email seen, so [home1, home2] gives home2, while [home1, adm] gives adm.
    for (EmailAddress thisEmail : getEmails()) {
      if (thisEmail.isAdmissionsNetidAc()) {
        return thisEmail;
      } 
      if (thisEmail.isHome()){
        homeEmailFallback = thisEmail;
      }
    }
    
    if (homeEmailFallback != null) {
      return homeEmailFallback;
    }

    throw new NotFoundException("No Admissions Netid Activation Email found for emplid [" + get(EMPLID) + "]");
  }
  
  public EmailAddress getSponsoredNetidAcEmail()
      throws NotFoundException {
    
    for (EmailAddress thisEmail : getEmails()) {
      if (thisEmail.isSponsoredNetidAc()) {
        return thisEmail;
      } 
    }
    
    throw new NotFoundException("No Sponsored Netid Activation Email found for " + this);
  }
  
  
  public Address getAdmissionsNetidAcPostal()
      throws NotFoundException {

    Address homeAddress = null;
    Address admAddress = null;

    // Scans the whole list: admAddress keeps the last admissions match, and homeAddress the last
    // home address that is not also an admissions one, because of the else-if.
    for (Address thisAddress : getAddresses()) {
      if (thisAddress.isAdmissionsNetidAc()) {
        admAddress = thisAddress;
      } else if(thisAddress.isHome()) {
        homeAddress = thisAddress;
      }
    }

    // Continuing-ed students get only the home address; if they have none, this throws even when
    // an admissions address exists.
    if (isContinuingEd()) {
      // continuing-ed students always get the home address
      if (homeAddress != null) {
        return homeAddress;
      }

    } else {
      // Other people get the admissions address first and the home address only as a fallback.
      if (admAddress != null) {
        return admAddress;
      } else if (homeAddress != null) {
        // fall back to the home address
        return homeAddress;
      }
 
    }

    throw new NotFoundException("No Admissions Netid Activation Postal found for emplid [" + get(EMPLID) + "]");
  }
  
  
  /**
   * Returns the first sponsored activation address; the message uses toString, i.e. netid and
   * emplid, rather than only the emplid.
   */
  public Address getSponsoredNetidAcPostal()
      throws NotFoundException {
    
    for (Address thisAddress : getAddresses()) {
      if (thisAddress.isSponsoredNetidAc()) {
        return thisAddress;
      } 
    }
    
    throw new NotFoundException("No Sponsored Netid Activation Postal found for " + this);
  }
  
  /**
   * Returns the first phone flagged for admissions text messages in stored order.
   */
  public PhoneNumber getAdmissionsNetidAcTxtPhone()
      throws NotFoundException {
    
    for (PhoneNumber thisPhone: getPhones()) {
      if (thisPhone.isAdmissionsTxt()) {
        return thisPhone;
      } 
    }
    
    throw new NotFoundException("No Admissions Netid Activation Txt Phone found for emplid [" + get(EMPLID) + "]");
  }
  
  
  public PhoneNumber getSponsoredNetidAcPhone()
      throws NotFoundException {
    
    for (PhoneNumber thisPhone: getPhones()) {
      if (thisPhone.isSponsoredNetidAc()) {
        return thisPhone;
      } 
    }
    
    // The message is joined to toString with no space after "for".
    throw new NotFoundException("No Sponsored Netid Activation Txt Phone found for" + this);
  }
  
  
  /**
   * The three HR activation lookups below each return the first matching email, address or text
   * phone and throw when none matches; there is no home fallback.
   */
  public EmailAddress getHrNetidAcEmail()
      throws NotFoundException {
    for (EmailAddress thisEmail : getEmails()) {
      if (thisEmail.isHrNetidAc()) {
        return thisEmail;
      }
    }
    throw new NotFoundException("No HR Netid Activation Email found for emplid [" + get(EMPLID) + "]");
  }
  
  
  public Address getHrNetidAcPostal()
      throws NotFoundException {
    
    for (Address thisAddress : getAddresses()) {
      if (thisAddress.isHrNetidAc()) {
        return thisAddress;
      }
    }
    
    throw new NotFoundException("No HR Netid Activation Postal found for emplid [" + get(EMPLID) + "]");
  }
  
  
  public PhoneNumber getHrNetidAcTxtPhone()
      throws NotFoundException {
    for (PhoneNumber thisPhone: getPhones()) {
      if (thisPhone.isHrTxt()) {
        return thisPhone;
      }
    }
    
    throw new NotFoundException("No HR Netid Activation Txt Phone found for emplid [" + get(EMPLID) + "]");
  }



  public boolean isActiveEmployee() {
    return getBoolean(ACTIVE_EMPLOYEE_FLAG);
  }

  public void setActiveEmployee(Boolean active) {
    putBoolean(ACTIVE_EMPLOYEE_FLAG, active);
  }

  public boolean isOnLeave() {
    return getBoolean(ON_LEAVE_EMPLOYEE_FLAG);
  }
  public void setOnLeave(Boolean onLeave) {
    putBoolean(ON_LEAVE_EMPLOYEE_FLAG, onLeave);
  }
  
  /**
   * Reads the stored RETIRED_EMPLOYEE_FLAG and is independent of isRetiree, which is derived from
   * affiliations.
   */
  public boolean isRetired() {
    return getBoolean(RETIRED_EMPLOYEE_FLAG);
  }
  public void setRetired(Boolean retired) {
    putBoolean(RETIRED_EMPLOYEE_FLAG, retired);
  }

  public boolean isTerminated() {
    return getBoolean(TERMINATED_EMPLOYEE_FLAG);
  }
  public void setTerminated(Boolean terminated) {
    putBoolean(TERMINATED_EMPLOYEE_FLAG, terminated);
  }

  public boolean isEmeritus() {
    // Derived from affiliation strings, not from the EMERITUS_FLAG value.
    return containsAffiliationType("emeritus");
  }
  
  public Job getPrimaryJob() throws NotFoundException {
    // First job flagged primary in stored order, not the first in ranked order.
    for (Job thisJob : getJobs()) {
      if (thisJob.isPrimary()) {
        return thisJob;
      }
    }
    throw new NotFoundException("No primary job found for emplid [" + get(EMPLID) + "]");
  }
  
  public boolean hasAcademicJob() {
    for (Job thisJob : getJobs()) {
      // Student jobs never count, even when academic.
      if (thisJob.isAcademicJob() && !thisJob.isStudentJob()) {
        return true;
      }
    }
    return false;
  }
  
  public boolean hasNonTemporaryNonStudentJob() {
    for (Job thisJob : getJobs()) {
      // True at the first job that is neither temporary nor a student job.
      if (!thisJob.isTemporaryJob() && !thisJob.isStudentJob()) {
        return true;
      }
    }
    return false;
  }
    
  public boolean hasJobThatCouldPossiblyNeedNewHireCommunication() {
    for (Job thisJob : getJobs()) {
      if (thisJob.isJobThatCouldPossiblyNeedNewHireCommunication()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * True only when there is at least one job and every job is unpaid; no jobs gives false, and
   * [unpaid, paid] gives false.
   */
  public boolean hasOnlyUnpaidJobs() {
    boolean hasUnpaidJobs = false;
    boolean hasPaidJobs = false;
    for (Job thisJob : getJobs()) {
      if (thisJob.isUnpaidJob()) {
        hasUnpaidJobs = true;
      } else {
        hasPaidJobs = true;
      }
    }
    if(hasUnpaidJobs && !hasPaidJobs) {
      return true;
    } else {
      return false;
    }
  }
  
  // job other than student job
  public boolean hasNonStudentJob() {
    for (Job thisJob : getJobs()) {
      if (!thisJob.isStudentJob()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Equals the size of getNonStudentJobsInRankedOrder but skips the sorting.
   */
  public int getNumberOfNonStudentJobs() {
    int count = 0;
    for (Job thisJob : getJobs()) {
      if (!thisJob.isStudentJob()) {
        count++;
      }
    }
    return count;
  }
  
  public void setStudentAdmitState(boolean admitted) {
    putBoolean(ADMITTED_STUDENT_FLAG, admitted);
  }

  public boolean getStudentAdmitState() {
    return getBoolean(ADMITTED_STUDENT_FLAG);
  }
  
  /* 
   * The academic career, or the academic program for undergraduates.
   */
  public String getAcadCollege() {
    // A missing program for an undergraduate becomes "" as well. Example: career "ug" with program
    // "AS" gives "AS"; career "GR" gives "GR"; no career gives "".
    String acadCollege = get(ACAD_CAREER);

    if (acadCollege != null && !acadCollege.isEmpty() && acadCollege.equalsIgnoreCase("UG")) {
      acadCollege = get(ACAD_PROG);
    }

    if (acadCollege == null) {
      acadCollege = "";
    }

    return acadCollege;
  }

  public boolean isJgsm() {
    // Literal-first comparison ignoring case, so a missing career gives false.
    if ( "GM".equalsIgnoreCase(get(ACAD_CAREER)) ) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Requires isJgsm and one of four plans, compared ignoring case; isJgsmCq and isJgsmTsinghua
   * below each test one other plan, so these three are mutually exclusive.
   */
  public boolean isJgsmResidential() {
    boolean bResidential = false;
    
    // non-c-q
      if (isJgsm()
          && (
              "BADM-MBA".equalsIgnoreCase(get(ACAD_PLAN))
                      || "AMBA-MBA".equalsIgnoreCase(get(ACAD_PLAN))
                      || "EXCINGM".equalsIgnoreCase(get(ACAD_PLAN))
                      || "NYMBA-MBA".equalsIgnoreCase(get(ACAD_PLAN))
                )) {
        bResidential = true;
      }
    
    return bResidential;
  }
  
  public boolean isJgsmCq() {
    boolean bCQ = false;
    
    // c-q
       if (isJgsm() && "CQEMBA-MBA".equalsIgnoreCase(get(ACAD_PLAN)))  {
        bCQ = true;
      }
    
    return bCQ;
  }

  public boolean isJgsmTsinghua() {
    boolean isTsinghua = false;

    // Tsinghua
    if (isJgsm() && "CTEMBA-MBA".equalsIgnoreCase(get(ACAD_PLAN))) {
      isTsinghua = true;
    }

    return isTsinghua;
  }

  /**
   * Two combinations count, each compared ignoring case: career "UG" with program "CE", or career
   * "GR" with program "CEGR"; missing values give false.
   */
  public boolean isContinuingEd() {
    boolean isCe = ("UG".equalsIgnoreCase(get(ACAD_CAREER)) && "CE".equalsIgnoreCase(get(ACAD_PROG)));
    boolean isCegr = ("GR".equalsIgnoreCase(get(ACAD_CAREER)) && "CEGR".equalsIgnoreCase(get(ACAD_PROG)));
    
    if (isCe || isCegr) {
      return true;
    } else {
      return false;
    } 
  }
  
  /*
   * Grad students, not counting continuing-ed grad students (ACAD_PROG CEGR).
   */
  public boolean isNonContinuingEdGradStudent() {
    // Career "GR" with program "CEGR" is excluded through isContinuingEd.
    if ("GR".equalsIgnoreCase(get(ACAD_CAREER)) && !(isContinuingEd())) {
      return true;
    } else {
      return false;
    }
  }
  
  public boolean isContinuingEdShibStudent() {
  
    // Only the undergraduate "CE" combination qualifies, and only for the four listed plans;
    // graduate continuing-ed students never do.
    if ( "UG".equalsIgnoreCase(get(ACAD_CAREER)) && "CE".equalsIgnoreCase(get(ACAD_PROG))) {
      if ( (
              "SMOL-SPCL".equalsIgnoreCase(get(ACAD_PLAN))
              || "CCCPP-NON".equalsIgnoreCase(get(ACAD_PLAN))
              || "CCUSP-NON".equalsIgnoreCase(get(ACAD_PLAN))
              || "CCUSP3-NON".equalsIgnoreCase(get(ACAD_PLAN))
              ) ) {
        return true;
      }
    }
    return false;
  }
  
  
  public Date getExceptionRenewalDate() {
    return getDate(EXCEPTION_RENEWAL_DATE);
  }
  
  public void setExceptionRenewalDate(Date exceptionRenewalDate) {
    putDate(EXCEPTION_RENEWAL_DATE, exceptionRenewalDate);
  }
  
  public boolean isApplicant() {
    return getBoolean(APPLICANT_FLAG);
  }

  public void setApplicant(boolean applicant) {
    putBoolean(APPLICANT_FLAG, applicant);
  }
  
  public boolean isDeceased() {
    // Any stored DEATH_DATE value counts; the WD_DECEASED_FLAG entry is not consulted.
    if (get(PersonInfo.DEATH_DATE) != null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Uses only the first home address; each line is followed by ", ", then city, state, postal and
   * country, so lines [L1] give "L1, C, S, P, N". With no home address the result is "".
   */
  public String getHomePostalAddrAsString() {
    String answer = "";
    for (Address addr : getAddresses()) {
      if (addr.isHome()) {
        for (String thisAddrLine : addr.getAddrLines()) {
          answer += thisAddrLine + ", ";
        }
        answer += addr.getCity() + ", ";
        answer += addr.getState() + ", ";
        answer += addr.getPostal() + ", ";
        answer += addr.getCountry();
        break;
      }
    }
    return answer;
  }
  
  /*
   * Home address and phone as "lines!city!state!postal!country!phone".
   */
  public String getNvHomeAddrAsString() {
    String answer = "";
    for (Address addr : getAddresses()) {
      if (addr.isHome()) {
        for (String thisAddrLine : addr.getAddrLines()) {
          // The separator goes only between lines, because answer starts empty and is empty until
          // the first line is added.
          if(!answer.isEmpty()) { answer += ", "; }
          answer += thisAddrLine;
        }
        answer += "!" + addr.getCity();
        answer += "!" + addr.getState();
        answer += "!" + addr.getPostal();
        answer += "!" + addr.getCountry();
        break;
      }
    }
    // Keeps the field count fixed: with no home address, the four separators here plus the one
    // below leave six empty fields. Lines [L1, L2] with phone P give "L1, L2!C!S!Z!N!P".
    if (answer.isEmpty()) {
      answer = "!!!!"; //need a ! for the other fields, even though they're empty.
    }
    answer += "!";
    // Appends only the first home phone; with none the phone field stays empty after the final
    // "!".
    for (PhoneNumber ph : getPhones()) {
      if (ph.isHome()) {
        answer += ph.getFullNumber();
        break;
      }
    }
    return answer;
  }
  
  /**
   * Like getHomePostalAddrAsString but for the first local address, without a country and with no
   * separator after the postal code.
   */
  public String getLocalAddrAsString() {
    String answer = "";
    for (Address addr : getAddresses()) {
      if (addr.isLocal()) {
        for (String thisAddrLine : addr.getAddrLines()) {
          answer += thisAddrLine + ", ";
        }
        answer += addr.getCity() + ", ";
        answer += addr.getState() + ", ";
        answer += addr.getPostal();
        break;
      }
    }
    return answer;
  }
  
  /*
   * Local address and phone as "lines!city!state!postal!phone".
   */
  public String getNvLocalAddrAsString() {
    String answer = "";
    for (Address addr : getAddresses()) {
      if (addr.isLocal()) {
        for (String thisAddrLine : addr.getAddrLines()) {
          if(!answer.isEmpty()) { answer += ", "; }
          answer += thisAddrLine;
        }
        answer += "!" + addr.getCity();
        answer += "!" + addr.getState();
        answer += "!" + addr.getPostal();
        break;
      }
    }
    // Three separators here plus one below give five empty fields with no local address, matching
    // the five in "lines!city!state!postal!phone".
    if (answer.isEmpty()) {
      answer = "!!!"; //need a ! for the other fields, even though they're empty.
    }
    answer += "!";
    for (PhoneNumber ph : getPhones()) {
      if (ph.isLocal()) {
        answer += ph.getFullNumber();
        break;
      }
    }
    return answer;
  }
  
  public boolean hasEmailRouting() {
    String mailRoutingString = Common.noNulls(get(EMAIL_ROUTING));
    // Any delivery option at all counts, as does any non-empty EMAIL_ROUTING value.
    if (getMailDeliveryOptions().size() > 0 || !mailRoutingString.isEmpty()) {
      return true;
    }
    return false;
  }
  
  public boolean hasEmailRoutingOtherThanExchange() {
    // Only the exact, case-sensitive options "mailforwarding" and "cmail" count, or a non-empty
    // EMAIL_ROUTING value; any other option does not. calculateExchangeState uses this to demote
    // "ME".
    if (getMailDeliveryOptions().contains("mailforwarding") || getMailDeliveryOptions().contains("cmail")
        || !Common.noNulls(get(EMAIL_ROUTING)).isEmpty()) {
      return true;
    }
    return false;
  }

  public Set<String> getEntitlementsShouldHaveAccordingToAffiliations() {
    // TreeSet returns entries sorted and without duplicates; unlike the permits, entitlements keep
    // their case.
    Set<String> shouldHave = new TreeSet<String>();
    for (Affiliation aff : getAffiliations()) {
      for (String ent : aff.getEntitlements()) {
        shouldHave.add(ent);
      }
    }
    return shouldHave;
  }
  
 
  @Override
  public String toString() {
    // Missing values print as "null"; the trailing space lets log messages append text directly
    // after this.
    return get(PersonInfo.NETID) + " " + get(PersonInfo.EMPLID) + " ";
  }



  @Override
  public void dump() {
    // Logs the derived primary affiliation ahead of the full attribute dump from allToString.
    l.info(" -- PersonInfo.dump() -- ");
    l.info("getPrimaryAffiliation(): " + getPrimaryAffiliation());
    l.info(allToString());
    l.info(" -- end PersonInfo.dump() -- ");
    
  }
  
  
  
}
