package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDBConnection;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade over the Workday RaaS report clients and the HR web service client. domain, username and
 * password are pushed to every client. The *Init flags record which endpoints were configured, and
 * only those clients are checked by isValid and ping.
 */
public class Workday implements WorkdayInterface {

    private String domain;
    private String tenant;
    private String username;
    private String password;
    private String apiVersion;
    
    private int shortTimeoutMs = 30000; // for lookup
    private int longTimeoutMs = 1800000; // 30 minutes, for hr reports, writes, orgs, etc
    
    
    private WdRaasWorkerDataInterface raasWorkerData;
    private boolean raasWorkerDataInit = false;
    /**
     * The new client gets the current timeouts; its domain, credentials, endpoint and Init flag
     * are not touched here.
     */
    public void setRaasWorkerData(WdRaasWorkerDataInterface foo) { this.raasWorkerData = foo; setTimeouts(); }
    public WdRaasWorkerDataInterface getRaasWorkerData() {
		return raasWorkerData;
	}

    private WdHumanResources hrUpdateEmployeePersonalInfo;
    private boolean hrUpdateEmployeePersonalInfoInit = false;
    public WdHumanResources getWdHumanResources() {
        return hrUpdateEmployeePersonalInfo;
    }

    private WdRaasWorkerDataChanges raasWorkerDataChanges;
    private boolean raasWorkerDataChangesInit = false;
    
    private WdRaasEmplidChanges raasEmplidChanges;
    private boolean raasEmplidChangesInit = false;
    
    private WdRaasSupervisoryOrg raasSupervisoryOrg;
    private boolean raasSupervisoryOrgInit = false;
    
    private WdRaasOrgRole raasOrgRole;
    private boolean raasOrgRoleInit = false;
    
    private WdRaasRescinds raasRescinds;
    private boolean raasRescindsInit = false;
    
    private WdRaasCorrections raasCorrections;
    private boolean raasCorrectionsInit = false;
    
    private WdRaasRetiredFaculty raasRetiredFaculty;
    private boolean raasRetiredFacultyInit = false;

    private WdRaasI9CompletionAndHireInitiator raasI9Completed;
    private boolean raasI9CompletedInit = false;

    private WdRaasNetidReferenceLookup raasNetidReferenceLookup;
    private boolean raasNetidReferenceLookupInit = false;
    
    // called by all constructors
    private void init() {
        raasWorkerData = new WdRaasWorkerData();
        hrUpdateEmployeePersonalInfo = new WdHumanResources();
        raasWorkerDataChanges = new WdRaasWorkerDataChanges();
        raasEmplidChanges = new WdRaasEmplidChanges();
        raasSupervisoryOrg = new WdRaasSupervisoryOrg();
        raasOrgRole = new WdRaasOrgRole();
        raasRescinds = new WdRaasRescinds();
        raasCorrections = new WdRaasCorrections();
        raasRetiredFaculty = new WdRaasRetiredFaculty();
        raasI9Completed = new WdRaasI9CompletionAndHireInitiator();
        raasNetidReferenceLookup = new WdRaasNetidReferenceLookup();
        setTimeouts();
    }
    
    protected final Log l = LogFactory.getLog(this.getClass());
    
    public Workday() {
        init();
    }
    
