/*
 * Declares the operations an HR web service client offers, keyed by emplid. Reads cover worker
 * data, email, account names, supervisory orgs, role members, retired faculty and I9 details, plus
 * feeds of changes, corrections and rescinds over dates. Writes cover netid, email and account
 * name. Remote calls declare WebServiceException, those that look up one person also declare
 * NotFoundException, and most writes also declare WorkdayRecordLockedException. Connection
 * details, credentials, API version and one endpoint per feed are set through getter and setter
 * pairs. Both timeouts must be set before persistentConnect, which comes in through Provisionable.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Extends Provisionable, the source of ping, persistentConnect and persistentClose, so an
 * implementation must satisfy both contracts.
 */
public interface WorkdayInterface extends Provisionable {

	/**
	 * Usage values for email: the CUAS address is filed under Work and the other under Home, in
	 * mixed case unlike the upper-case address and phone types below.
	 */
	public static final String EMAIL_CUAS = "Work";
	public static final String EMAIL_HOME = "Home";
	/**
	 * Type names under which the netid is held as a custom ID and the emplid as a system ID, and
	 * the org role that identifies hire initiators.
	 */
	public static final String CUSTOMID_NETID = "NetID";
	public static final String SYSTEMID_EMPLID = "WD-EMPLID";
	public static final String HIRE_INITIATOR_ORG_ROLE_ID = "Hire Initiator";

	/**
	 * Names of the ID-type attributes that qualify a reference value, for org roles, custom IDs
	 * and communication usage.
	 */
	public static final String ORG_ROLE_ID_TYPE = "Organization_Role_ID";
	public static final String CUSTOMID_ID_TYPE = "Custom_ID_Type_ID";
	public static final String CONTACTINFO_ID_TYPE = "Communication_Usage_Type_ID";

	/**
	 * Marks a role held directly rather than inherited; ORG_REF_ID_TYPE qualifies org references.
	 */
	public static final String ROLE_ASSIGNED_NOT_INHERITED = "Assigned";
	public static final String ORG_REF_ID_TYPE = "Organization_Reference_ID";

	/**
	 * Phone device type values; a text-enabled cell is its own type, separate from Mobile.
	 */
	public static final String PHONE_DEVICE_TEXT = "Text-Enabled Cell";
	public static final String PHONE_DEVICE_FAX = "Fax";
	public static final String PHONE_DEVICE_MOBILE = "Mobile";
	public static final String PHONE_DEVICE_PHONE = "Telephone";
	
	/**
	 * Address and phone types share the same upper-case strings, so comparing them with equals
	 * against the email usage values Home and Work will not match.
	 */
	public static final String ADDRESS_HOME = "HOME";
	public static final String ADDRESS_WORK = "WORK";	
	public static final String PHONE_HOME = "HOME";
	public static final String PHONE_WORK = "WORK";
	
	public static final String TERMINATION_REASON_RETIREMENT = "Retirement";
	public static final String TERMINATION_REASON_DEATH = "Death";
	
	/**
	 * Either value identifies an unpaid job's pay rate type, so a test for unpaid must accept
	 * both.
	 */
	public static final String PAY_RATE_TYPE_UNPAID_JOB_OLD = "PAY_RATE_TYPE-3-3";
	public static final String PAY_RATE_TYPE_UNPAID_JOB = "Non Paid";
	
	/**
	 * The benefits-billing org appears under both names, and ROOT_ORGS lists both.
	 */
	public static final String ORG_BENEFITS_BILLING_OLD = "Benefits Billing";
	public static final String ORG_BENEFITS_BILLING = "JM-Benefits Billing";
	
	/**
	 * Org refids treated as tops of hierarchies; the top org that WorkdayMock builds uses the
	 * first entry as its refid and has no superior.
	 */
	public static final String[] ROOT_ORGS = new String[]{
		"PM-Cornell University",
		"PM-CCE Associations",
		ORG_BENEFITS_BILLING, //"Benefits Billing" in some places, "JM-Benefits Billing" for others (in particular the org chart)
		ORG_BENEFITS_BILLING_OLD,
		"Puerto Rico",
		"Pre-Retirement"
	};


	// **MUST CALL THIS METHOD BEFORE USING persistentConnect()
	public void setPersonLookupWebserviceTimeoutMs(int milliseconds);

	// **MUST CALL THIS METHOD BEFORE USING persistentConnect()
	public void setBatchWebserviceTimeoutMs(int milliseconds);

	/**
	 * Dated lookup; unlike the undated overload it does not declare MultipleRecordsException.
	 */
	public PersonInfo lookupWorkerData(String emplid, Date effectiveDate) throws WebServiceException, NotFoundException;
	
	// the workdayinfo bean contains information on only the primary job 
	public PersonInfo lookupWorkerData(String emplid) throws WebServiceException, NotFoundException, MultipleRecordsException;
	
	/**
	 * The first returns the whole EmailAddress record, the second only the visible CUAS address as
	 * a string.
	 */
	public EmailAddress lookupCuasEmailObjByEmplid(String emplid) throws WebServiceException, NotFoundException;
	public String lookupVisibleCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException;
	
	/**
	 * The time part of both dates bounds the window, not just the day.
	 */
	public ArrayList<WorkerDataChangeInfo> lookupWorkerDataChanges(Date fromDateIncludingTime, Date toDateIncludingTime) throws WebServiceException;
	
