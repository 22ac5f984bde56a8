/*
 * Implements the HR service contract entirely in memory, with no server. Every lookup but one
 * returns null, and every write, setter and connection call does nothing. addRole and isValid
 * report false and ping reports 0. The exception is lookupSupervisoryOrg, which builds a fixed
 * chain of seven supervisory orgs, each linked to its superior. Nothing is stored between calls,
 * so a value passed to a setter is never returned by its getter.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgMemberInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Several overrides declare fewer checked exceptions than the interface, which Java permits, so
 * code holding a WorkdayMock reference need not catch WorkdayRecordLockedException from them.
 */
public class WorkdayMock implements WorkdayInterface {

	/**
	 * Returning false reports that no role was added, and backOutAddRole matches by doing nothing.
	 */
	@Override
	public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException, NotProvisionableException, Exception {
		return false; // this is just a view of Cornell's data of record.
	}

	@Override
	public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded, String netidMakingThisRequest) throws Exception {
		// not needed - this is just a view of Cornell's data of record.
	}
	
	/**
	 * Returns null rather than throwing NotFoundException, so a caller must check for null to
	 * avoid a NullPointerException.
	 */
	@Override 
	public PersonInfo lookupWorkerData(String emplid, Date effectiveDate)
			throws WebServiceException, NotFoundException {
		return null;
	}

	@Override
	public PersonInfo lookupWorkerData(String emplid)
			throws WebServiceException, NotFoundException, MultipleRecordsException {
		return null;
	}
	
	/**
	 * Both email lookups likewise return null instead of throwing NotFoundException.
	 */
	@Override
	public EmailAddress lookupCuasEmailObjByEmplid(String emplid) throws WebServiceException, NotFoundException  {
		return null;
	}

	@Override
	public String lookupVisibleCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException {
		return null;
	}

	/**
	 * Returns null, not an empty list, so iterating the result directly throws
	 * NullPointerException.
	 */
	@Override
	public ArrayList<WorkerDataChangeInfo> lookupWorkerDataChanges(Date fromDateIncludingTime,
			Date toDateIncludingTime) throws WebServiceException {
		return null;
	}
	
	@Override
	public ArrayList<WorkerDataChangeInfo>  lookupEmplidChanges(Date fromDateIncludingTime, Date toDateIncludingTime) throws WebServiceException {
		return null;
	}

	
	/**
	 * Builds seven orgs and returns them in order from level 7 up to level 1. Each org's
	 * superior_refid equals the refid of the next one, and each org's single member is the manager
	 * of the org below. For example, the level-7 org is managed by 1001879, who is the member of
	 * the level-6 org PM-00137917. The list is rebuilt on every call, so a caller may modify it.
	 */
	@Override
	public ArrayList<WdOrgInfo> lookupSupervisoryOrg() throws WebServiceException {
		ArrayList<WdOrgInfo> ret = new ArrayList<WdOrgInfo>();
		WdOrgInfo org = new WdOrgInfo();
		
		org.setRefid("PM-00138829"); 
		org.setManager_emplid("1001879");
		org.setName("CIO - CIT INFRASTRUCTURE");
		org.setDescription("CIO - CIT INFRASTRUCTURE SUBD (Alan Paul Ridgeway)");
		org.setSubtype("SUBD");
		org.setLevel_from_top(7);
		org.setSuperior_refid("PM-00137917");
		org.setOrgCode("3800-B-3807");
		// Only this org sets active to true; the other six keep whatever WdOrgInfo defaults to.
		org.setActive(true);
		WdOrgMemberInfo member = new WdOrgMemberInfo();
		member.setEmplid("1008609");
		member.setName("Brian Oakes");
		member.setRefid("PM-00138829");
		ArrayList<WdOrgMemberInfo> members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);
		ret.add(org);
		
	
		// A fresh WdOrgInfo, WdOrgMemberInfo and member list are created before each org is
		// filled, so reassigning these variables leaves the entries already added to ret
		// unchanged.
		org = new WdOrgInfo();
		
		org.setRefid("PM-00137917");
		org.setManager_emplid("1007437");
		org.setName("CIO - CIT INFRASTRUCTURE");
		org.setDescription("CIO - CIT INFRASTRUCTURE SUBD (Carla Jean Westover)");
		org.setSubtype("SUBD");
		org.setLevel_from_top(6);
		org.setSuperior_refid("PM-00128271");
		org.setOrgCode("3800-B-3807");
		member = new WdOrgMemberInfo();
		member.setEmplid("1001879");
		member.setName("Alan Ridgeway");
		member.setRefid("PM-00137917");
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);
		ret.add(org);
		
		org = new WdOrgInfo();
		org.setRefid("PM-00128271");
		org.setManager_emplid("1274399");
		org.setName("CIO - CIT INFRASTRUCTURE");
		org.setDescription("CIO - CIT INFRASTRUCTURE SUBD (Daniel R. Hollis)");
		org.setSubtype("SUBD");
		org.setLevel_from_top(5);
		org.setSuperior_refid("PM-00146039");
		org.setOrgCode("3800-B-3807");
		member = new WdOrgMemberInfo();
		member.setEmplid("1007437");
		member.setName("Carla Westover");
		member.setRefid("PM-00128271");
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);
		ret.add(org);

		// This org sets no orgCode, like the top one.
		org = new WdOrgInfo();
		org.setRefid("PM-00146039");
		org.setManager_emplid("2801695");
		org.setName("CIO - VP for Info Tech");
		org.setDescription("CIO - VP for Info Tech (Edwin Lee Marsh)");
		org.setSubtype("VP");
		org.setLevel_from_top(4);
		org.setSuperior_refid("PM-00112379");
		member = new WdOrgMemberInfo();
		member.setEmplid("1274399");
		// The member name is the empty string here, while the org below lists this emplid as its
		// manager.
		member.setName("");
		member.setRefid("PM-00146039");
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);
		ret.add(org);

		org = new WdOrgInfo();
		org.setRefid("PM-00112379");
		org.setManager_emplid("1014057");
		org.setName("FINAF - Vice President's Office");
		org.setDescription("FINAF - Vice President's Office (Fiona K Larkspur)");
		org.setSubtype("VP");
		org.setLevel_from_top(3);
		org.setSuperior_refid("PM-00121239");
		org.setOrgCode("6100-B-6106");
		member = new WdOrgMemberInfo();
		member.setEmplid("2801695");
		member.setName("Edwin Lee Marsh");
		// The member's refid is copied from the org, so it always matches the org it belongs to.
		member.setRefid(org.getRefid());
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);		
		ret.add(org);

		org = new WdOrgInfo();
		org.setRefid("PM-00121239");
		org.setManager_emplid("1841665");
		org.setName("PRSDR - President's Office");
		org.setDescription("PRSDR - President's Office (Gerald T. Pemberton)");
		org.setSubtype("UNIV");
		org.setLevel_from_top(2);
		// Points at the top org, whose refid is the first entry of ROOT_ORGS, closing the chain.
		org.setSuperior_refid("PM-Cornell University");
		org.setOrgCode("8100-B-8004");
		member = new WdOrgMemberInfo();
		member.setEmplid("1014057");
		member.setName("Fiona K Larkspur");
		member.setRefid(org.getRefid());
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);		
		ret.add(org);
		
		// The top org has no superior_refid or orgCode. Its manager 1841665 is also its only
		// member and the manager of the level-2 org.
		org = new WdOrgInfo();
		org.setRefid("PM-Cornell University");
		org.setManager_emplid("1841665");
		org.setName("Cornell University");
		org.setDescription("Cornell University (Gerald T. Pemberton)");
		org.setSubtype("UNIV");
		org.setLevel_from_top(1);
		member = new WdOrgMemberInfo();
		member.setEmplid("1841665");
		member.setName("Gerald T. Pemberton");
		member.setRefid(org.getRefid());
		members = new ArrayList<WdOrgMemberInfo>();
		members.add(member);
		org.setMembers(members);		
		ret.add(org);
		
		return ret;
	}

	/**
	 * Writes do nothing and throw nothing, so any netid or email passed in is accepted whatever
	 * its format.
	 */
	@Override
	public void writeCuasEmailByEmplid(String cuasEmail, String emplid) throws WebServiceBadArgumentException, WebServiceException, EmailFormatException, NotFoundException {}

	@Override
	public void writeNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}

	@Override
	public void deleteNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}

	@Override
	public void writeNetidCustomIdByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}
	
	@Override
	public void writeAccountNameByEmplid(String accountName, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}
	
	@Override
	public void inactivateCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException {}

	@Override
	public String lookupAccountNameByEmplid(String emplid) throws NotFoundException, WebServiceException {
		return null;
	}

	/**
	 * Always false, so a caller that checks isValid sees this object as not valid.
	 */
	@Override
	public boolean isValid() {
		return false;
	}

	/**
	 * Returns 0 without contacting a server.
	 */
	@Override
	public int ping() throws NotFoundException, WebServiceException {
		return 0;
	}

	/**
	 * Getters return null because the matching setters store nothing.
	 */
	@Override
	public String getDomain() {
		return null;
	}

	@Override
	public void setDomain(String domain) {}

	@Override
	public String getTenant() {
		return null;
	}

	@Override
	public void setTenant(String tenant) {}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public void setUsername(String username) {}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public void setPassword(String password) {}
	
	@Override
	public String apiVersion() {
		return null;
	}

	@Override
	public void setApiVersion(String version) {}

	@Override
	public String getWorkerDataEndpoint() {
		return null;
	}

	@Override
	public void setWorkerDataEndpoint(String endpt) {}

	@Override
	public String getWorkerDataChangesEndpoint() {
		return null;
	}

	@Override
	public void setWorkerDataChangesEndpoint(String endpt) {}

	@Override
	public String getEmplidChangesEndpoint() {
		return null;
	}

	@Override
	public void setEmplidChangesEndpoint(String endpt) {}	
	
	@Override
	public String getHrEndpoint() {
		return null;
	}

	@Override
	public void setHrEndpoint(String endpt) {}

	@Override
	public String getSupervisoryOrgEndpoint() {
		return null;
	}

	@Override
	public void setSupervisoryOrgEndpoint(String endpt) {}


	@Override
	public void writeNetidByEmplidWithoutDisablingNonShibLogin(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}

	/**
	 * Null, not an empty list.
	 */
	@Override
	public List<WdOrgRoleInfo> lookupOrgRoleMembersByRole(String orgRoleId) throws NotFoundException, WebServiceException {
		return null;
	}

	@Override
	public String getOrgRoleEndpoint() {
		return null;
	}

	@Override
	public void setOrgRoleEndpoint(String endpt) {}


	/**
	 * Null rather than an empty set.
	 */
	@Override
	public Set<String> lookupAllEmplidsInWorkday() throws WebServiceException {
		return null;
	}

	@Override
	public void scramblePasswordByEmplid(String emplid) throws WebServiceException, NotFoundException, WorkdayAccountMissingException {		
	}

	@Override
	public void setCorrectionsEndpoint(String endpt) {}

	@Override
	public String getCorrectionsEndpoint() {
		return null;
	}

	@Override
	public void setRescindsEndpoint(String endpt) {}

	@Override
	public String getRescindsEndpoint() {
		return null;
	}

	@Override
	public List<WorkdayEventRescindInfo> lookupRescinds(Date from) throws WebServiceException {
		return null;
	}

	@Override
	public List<WorkdayEventCorrectionInfo> lookupCorrections(Date from, Date to) throws WebServiceException {
		return null;
	}

	/**
	 * Returns null, so a caller expecting a PersonInfo with job info gets none.
	 */
	@Override
	public PersonInfo tryToFigureOutFutureJobInfoForPerson(PersonInfo dataOfRecordWithNoJobInfo) throws NotFoundException, Exception {
		return null;
	}
	
	@Override
	public void syncWorkdayNetidAndCuas(PersonInfo dataOfRecord, PersonInfo existingWorkdayInfo) 
			throws WebServiceException, NotFoundException, EmailFormatException {}

	@Override
	public void disableNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException {}

	/**
	 * Connecting and closing do nothing, so here the timeout setters need not be called first.
	 */
	@Override
	public void persistentConnect() {}

	@Override
	public void persistentClose() {}

	// **MUST CALL THIS METHOD BEFORE USING persistentConnect()
	@Override
	public void setPersonLookupWebserviceTimeoutMs(int milliseconds) {}

	// **MUST CALL THIS METHOD BEFORE USING persistentConnect()
	@Override
	public void setBatchWebserviceTimeoutMs(int milliseconds) {}

	@Override
	public void setRetiredFacultyListEndpoint(String endpt) {}
	@Override
	public String getRetiredFacultyListEndpoint() { return null; }
	@Override
	public List<WdRetiredFacultyInfo> lookupRetiredFaculty() throws WebServiceException { return null; }

	@Override
	public I9CompletionAndHireInitiatorInfo lookupI9AndHireInitiatorInfoForEmplid(String employeeEmplid) throws NotFoundException, WebServiceException {
		return null;
	}

	@Override
	public String getI9CompletedEndpoint() { return null; }
	@Override
	public void setI9CompletedEndpoint(String value) {}
	
	/**
	 * Returns null rather than the centralHrOfficeEmail passed in.
	 */
	@Override
	public String figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(PersonInfo pi, String centralHrOfficeEmail) { return null; }
	
	@Override
	public String getNetidReferenceLookupEndpoint() { return null; }
	
	@Override
	public void setNetidReferenceLookupEndpoint(String value) {}
}