    /**
     * Create a Workday instance from a Config
     * @throws BadConfigException
     */
    public Workday(Config c) throws BadConfigException {
        // init comes first because setDomain, setTenant and the rest forward to the clients.
        init();
        setDomain(c.getProperty("wd.domain"));
        setTenant(c.getProperty("wd.tenant"));
        setApiVersion(c.getProperty("wd.api_version"));
        // Each endpoint is optional. If reading it throws BadConfigException, the endpoint is left
        // unset and its Init flag stays false. Domain, tenant, API version, username and password
        // are not wrapped, so their failures abort construction.
        try {
            setWorkerDataEndpoint(c.getProperty("wd.workerdata.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setHrEndpoint(c.getProperty("wd.hr.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setSupervisoryOrgEndpoint(c.getProperty("wd.supervisoryorg.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setWorkerDataChangesEndpoint(c.getProperty("wd.workerdata_changes.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setEmplidChangesEndpoint(c.getProperty("wd.emplid_changes.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setOrgRoleEndpoint(c.getProperty("wd.org_role.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setRescindsEndpoint(c.getProperty("wd.rescinds.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setCorrectionsEndpoint(c.getProperty("wd.corrections.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setRetiredFacultyListEndpoint(c.getProperty("wd.retired_faculty.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setI9CompletedEndpoint(c.getProperty("wd.i9_completed.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        try {
            setNetidReferenceLookupEndpoint(c.getProperty("wd.netid_reference_lookup.endpoint_soap"));
        } catch (BadConfigException e) {
            l.debug(e);
        }
        // the workday username is qualified with the tenant
        setUsername(c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
        setPassword(c.getProperty("wd.password"));
        // This connection is used only to lazily fill the affiliation factory and the special-case
        // job table; any failure becomes a BadConfigException.
        IdMgtDBConnection idm = new IdMgtDBConnection();
        idm.setProperties(c.getProperties());
        try {
			Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
		} catch (Exception e) {
			throw new BadConfigException("failed to initialize affiliation factory: " + e);
		}
        try {
        	SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
		} catch (Exception e) {
			throw new BadConfigException("failed to initialize special case job table: " + e);
		}
        // These run last and fall back to the current defaults, 30000 ms and 1800000 ms. Each
        // setter re-pushes all timeouts to every client.
        setPersonLookupWebserviceTimeoutMs(c.getOptionalIntegerPropertyWithDefault("wd.timeout.lookup", shortTimeoutMs));
        setBatchWebserviceTimeoutMs(c.getOptionalIntegerPropertyWithDefault("wd.timeout.batch", longTimeoutMs));
    }
    
    /**
     * Create a Workday instance from a Properties 
     *
     * @param p : properties to configure Workday with
     * @throws BadConfigException
     */
    public Workday(Properties p) throws BadConfigException {
        this(new Config(p));
    }
   
    public void addAffiliationInfoToPersonInfo(PersonInfo info) {
    	
    	// A "Death" termination reason short-circuits everything. The record is marked deceased,
    	// neither active nor retired, and gets no affiliations at all.
    	String terminationReason = info.get("Termination Reason");
		boolean isDeceased = "Death".equals(terminationReason);
		if (isDeceased) {
			info.putBoolean("Deceased(WD)", true);
			info.setActiveEmployee(false);
			info.setRetired(false);
			return; // skip the rest of this method
		} 
		
    	boolean isActive = info.getBoolean("Active Employee");
		boolean isTerminated = info.getBoolean("Terminated Employee");
		info.getBoolean("Emeritus");
		boolean hasEmeritusJob = false;
		boolean isRetired = info.getBoolean("Retired Employee");
		
		// strange, but true. retirees have "retiree" affils for our purposes even if they've been rehired to active/fulltime jobs.
		if ("Retirement".equals(terminationReason)) {
			isRetired = true;
			info.putBoolean("Retired Employee", isRetired);
		}
		
		// set in loop
		boolean isFaculty = false;
		boolean isAcademic = false;
		boolean isStaff = false;
		boolean isTemp = false;
		boolean isAffiliate = false;
		boolean isAffiliateAlumniMagazine = false;
		boolean hasRealJobAsFarAsIdmIsConcerned = false; // at least one job is not hidden in prov master
		// Jobs are only looked at for active, non-terminated records. Retirees and emeriti with no
		// active job get only what the retiree flag gives them.
		if (isActive && !isTerminated) {
			// loop through the non-pm-hidden job data
			for (Job thisJob : info.getNonPmHiddenJobsInRankedOrder()) {				
				if (thisJob.isFacultyJob()) {
					isFaculty = true;
				}
				if (thisJob.isEmeritusJob()) {
					hasEmeritusJob = true;
				}
				// Academic, staff, temporary, alumni-magazine affiliate and affiliate are mutually
				// exclusive per job: the first match in this chain wins. Faculty and emeritus are
				// checked independently, so one job can count as both faculty and academic.
				if (thisJob.isAcademicJob()) {
					isAcademic = true;
				} else if (thisJob.isStaffJob()) {
					isStaff = true;
				} else if (thisJob.isTemporaryJob()) {
					isTemp = true;
				} else if (thisJob.isAffiliateCornellAlumniMagazineJob()) {
					isAffiliateAlumniMagazine = true;
				} else if (thisJob.isAffiliateJob()) {
					isAffiliate = true;
				}
				if (!thisJob.isHiddenInProvMaster()) {
					hasRealJobAsFarAsIdmIsConcerned = true;
				}
			}
		}		
		if (isAcademic) info.addAffiliation("academic");
		if (isStaff) info.addAffiliation("staff");
		if (isTemp) info.addAffiliation("temporary");
		// An emeritus job also implies the retiree affiliation, even without the retired flag.
		if (isRetired || hasEmeritusJob) info.addAffiliation("retiree");
		if (isFaculty) info.addAffiliation("faculty");
		if (hasEmeritusJob) info.addAffiliation("emeritus");
		if (isAffiliateAlumniMagazine) info.addAffiliation("affiliate - Cornell Alumni Magazine");
		if (isAffiliate) info.addAffiliation("affiliate");
		
		// active, but without any job that idm counts: not active for our purposes
		if (isActive && !hasRealJobAsFarAsIdmIsConcerned) {
			info.put("Active Employee", false);
		}

    }
    
    /**
     * Lookup worker data, *without* trying to look for future-dated jobs
     */
    private PersonInfo lookupWorkerDataInternal(String emplid, Date effdt) throws WebServiceException, NotFoundException {
    	Stopwatch timer = new Stopwatch();
		timer.tic();
    	// Affiliations are derived locally after the RaaS call, so the timer covers only the web
    	// service round trip.
    	PersonInfo info = raasWorkerData.lookupWorkerDataWithoutAffiliationInfo(emplid, effdt);
		timer.tocToLog("Workday 148J lookup time");
		addAffiliationInfoToPersonInfo(info);
		return info;
    }
                         
    public PersonInfo lookupWorkerData(String emplid) throws WebServiceException, NotFoundException, 
        MultipleRecordsException {
    	return lookupWorkerData(emplid, new Date());
    }
            
    public PersonInfo lookupWorkerData(String emplid, Date effdt) throws WebServiceException, NotFoundException {
    	return lookupWorkerDataInternal(emplid, effdt);
    }

    /**
     * Keep looking ahead to find additional 148 data if we are missing staff-type jobs; if we find them, we'll return that data.
     *
     * This looks ahead to the 'future effective hire date', if known by the data we were given. If no hire date, we check out +90 days. If that doesn't settle it, we look another 90 days further.
     */
    public PersonInfo tryToFigureOutFutureJobInfoForPerson(PersonInfo currentInfo) throws NotFoundException, Exception {
		PersonInfo futureDatedJobInfoWithMaybeJobs = null;
		
		// look at the date used for the lookup and make sure it's very recent
		Date origLookupDate = currentInfo.getDate("Workday lookup effective date");
		// Only a warning; a stale lookup date is still used as the base for the +90 day step
		// below.
		if (!DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(origLookupDate, new Date())) {
			l.warn(currentInfo + "original lookup date (" + origLookupDate + ") is not recent, that's weird.");
		}
    	
    	String emplid = currentInfo.getEmplid();
    	// Null or empty emplid is reported as NotFoundException before any lookup.
    	if (emplid == null || emplid.isEmpty()) {
    		throw new NotFoundException(currentInfo + "null emplid?");
    	}
    	
    	// how many jobs do we have now?
    	int numJobsIncludingHidden = currentInfo.getJobs().size();
    	
    	// already a non-retiree employee; nothing to look ahead for
		if (currentInfo.isNonRetireeEmployee()) {
			// Returns the same object that was passed in, without another lookup.
			Affiliation origAffil = currentInfo.getPrimaryAffiliation();
			l.warn(currentInfo + "i was asked to look ahead until i found a non-retiree staff affiliation for this person, but there are already some. affiliation: " + origAffil + " ... i guess i'll just return that.");
	    	return currentInfo;
		}
		
		// decide the date to try looking up next
		Date tryLookingAtThisDate = null;
		
		// if the information we were passed had a wd hire date, try that date. if not, go out +90days. if that doesn't work out, try one more +90d.
		if (currentInfo.hasFutureEffectiveHire()) {
			Date wdHireDate = currentInfo.getDate("Workday Hire Date");
			l.debug(currentInfo + "found future wd hire date " + wdHireDate);
			tryLookingAtThisDate = wdHireDate;
		} else {
			// no future wd hire date. that's weird.		
			l.warn(currentInfo + " did not find a future wd hire date, that's weird.");
		}
	
		// if it turned out we don't have a wd hire date,
		// pick another date that is approximately 90 days in the future and use that
		if (tryLookingAtThisDate == null) {
			// 90L*24*60*60*1000 is 7,776,000,000 ms. The L keeps the product in long, since it is
			// far above the int maximum of 2,147,483,647.
			tryLookingAtThisDate = new Date(origLookupDate.getTime() + 90L*24*60*60*1000); // +90days;
		}
		
		// let's go.
		futureDatedJobInfoWithMaybeJobs = lookupWorkerData(emplid, tryLookingAtThisDate);
		
		// do we have a non-retiree staff-type job now?
		boolean areWeThereYet = false;
		if (futureDatedJobInfoWithMaybeJobs.isNonRetireeEmployee()) {
			Affiliation futureAffil = futureDatedJobInfoWithMaybeJobs.getPrimaryAffiliation();
			l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - found affiliation there: " + futureAffil);
			areWeThereYet = true;
		} else {
			// how many jobs do we have now?
        	int futureNumJobsIncludingHidden = futureDatedJobInfoWithMaybeJobs.getJobs().size();
        	if (futureNumJobsIncludingHidden > numJobsIncludingHidden) {
        		l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - but there is no non-retiree-stafftype affiliation there. However, we found some additional non-stafftype jobs ("+futureNumJobsIncludingHidden+">"+numJobsIncludingHidden+") so I am pretty sure that means the person is billing benefits or student or something, and we're not supposed to provision them. So we're done.");
        		areWeThereYet = true;
        	} else {
        		l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - but there is no non-retiree-stafftype affiliation there. We also didn't find any additional non-stafftype jobs (!"+futureNumJobsIncludingHidden+">"+numJobsIncludingHidden+") so we are note sure what to do.");
        	}
		}
		
		if (!areWeThereYet) {
			// still no. look out another ~90d. and try again to see if we get future-dated staff jobs.
			tryLookingAtThisDate = new Date(tryLookingAtThisDate.getTime() + 90L*24*60*60*1000); // +90days;
			futureDatedJobInfoWithMaybeJobs = lookupWorkerData(emplid, tryLookingAtThisDate);
			if (futureDatedJobInfoWithMaybeJobs.isNonRetireeEmployee()) {
				Affiliation moreFutureAffil = futureDatedJobInfoWithMaybeJobs.getPrimaryAffiliation();
				l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - found affiliation there: " + moreFutureAffil);
				areWeThereYet = true;
			} else {
				// how many jobs do we have now?
	        	int futureNumJobsIncludingHidden = futureDatedJobInfoWithMaybeJobs.getJobs().size();
	        	if (futureNumJobsIncludingHidden > numJobsIncludingHidden) {
	        		l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - but there is no non-retiree stafftype affiliation there. However, we found some additional non-stafftype jobs ("+futureNumJobsIncludingHidden+">"+numJobsIncludingHidden+") so I am pretty sure that means the person is billing benefits or student or something, and we're not supposed to provision them. So we're done.");
	        		areWeThereYet = true;
	        	} else {
	        		l.info(currentInfo + "look at future date " + tryLookingAtThisDate + " - but there is no non-retiree stafftype affiliation there. We still didn't find any additional non-stafftype jobs (!"+futureNumJobsIncludingHidden+">"+numJobsIncludingHidden+") so we still note sure what to do. Giving up.");
	        	}
			}
		}

		// This returns the latest future-dated lookup even when neither lookahead settled the
		// question. It returns currentInfo only through the early return above.
		return futureDatedJobInfoWithMaybeJobs;
	
    }
    
    public EmailAddress lookupCuasEmailObjByEmplid(String emplid) throws WebServiceException, NotFoundException {
    	// we want *all* the email info, regardless of whether it's visible. 
    	// so query RaaS instead of Human Resources
        PersonInfo info = raasWorkerData.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date());
        EmailAddress answer;
        try {
            answer = info.getCuasEmail();
        } catch (NotFoundException e) {
            answer = null;
        }
        return answer;
    }

    public String lookupVisibleCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException {
	    	String answer = null;
	    	EmailAddress obj = lookupCuasEmailObjByEmplid(emplid);
	    	// Null when there is no CUAS email or it is not visible.
	    	if (obj != null && obj.isVisible()) {
	    	    answer = obj.get("Email");
	    	}
	    	return answer;
    }

    public ArrayList<WorkerDataChangeInfo> lookupWorkerDataChanges(Date fromDate, Date toDate) throws WebServiceException {
        return raasWorkerDataChanges.lookupWorkerDataChanges(fromDate, toDate);
    }
    
    public ArrayList<WorkerDataChangeInfo> lookupEmplidChanges(Date fromDate, Date toDate) throws WebServiceException {
        return raasEmplidChanges.lookupEmplidChanges(fromDate, toDate);
    }

    public List<WorkdayEventCorrectionInfo> lookupCorrections(Date fromDate, Date toDate) throws WebServiceException {
        return raasCorrections.lookupCorrections(fromDate, toDate);
    }

    public List<WorkdayEventRescindInfo> lookupRescinds(Date rescindedOnDate) throws WebServiceException {
        return raasRescinds.lookupRescinds(rescindedOnDate);
    }

    public List<WdRetiredFacultyInfo> lookupRetiredFaculty() throws WebServiceException {
        return raasRetiredFaculty.lookupRetiredFaculty();
    }

    public ArrayList<WdOrgInfo> lookupSupervisoryOrg() throws WebServiceException {
        ArrayList<WdOrgInfo> list = new ArrayList<WdOrgInfo>();
        // Results are concatenated in ROOT_ORGS order with no de-duplication.
        for(String thisRootOrg : ROOT_ORGS) {
            list.addAll(raasSupervisoryOrg.lookupOrgData(thisRootOrg));
        }
        return list;
    }

    /**
     * hrUpdateEmployeeData
     */
    public void writeCuasEmailByEmplid(String cuasEmail, String emplid) throws WebServiceBadArgumentException, WebServiceException, 
        EmailFormatException, NotFoundException, WorkdayRecordLockedException {
        hrUpdateEmployeePersonalInfo.writeCuasEmailByEmplid(cuasEmail, emplid);
    }
    
    /**
     * hrUpdateEmployeeData
     */
    public void writeNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, 
    WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException {
        // first write netid custom id
        writeNetidCustomIdByEmplid(netid, emplid);
        // then account name
        writeAccountNameByEmplid(netid, emplid);
    }

    /**
     * Note: this method will *not* disable non-shibby login. 
     */
    public void writeNetidByEmplidWithoutDisablingNonShibLogin(String netid, String emplid) throws WebServiceBadArgumentException,
			WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException {
        // first write netid custom id
        writeNetidCustomIdByEmplid(netid, emplid);
        // then account name but don't disable non-shibby login
        hrUpdateEmployeePersonalInfo.writeAccountNameByEmplid(netid, emplid, false);
	}
	
    /**
     * Hides the netid in plain sight by disabling it instead of deleting it.
     */
    public void deleteNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, 
    WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException {
        // hide it in plain sight by prepending "DISABLE" to it before writing it to workday
        String disabledNetid = "DISABLE" + netid;
        writeNetidByEmplid(disabledNetid, emplid);
    }
    
    /**
     * Disable a netid account in workday without breaking anything. It doesn't matter if the netid we want to obliterate is actually there. 
     * It's only disabled if it's currently the netid custom id or the account name.
     */
    public void disableNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayRecordLockedException {
    	// Nothing is written unless the given netid matches, ignoring case, either the current
    	// custom id or the current account name. A missing Workday account is tolerated on both
    	// the lookup and the write.
    	String disabledNetid = "DISABLE" + netid;
    	String currentAccountName = "";
    	boolean workdayAccountExists = false;
    	try {
    		currentAccountName = lookupAccountNameByEmplid(emplid);
    		workdayAccountExists = true;
    	} catch (WorkdayAccountMissingException e) {
    		// there's no account name- this record has no workday account.
    	}
    	// it's hard to tell if we are allowed to write netid custom id
    	// so i am going to re-retrieve it here, then i'll be able to log out 
    	// what i think it is now if i'm asked to obliterate a netid without finding that netid
    	String currentCustomId = raasWorkerData.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date()).getNetid();
    	if (netid.equalsIgnoreCase(currentCustomId) || (workdayAccountExists && netid.equalsIgnoreCase(currentAccountName))) {
    		l.info(emplid + " - disabling account netid: " + netid);
    		try {
				writeNetidByEmplid(disabledNetid, emplid);
			} catch (WorkdayAccountMissingException e) {
				// the caller is trying to disable an account name. if workday has no acct name here, just ignore the call. 
			}
    	} else {
    		l.warn(emplid + " - disableNetidByEmplid() was invoked with netid [" + netid + "], but i do not see that netid in workday so i'm not going to do anything. current workday values: account name: [" + currentAccountName + "]; netid custom id type: [" + currentCustomId + "]");
    	}
    	
    }

    /**
     * Writes the netid custom id, deleting any other netid custom ids on the record.
     */
    public void writeNetidCustomIdByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, 
    WebServiceException, NotFoundException, WorkdayRecordLockedException {
        // any existing netid custom ids on this record other than the one we want to write get deleted
        boolean netidWeWantToWriteIsAlreadyThere = false;
        List<String> existingNetids = hrUpdateEmployeePersonalInfo.lookupExistingNetidsByEmplid(emplid);
        for (String checkIt : existingNetids) {
        	// already there; don't write it again.
        	if (checkIt.equals(netid)) {
        		netidWeWantToWriteIsAlreadyThere = true;
        		l.warn(netid + " " + emplid + " - netid customid type we were about to write is already there, not writing it.");
        	} else {
        		String netidToDelete = checkIt;
        		l.info(netid + " " + emplid + " - found a netid customid that should no longer be attached to this record. deleting it: " + netidToDelete);
        		// but first, to delete it, we need an ID!!! SO GET THE ID
        		String refidToDelete = raasNetidReferenceLookup.lookupCustomIdentifierReferenceIdByEmplidAndNetid(emplid, netidToDelete);
        		// then use this ID to nuke the entry.
        		hrUpdateEmployeePersonalInfo.deleteNetidByEmplidAndRefid(emplid, refidToDelete);
        		l.info(netid + " " + emplid + " - deleted netid customid that should no longer be attached to this record: " + netidToDelete + " " + refidToDelete);
        	}
        }
        if (!netidWeWantToWriteIsAlreadyThere) {
        	hrUpdateEmployeePersonalInfo.writeNetidCustomIdByEmplid(netid, emplid);
        	l.info(netid + " " + emplid + " - netid customid written to workday");
        }
    }

    /**
     * hrUpdateEmployeeData
     */
    public void writeAccountNameByEmplid(String accountName, String emplid) throws WebServiceBadArgumentException, 
    WebServiceException, NotFoundException, WorkdayAccountMissingException {
        // NOTE: if we want to disable shibby, just prepend "DISABLE" to accountName in workday.
        hrUpdateEmployeePersonalInfo.writeAccountNameByEmplid(accountName, emplid, true);
        l.info(accountName + " " + emplid + " - netid account name written to workday");
    }

    /**
     * Only a visible CUAS email is inactivated; a missing or invisible one leaves the record
     * untouched.
     */
    public void inactivateCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException, WorkdayRecordLockedException {
        String currentCuas = lookupVisibleCuasEmailByEmplid(emplid);
        if (currentCuas != null) {
            // nondestructively 'delete the email address' by attempting to set an 'invalid until' date using the existing one...
            // ...except if we can't...
            try {
                hrUpdateEmployeePersonalInfo.inactivateCuasEmailByEmplid(currentCuas, emplid);
            } catch (EmailFormatException e) {
                throw new WebServiceException("We just got the email address [" + currentCuas + "] out of workday, then " +
                    " when we tried to write it back in, it failed with a validation error. That's weird.");
            }
        }
    }

    public String lookupAccountNameByEmplid(String emplid) throws NotFoundException, WorkdayAccountMissingException, WebServiceException {
        String existingAccountName = hrUpdateEmployeePersonalInfo.lookupAccountNameByEmplid(emplid);
        // A record found in HR with a null account name is reported as
        // WorkdayAccountMissingException, which callers treat differently from NotFoundException.
        if (existingAccountName == null) {
            String uhOh = emplid + " emplid found in workday, but existing account name is null.";
            throw new WorkdayAccountMissingException(uhOh);
        }
        return existingAccountName;
    }

    public List<WdOrgRoleInfo> lookupOrgRoleMembersByRole(String orgRoleId) throws NotFoundException, WebServiceException {
    	List<WdOrgRoleInfo> finalAnswer = new ArrayList<WdOrgRoleInfo>();
    	// raas report getter returns the role members but no org-info.
    	List<WdOrgRoleInfo> allPeopleButNoOrgInfo = raasOrgRole.lookupOrgRoleMembers(orgRoleId);
    	// hr report getter returns each member's roles *with* org-info...
    	for (WdOrgRoleInfo roleWithoutOrgInfo : allPeopleButNoOrgInfo) {
    		// grab emplid of that member, then call the hr report (hideously inefficient, i know)
    		String emplid = roleWithoutOrgInfo.getEmplid();
    		List<WdOrgRoleInfo> thisPersonListAllRolesWithOrgInfo = hrUpdateEmployeePersonalInfo.lookupAssignedOrgRolesByEmplid(emplid);
    		// loop thru member+org info roles for this user to come up with list of members including org info
    		for (WdOrgRoleInfo thisPersonRoleAssignmentInfo : thisPersonListAllRolesWithOrgInfo) {
    			if (thisPersonRoleAssignmentInfo.getOrgRoleId().equals(orgRoleId)) {
    				// careful of weird case where someone has two copies of the same role under different supervisory orgs
    				finalAnswer.add(thisPersonRoleAssignmentInfo);
    			}
    		}
    	}
        return finalAnswer;
    }

    public Set<String> lookupAllEmplidsInWorkday() throws WebServiceException {
        return hrUpdateEmployeePersonalInfo.lookupEmplidsOfAllWorkdayUsers();
    }
    
    /**
     * hrUpdateEmployeeData
     */
	public void scramblePasswordByEmplid(String emplid) throws WebServiceException, NotFoundException, WorkdayAccountMissingException {
		// we scramble pws by looking up existing netid accnt name, then (over)writing it.
		String existingAccountName = lookupAccountNameByEmplid(emplid);
		writeAccountNameByEmplid(existingAccountName, emplid);
	}

	public boolean isValid() {
        // With no endpoint configured this returns true. &= does not short-circuit, so every
        // configured client is validated.
        boolean allParamsAreSet = true;
        if (this.raasWorkerDataInit) {
        	allParamsAreSet &= raasWorkerData.isValid();
        }
        if (this.hrUpdateEmployeePersonalInfoInit) {
        	allParamsAreSet &= hrUpdateEmployeePersonalInfo.isValid();
        }
        if (this.raasEmplidChangesInit) {
        	allParamsAreSet &= raasEmplidChanges.isValid();
        }
        if (this.raasWorkerDataChangesInit) {
        	allParamsAreSet &= raasWorkerDataChanges.isValid();
        }
        if (this.raasSupervisoryOrgInit) {
        	allParamsAreSet &= raasSupervisoryOrg.isValid();
        }
        if (this.raasOrgRoleInit) {
        	allParamsAreSet &= raasOrgRole.isValid();
        }
        if (this.raasRescindsInit) {
        	allParamsAreSet &= raasRescinds.isValid();
        }
        if (this.raasCorrectionsInit) {
        	allParamsAreSet &= raasCorrections.isValid();
        }
        if (this.raasRetiredFacultyInit) {
        	allParamsAreSet &= raasRetiredFaculty.isValid();
        }
        if (this.raasI9CompletedInit) {
        	allParamsAreSet &= raasI9Completed.isValid();
        }
        if (this.raasNetidReferenceLookupInit) {
        	allParamsAreSet &= raasNetidReferenceLookup.isValid();
        }
        return allParamsAreSet;
	}

    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
        this.raasWorkerData.setDomain(domain);
        this.raasWorkerDataChanges.setDomain(domain);
        this.raasEmplidChanges.setDomain(domain);
        this.hrUpdateEmployeePersonalInfo.setDomain(domain);
        this.raasSupervisoryOrg.setDomain(domain);
        this.raasOrgRole.setDomain(domain);
        this.raasRescinds.setDomain(domain);
        this.raasCorrections.setDomain(domain);
        this.raasRetiredFaculty.setDomain(domain);
        this.raasI9Completed.setDomain(domain);
        this.raasNetidReferenceLookup.setDomain(domain);
    }
    public String getTenant() {
        return tenant;
    }
    /**
     * Only stored; no client receives the tenant.
     */
    public void setTenant(String tenant) {
    	this.tenant = tenant;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
        this.raasWorkerData.setUsername(username);
        this.raasWorkerDataChanges.setUsername(username);
        this.raasEmplidChanges.setUsername(username);
        this.hrUpdateEmployeePersonalInfo.setUsername(username);
        this.raasSupervisoryOrg.setUsername(username);
        this.raasOrgRole.setUsername(username);
        this.raasRescinds.setUsername(username);
        this.raasCorrections.setUsername(username);
        this.raasRetiredFaculty.setUsername(username);
        this.raasI9Completed.setUsername(username);
        this.raasNetidReferenceLookup.setUsername(username);
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
        this.raasWorkerData.setPassword(password);
        this.raasWorkerDataChanges.setPassword(password);
        this.raasEmplidChanges.setPassword(password);
        this.hrUpdateEmployeePersonalInfo.setPassword(password);
        this.raasSupervisoryOrg.setPassword(password);
        this.raasOrgRole.setPassword(password);
        this.raasRescinds.setPassword(password);
        this.raasCorrections.setPassword(password);
        this.raasRetiredFaculty.setPassword(password);
        this.raasI9Completed.setPassword(password);
        this.raasNetidReferenceLookup.setPassword(password);
    }
    
    public void setPersonLookupWebserviceTimeoutMs(int ms) {
    	this.shortTimeoutMs = ms;
    	setTimeouts();
    }

    public void setBatchWebserviceTimeoutMs(int ms) {
    	this.longTimeoutMs = ms;
    	setTimeouts();
    }
    
    /**
     * Short timeout for single-person lookups (worker data, I9, netid reference). Long timeout for
     * the change reports, org reports and all HR reads and writes.
     */
    private void setTimeouts() {
    	this.raasWorkerData.setTimeoutInMillis(shortTimeoutMs);
    	this.raasI9Completed.setTimeoutInMillis(shortTimeoutMs);
        this.raasNetidReferenceLookup.setTimeoutInMillis(shortTimeoutMs);
        this.raasWorkerDataChanges.setTimeoutInMillis(longTimeoutMs);
        this.raasEmplidChanges.setTimeoutInMillis(longTimeoutMs);
        this.hrUpdateEmployeePersonalInfo.setTimeoutInMillis(longTimeoutMs);
        this.raasSupervisoryOrg.setTimeoutInMillis(longTimeoutMs);
        this.raasOrgRole.setTimeoutInMillis(longTimeoutMs);
        this.raasRescinds.setTimeoutInMillis(longTimeoutMs);
        this.raasCorrections.setTimeoutInMillis(longTimeoutMs);
        this.raasRetiredFaculty.setTimeoutInMillis(longTimeoutMs);
    }

    	
    public int ping() throws NotFoundException, WebServiceException {
    	
        // Only the worker data, HR and emplid changes clients are pinged, and only if configured.
        // The int cast holds elapsed times up to 2,147,483,647 ms, about 24.8 days.
        long start = System.currentTimeMillis();

        if (raasWorkerDataInit) {
        	raasWorkerData.ping();
        }
        if (hrUpdateEmployeePersonalInfoInit) {
        	hrUpdateEmployeePersonalInfo.ping();
        }
        if (raasEmplidChangesInit) {
        	raasEmplidChanges.ping();
        }
        long done = System.currentTimeMillis();
        long lElapsed = done - start;
        int iElapsed = (int) lElapsed;
    	return iElapsed;
    }

    @Override
	public String apiVersion() {
		return apiVersion;
	}
    @Override
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
		// Only the HR client takes an API version.
		this.hrUpdateEmployeePersonalInfo.setApiVersion(apiVersion);
    }
    @Override
    public String getWorkerDataEndpoint() {
        return raasWorkerData.getEndpoint();
    }
    @Override
    public void setWorkerDataEndpoint(String workerDataEndpoint) {
        raasWorkerData.setEndpoint(workerDataEndpoint);
        // The flag is set only after setEndpoint returns, so a throwing setter leaves the client
        // unconfigured.
        this.raasWorkerDataInit = true;
    }
    @Override
    public String getWorkerDataChangesEndpoint() {
        return raasWorkerDataChanges.getEndpoint();
    }
    @Override
    public void setWorkerDataChangesEndpoint(String workerDataEndpoint) {
        raasWorkerDataChanges.setEndpoint(workerDataEndpoint);
        this.raasWorkerDataChangesInit = true;
    }
    @Override
    public String getEmplidChangesEndpoint() {
        return raasEmplidChanges.getEndpoint();
    }
    @Override
    public void setEmplidChangesEndpoint(String emplidChangesEndpoint) {
        raasEmplidChanges.setEndpoint(emplidChangesEndpoint);
        this.raasEmplidChangesInit = true;
    }
    @Override
    public String getHrEndpoint() {
        return hrUpdateEmployeePersonalInfo.getEndpoint();
    }
    @Override
    public void setHrEndpoint(String workerDataEndpoint) {
        hrUpdateEmployeePersonalInfo.setEndpoint(workerDataEndpoint);
        this.hrUpdateEmployeePersonalInfoInit = true;
    }
    @Override
    public String getSupervisoryOrgEndpoint() {
        return raasSupervisoryOrg.getEndpoint();
    }
    @Override
    public void setSupervisoryOrgEndpoint(String endpoint) {
        raasSupervisoryOrg.setEndpoint(endpoint);
        this.raasSupervisoryOrgInit = true;
    }
    @Override
    public String getOrgRoleEndpoint() {
        return raasOrgRole.getEndpoint();
    }
    @Override
    public void setOrgRoleEndpoint(String endpoint) {
        raasOrgRole.setEndpoint(endpoint);
        this.raasOrgRoleInit = true;
    }
    @Override
    public String getRescindsEndpoint() {
        return raasRescinds.getEndpoint();
    }
    @Override
    public void setRescindsEndpoint(String endpt) {
        raasRescinds.setEndpoint(endpt);
        this.raasRescindsInit = true;
    }
    @Override
    public String getCorrectionsEndpoint() {
        return raasCorrections.getEndpoint();
    }
    @Override
    public void setCorrectionsEndpoint(String endpt) {
        raasCorrections.setEndpoint(endpt);
        this.raasCorrectionsInit = true;
    }
    @Override
    public String getRetiredFacultyListEndpoint() {
        return raasRetiredFaculty.getEndpoint();
    }
    @Override
    public void setRetiredFacultyListEndpoint(String endpt) {
        raasRetiredFaculty.setEndpoint(endpt);
        this.raasRetiredFacultyInit = true;
    }
    @Override
    public String getI9CompletedEndpoint() {
        return raasI9Completed.getEndpoint();
    }
    @Override
    public void setI9CompletedEndpoint(String endpt) {
        raasI9Completed.setEndpoint(endpt);
        this.raasI9CompletedInit = true;
    }
    @Override
    public String getNetidReferenceLookupEndpoint() {
        return raasNetidReferenceLookup.getEndpoint();
    }
    @Override
    public void setNetidReferenceLookupEndpoint(String endpt) {
        raasNetidReferenceLookup.setEndpoint(endpt);
        this.raasNetidReferenceLookupInit = true;
    }

    /**
     * The clients keep no persistent connection here, so connect and close have nothing to do.
     */
    public void persistentConnect() {
    	// nothing to do here.
    }

    public void persistentClose() {
    	// nothing to do here.
    }

	public void syncWorkdayNetidAndCuas(PersonInfo dataOfRecord, PersonInfo existingWorkdayInfo) throws WebServiceException, NotFoundException, EmailFormatException, WorkdayRecordLockedException {
		String emplidToSync = dataOfRecord.getEmplid();
		String netid = dataOfRecord.getNetid();
		
		// checkin on account name first
		boolean needToWriteWorkdayNetid = false;
		String existingWorkdayAccountName = null;
		try {
			existingWorkdayAccountName = lookupAccountNameByEmplid(emplidToSync);
			if (!netid.equals(existingWorkdayAccountName)) {
				needToWriteWorkdayNetid = true;
			}
		} catch (WorkdayAccountMissingException e) {
			// no account name; only the custom id decides.
		}
		// check in on normal custom netid
		String existingWorkdayNetidCustomId = existingWorkdayInfo.getNetid();
		if (!netid.equals(existingWorkdayNetidCustomId)) {
			needToWriteWorkdayNetid = true;
		}
		
		// A missing Workday account is only logged. The custom id half of writeNetidByEmplid has
		// already run by then.
		try {
			if (needToWriteWorkdayNetid) {
				writeNetidByEmplid(netid, emplidToSync);
				l.info(dataOfRecord + " wrote workday account name [" + netid + "] over existing [" + existingWorkdayAccountName + "]");
			}
		} catch (WorkdayAccountMissingException ame) {
			l.info(dataOfRecord + "while writing workday netid: " + ame);
		}
		
		// checkin on cuas email
		String existingVisibleCuasEmail = "";
		try {
			EmailAddress cuasEmailObj = existingWorkdayInfo.getCuasEmail();
			if (cuasEmailObj.isVisible()) {
				existingVisibleCuasEmail = cuasEmailObj.get("Email").trim();
			} 
		} catch (NotFoundException e) {
			// no cuas email.
		}
		
		// set cuas
		boolean hasVisibleCuas = !existingVisibleCuasEmail.isEmpty();
		boolean shouldHaveVisibleCuas = dataOfRecord.hasEmailRouting();
		boolean currentCuasIsNetidAtCornellEdu = false;
		String cuasShouldBe = netid + "@nornedor.edu";
		if (hasVisibleCuas && existingVisibleCuasEmail.equalsIgnoreCase(cuasShouldBe)) {
			currentCuasIsNetidAtCornellEdu = true;
		}
		// The address is written when routing is expected and the visible one is anything else,
		// including none. It is inactivated only when a visible one exists and routing is not
		// expected.
		if (shouldHaveVisibleCuas && !currentCuasIsNetidAtCornellEdu) {
			writeCuasEmailByEmplid(cuasShouldBe, emplidToSync);
			l.info(dataOfRecord + " wrote workday CUAS email [" + cuasShouldBe + "] over existing [" + existingVisibleCuasEmail + "]");
		} else if (hasVisibleCuas && !shouldHaveVisibleCuas) {
			inactivateCuasEmailByEmplid(emplidToSync);
			l.info(dataOfRecord + " inactivated CUAS email.");
		}
	}

	public I9CompletionAndHireInitiatorInfo lookupI9AndHireInitiatorInfoForEmplid(String emplid) throws NotFoundException, WebServiceException {
		I9CompletionAndHireInitiatorInfo info = raasI9Completed.lookupI9CompletedForEmplid(emplid);
		l.debug(info);
		return info;
	}
	
    /**
     * This never throws. Any failure, or a null or empty hire initiator netid, falls back to
     * centralHrOfficeEmail.
     */
    public String figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(PersonInfo pi, String centralHrOfficeEmail) {
    	// email the hire initiator if we can find one;
    	// otherwise, just send to the central HR email address.
    	String toAddrs = "";
    	String hireInitiator = null;
    	try {
        	// ideally we use hire initiator.
        	I9CompletionAndHireInitiatorInfo i9AndHireInitiatorInfo = lookupI9AndHireInitiatorInfoForEmplid(pi.getEmplid());
        	String hireInitiatorNetid = i9AndHireInitiatorInfo.getHireInitiatorNetid();
        	// double check
			if (hireInitiatorNetid != null && !hireInitiatorNetid.isEmpty()) {
				hireInitiator = hireInitiatorNetid + "@nornedor.edu";	
			}
			
			// set the toaddrs if we got a hire initiator
			if (hireInitiator != null) {
				toAddrs = hireInitiator;
			} else {
				l.warn(pi + "no hire initiator email address found; sending no-contact-info email to central HR.");
				toAddrs = centralHrOfficeEmail;
			}
		} catch (Exception ex) {
			// something went wrong. just send to central.
			l.error(pi + "error while trying to figure out the hire initiator for missing-contact-info email. Just sending to central HR. " + ex, ex);
			toAddrs = centralHrOfficeEmail;
		}
    	return toAddrs;
    }	


	public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException, NotProvisionableException, Exception {
		// we have to check and write the netid into workday, too.
        // to do this, look up account name by emplid.
        boolean updatedNetid = false;
        try {
        	// set prov. netid in Workday if necessary
        	String existingNetidInWorkday = lookupAccountNameByEmplid(pi.getEmplid());
			// The comparison is case-sensitive. Returns true only when a netid was actually
			// written; a missing account or a missing record is logged by role type and gives
			// false.
			if (!existingNetidInWorkday.equals(pi.getNetid())) {
				this.writeNetidByEmplid(pi.getNetid(), pi.getEmplid());
				l.info(pi + "wrote netid in workday; prior account name was: [" + existingNetidInWorkday + "]");
				updatedNetid = true;
			} else {
				l.info(pi + "netid already exists in workday: " + existingNetidInWorkday);
			}
        } catch (WorkdayAccountMissingException wme) {
        	// only staff-type roles are expected to have a workday account; warn for those.
        	if (roleToAdd != null && roleToAdd.isStaffType()) {
        		l.warn(pi + "stafflike [" + roleToAdd + "] account null in workday: " + wme);
        	} else {
        		l.info(pi + "record exists in workday, but is not tied to a workday account (null account name).");
        	}
        } catch (NotFoundException nfe) {
        	// only staff-type roles are expected to be in workday; warn for those.
        	if (roleToAdd != null && roleToAdd.isStaffType()) {
        		l.warn(pi + "stafflike [" + roleToAdd + "] account not found in workday: " + nfe);
        	} else {
        		l.info(pi + "not found in workday ");
        	}
        } 
        return updatedNetid;
	}


	public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded, String netidMakingThisRequest) throws Exception {
        // Nothing is ever undone in Workday; this only logs, and only for staff-type roles.
        if (roleThatWasAdded != null && roleThatWasAdded.isStaffType()) {
        	l.info(pi + "cannot back provisioning out of workday. skipping...");
        }
	}
    
}