	public ArrayList<WorkerDataChangeInfo>  lookupEmplidChanges(Date fromDateIncludingTime, Date toDateIncludingTime) throws WebServiceException;
	
	/**
	 * Returns a flat list of orgs; the tree is rebuilt by matching each org's superior_refid to
	 * another org's refid.
	 */
	public ArrayList<WdOrgInfo> lookupSupervisoryOrg() throws WebServiceException;

	public void writeCuasEmailByEmplid(String cuasEmail, String emplid) throws WebServiceBadArgumentException, WebServiceException, EmailFormatException, NotFoundException, WorkdayRecordLockedException;
	/**
	 * Unlike writeNetidCustomIdByEmplid, these netid and account-name writes also declare
	 * WorkdayAccountMissingException.
	 */
	public void writeNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException;
	public void deleteNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException;
	public void writeNetidCustomIdByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayRecordLockedException;
	public void writeAccountNameByEmplid(String accountName, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayAccountMissingException;

	/**
	 * Takes only the emplid; the address to inactivate is not passed in.
	 */
	public void inactivateCuasEmailByEmplid(String emplid) throws WebServiceException, NotFoundException, WorkdayRecordLockedException;

	public String lookupAccountNameByEmplid(String emplid) throws NotFoundException, WebServiceException, WorkdayAccountMissingException;

	
	public boolean isValid();
	
	@Override
	public int ping() throws NotFoundException, WebServiceException;
	
	public void writeNetidByEmplidWithoutDisablingNonShibLogin(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayAccountMissingException, WorkdayRecordLockedException;
	
	// returns the members holding the given organization role
	public List<WdOrgRoleInfo> lookupOrgRoleMembersByRole(String orgRoleId) throws NotFoundException, WebServiceException;

	public List<WorkdayEventCorrectionInfo> lookupCorrections(Date from, Date to) throws WebServiceException;
	
	/**
	 * Returns the emplids as a Set, so each appears at most once.
	 */
	public Set<String> lookupAllEmplidsInWorkday() throws WebServiceException;

	public void scramblePasswordByEmplid(String emplid) throws WebServiceException, NotFoundException, WorkdayAccountMissingException;
	
	/**
	 * Plain settings with no checked exceptions; WorkdayMock returns null from every getter and
	 * discards every setter argument.
	 */
	public String getDomain();
	public void setDomain(String domain);
	public String getTenant();
	public void setTenant(String tenant);
	public String getUsername();
	public void setUsername(String username);
	public String getPassword();
	public void setPassword(String password);
	
	/**
	 * This getter lacks the get prefix that the other settings use.
	 */
	public String apiVersion();
	public void setApiVersion(String version);
	/**
	 * Each feed has its own endpoint, set independently of the others.
	 */
	public String getWorkerDataEndpoint();
	public void setWorkerDataEndpoint(String endpt);
	public String getWorkerDataChangesEndpoint();
	public void setWorkerDataChangesEndpoint(String endpt);
	public String getEmplidChangesEndpoint();
	public void setEmplidChangesEndpoint(String endpt);
	public String getHrEndpoint();
	public void setHrEndpoint(String endpt);
	public String getSupervisoryOrgEndpoint();
	public void setSupervisoryOrgEndpoint(String endpt);
	public String getOrgRoleEndpoint();
	public void setOrgRoleEndpoint(String endpt);
	public void setCorrectionsEndpoint(String endpt);
	public String getCorrectionsEndpoint();
	public void setRescindsEndpoint(String endpt);
	public String getRescindsEndpoint();

	public void setRetiredFacultyListEndpoint(String endpt);
	public String getRetiredFacultyListEndpoint();

	/**
	 * Takes only a start date, unlike lookupCorrections, which takes a from-to window.
	 */
	public List<WorkdayEventRescindInfo> lookupRescinds(Date from) throws WebServiceException;

	// returns a personinfo object with job info that can be used as if it's the DOR
	public PersonInfo tryToFigureOutFutureJobInfoForPerson(PersonInfo dataOfRecordWithNoJobInfo)  throws NotFoundException, Exception;

	// brings the workday netid record and the visible CUAS email in line with the data of record
	public void syncWorkdayNetidAndCuas(PersonInfo dataOfRecord, PersonInfo existingWorkdayInfo) 
		throws WebServiceException, NotFoundException, EmailFormatException, WorkdayRecordLockedException ;

	/**
	 * Declares no WorkdayAccountMissingException, unlike deleteNetidByEmplid.
	 */
	public void disableNetidByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayRecordLockedException;

	public List<WdRetiredFacultyInfo> lookupRetiredFaculty() throws WebServiceException;

	/**
	 * Returns I9 completion and hire-initiator details for one emplid in a single object.
	 */
	public I9CompletionAndHireInitiatorInfo lookupI9AndHireInitiatorInfoForEmplid(String emplid) throws NotFoundException, WebServiceException;
	public String getI9CompletedEndpoint();
	public void setI9CompletedEndpoint(String value);
	
	// picks the HR address for failed-to-contact-employee errors, falling back to the given default
	public String figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(PersonInfo pi, String centralHrOfficeEmail);
	public String getNetidReferenceLookupEndpoint();
	public void setNetidReferenceLookupEndpoint(String value);


}
