/*
 * Reads and writes a worker's identity data in the Workday Human_Resources SOAP service, keyed by
 * emplid: custom IDs such as NetID, a work email with or without public display, login account
 * settings, directly assigned organization roles, and the emplids of all workers. The
 * request-building methods get a port from the inherited getPort, stamp the request with
 * apiVersion, and point at the worker through one of the static to...FromEmplid builders.
 * Processing faults become WebServiceException. Validation faults first go through
 * message-matching helpers that may throw NotFoundException, WorkdayRecordLockedException or
 * WorkdayAccountMissingException, and otherwise become a generic exception listing every error.
 * isValid reports false while apiVersion is empty, so it should be set before any call.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import workday.com.bsvc.AssignableRoleObjectIDType;
import workday.com.bsvc.BusinessProcessCommentDataType;
import workday.com.bsvc.BusinessProcessParametersType;
import workday.com.bsvc.ChangeOtherIDsBusinessProcessDataType;
import workday.com.bsvc.ChangeOtherIDsRequestType;
import workday.com.bsvc.CommunicationMethodUsageInformationDataType;
import workday.com.bsvc.CommunicationUsageTypeDataType;
import workday.com.bsvc.CommunicationUsageTypeObjectIDType;
import workday.com.bsvc.CommunicationUsageTypeObjectType;
import workday.com.bsvc.ContactInformationDataType;
import workday.com.bsvc.ContactInformationForPersonEventDataType;
import workday.com.bsvc.CustomIDDataType;
import workday.com.bsvc.CustomIDType;
import workday.com.bsvc.CustomIDTypeObjectIDType;
import workday.com.bsvc.CustomIDTypeObjectType;
import workday.com.bsvc.CustomIdentificationDataType;
import workday.com.bsvc.CustomIdentifierDataType;
import workday.com.bsvc.CustomIdentifierReferenceObjectIDType;
import workday.com.bsvc.CustomIdentifierReferenceObjectType;
import workday.com.bsvc.EmailAddressInformationDataType;
import workday.com.bsvc.EmployeePersonalInfoGetType;
import workday.com.bsvc.EmployeePersonalInfoType;
import workday.com.bsvc.EmployeeReferenceType;
import workday.com.bsvc.ExternalIntegrationIDReferenceDataType;
import workday.com.bsvc.GetWorkersRequestType;
import workday.com.bsvc.GetWorkersResponseType;
import workday.com.bsvc.IDType;
import workday.com.bsvc.MaintainContactInformationForPersonEventRequestType;
import workday.com.bsvc.OrganizationRoleAssignmentForWorkerDataType;
import workday.com.bsvc.OrganizationRoleForWorkerDataType;
import workday.com.bsvc.ResponseFilterType;
import workday.com.bsvc.RoleAssignerObjectIDType;
import workday.com.bsvc.ValidationErrorType;
import workday.com.bsvc.WorkdayAccountForWorkerDataType;
import workday.com.bsvc.WorkdayAccountForWorkerUpdateType;
import workday.com.bsvc.WorkerObjectIDType;
import workday.com.bsvc.WorkerObjectType;
import workday.com.bsvc.WorkerReferenceType;
import workday.com.bsvc.WorkerRequestReferencesType;
import workday.com.bsvc.WorkerResponseGroupType;
import workday.com.bsvc.WorkerType;
import workday.com.bsvc.human_resources.HumanResourcesPort;
import workday.com.bsvc.human_resources.ProcessingFaultMsg;
import workday.com.bsvc.human_resources.ValidationFaultMsg;

public class WdHumanResources extends WdSoapWebService {
	/**
	 * Written into the account data by writeAccountNameByEmplid, converted to a BigDecimal because
	 * the request field takes that type.
	 */
	private final int sessionTimeoutMinutes = 15;
	/**
	 * Sent as the Count of every paged Get_Workers request; the paging loop then runs up to the
	 * totalPages the server reports for this size.
	 */
	private final int getWorkersPageSize = 999;
	/**
	 * Sent as the Version of every request built here; the setter must be called with a non-empty
	 * value for isValid to pass.
	 */
	private String apiVersion = "";
	
	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * Gives the inherited base the namespace and service name it needs to build ports, plus a
	 * timeout of 30000 ms, which is 30 seconds.
	 */
	public WdHumanResources() {
		setNamespace("urn:com.workday/bsvc/Human_Resources");
		setServiceName("Human_ResourcesService");
		setTimeoutInMillis(30000);
	}

	public void writeNetidCustomIdByEmplid(String netid, String emplid) throws WebServiceBadArgumentException, WebServiceException, NotFoundException, WorkdayRecordLockedException {
		// Takes the write path of writeCustomIdTypeByEmplid: the value is non-null and the delete
		// refid is null, and "NetID" is sent as the Custom_ID_Type_ID.
		writeCustomIdTypeByEmplid(emplid, netid, "NetID", null);
	}
	
	public void writeCuasEmailByEmplid(String cuasEmail, String emplid) throws WebServiceBadArgumentException, WebServiceException, EmailFormatException, NotFoundException, WorkdayRecordLockedException {
		// Shares writeCuasEmail with inactivateCuasEmailByEmplid; only the public-directory flag
		// differs between the two.
		writeCuasEmail(emplid, cuasEmail, /*cuasEmailPublic=*/ true);
	}

	public void inactivateCuasEmailByEmplid(String cuasEmail, String emplid) throws WebServiceBadArgumentException, WebServiceException, EmailFormatException, NotFoundException, WorkdayRecordLockedException {
		// Inactivation does not remove the address. It submits the same address again with the
		// public-directory flag cleared.
		writeCuasEmail(emplid, cuasEmail, /*cuasEmailPublic=*/ false);
	}

	/**
	 * Fetches Employee Personal Info for one emplid. When asOfWhen is null, no AsOfMoment is sent.
	 * Both lookupExistingCustomIdsByEmplid overloads rely on this method for their data.
	 */
	private EmployeePersonalInfoType lookupEmployeePersonalInfo(String emplid, Date asOfWhen) throws NotFoundException, WebServiceException {
		try {
		    HumanResourcesPort r = getPort(HumanResourcesPort.class);

		    EmployeePersonalInfoGetType params = new EmployeePersonalInfoGetType();
		    params.setVersion(apiVersion);
		    
		    if (asOfWhen != null) {
		    	params.setAsOfMoment(DateFormatConverter.toXmlGregorianCalendar(asOfWhen));
		    }
		    
		    // The employee is named by an integration ID under system "WD-EMPLID", not by a typed
		    // Employee_ID as in the Get_Workers lookups.
		    EmployeeReferenceType ref = toEmployeeReferenceTypeFromEmplid(emplid);
		    params.setEmployeeReference(ref);

		    EmployeePersonalInfoType existingPersonalInfo = r.getEmployeePersonalInfo(params);
		    return existingPersonalInfo;

		} catch (ProcessingFaultMsg e) {
			// The fault detail message is appended so the cause reported by Workday survives in
			// the wrapped exception.
			throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
		} catch (ValidationFaultMsg e) {
			// Must run before the generic message is built, so that an unknown emplid reaches the
			// caller as NotFoundException rather than as WebServiceException.
			throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
			String bigErrorMessage = wdValidationFaultToBigString(e);
			l.debug(bigErrorMessage);
			throw new WebServiceException(bigErrorMessage);

		} catch (Exception e) {
			// Wraps any other failure, runtime exceptions included, and copies the original stack
			// trace so the logs point to where it actually failed.
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}

	/**
	 * Finds the organization roles directly assigned to the given emplid
	 * @param emplid
	 * @return List<WdOrgRoleInfo>
	 * @throws NotFoundException 
	 * @throws WebServiceException 
	 */
	public List<WdOrgRoleInfo> lookupAssignedOrgRolesByEmplid(String emplid) throws NotFoundException, WebServiceException {
		try {
			HumanResourcesPort r = getPort(HumanResourcesPort.class);

		    GetWorkersRequestType params = new GetWorkersRequestType();
		    params.setVersion(apiVersion);

		    WorkerRequestReferencesType ref = toWorkerRequestReferencesTypeFromEmplid(emplid);
		    params.setRequestReferences(ref);

		    WorkerResponseGroupType whatWeWantBack = new WorkerResponseGroupType();
		    // Only role data is requested; the user ID read later is expected to arrive in the
		    // same worker data.
		    whatWeWantBack.setIncludeRoles(true);		    
		    params.setResponseGroup(whatWeWantBack);

		    GetWorkersResponseType lookupResult = r.getWorkers(params);
		    List<WorkerType> matchingWorkers = lookupResult.getResponseData().getWorker();

		    // Exactly one worker must match the emplid: zero matches throws NotFoundException and
		    // two or more throws MultipleRecordsException.
		    if (matchingWorkers.size() == 0) {
		    	throw new NotFoundException("Emplid [" + emplid + "] not found in workday.");
		    } else if (matchingWorkers.size() > 1) {
		    	throw new MultipleRecordsException("Emplid [" + emplid + "] has more than one (" + matchingWorkers.size() + ") record in workday!");
		    }
		    
		    List<WdOrgRoleInfo> list = new ArrayList<WdOrgRoleInfo>();

		    // A missing worker-data, role-data or organization-role level means the worker has no
		    // roles, so an empty list is returned instead of failing on a null.
		    if (matchingWorkers.get(0).getWorkerData() == null ||
		    	matchingWorkers.get(0).getWorkerData().getRoleData() == null ||
		    	matchingWorkers.get(0).getWorkerData().getRoleData().getOrganizationRoleData() == null)
		    {
		    	return list; // no roles found - return the empty list
		    }		   

		    // the workday user ID is expected to be the netid
		    String useridWhichIsMaybeNetid = matchingWorkers.get(0).getWorkerData().getUserID();
		    
		    // for each org role the worker has ...
		    for (OrganizationRoleForWorkerDataType wdRole : matchingWorkers.get(0).getWorkerData().getRoleData().getOrganizationRoleData().getOrganizationRole()) {
		    	// The try covers one role at a time. If the role ID is missing or an assignment
		    	// fails to parse, that role's remaining assignments are dropped with a warning,
		    	// and the loop moves on to the next role.
		    	try {
		    		String orgRoleId = parseOrgRoleIdFromRoleInfo(wdRole);

		    		// then for each assignment of that role ...
		    		for (OrganizationRoleAssignmentForWorkerDataType wdAssignmentInfo : wdRole.getOrganizationRoleData()) {
		    			// Only assignments whose AssignmentFrom is exactly "Assigned" are kept, so
		    			// inherited or otherwise sourced assignments are skipped.
		    			boolean isAssignedNotInherited = wdAssignmentInfo.getAssignmentFrom().equals("Assigned");
		    			String orgRefId = parseOrgRefIdFromAssignment(wdAssignmentInfo);
			    		// An assignment without an Organization_Reference_ID is skipped, because
			    		// the result needs an organization to point at.
			    		if (!isAssignedNotInherited || orgRefId == null) {
			    			continue;
			    		}
			    		
			    		// a directly assigned role with an organization reference
			    		WdOrgRoleInfo roleInfo = new WdOrgRoleInfo();
			    		// Each kept assignment becomes its own entry, so a role assigned for two
			    		// organizations yields two WdOrgRoleInfo objects with the same orgRoleId.
			    		roleInfo.setEmplid(emplid);
			    		roleInfo.setOrgRoleId(orgRoleId);
			    		roleInfo.setOrgRefId(orgRefId);
			    		
			    		if (useridWhichIsMaybeNetid != null) {
			    			roleInfo.setNetid(useridWhichIsMaybeNetid);
			    			// The pattern is one to three letters followed by one to four digits,
			    			// so "abc123" passes while "abcd1" and "ab12345" fail. A failure only
			    			// logs a warning; the value is still stored as the netid.
			    			if (!useridWhichIsMaybeNetid.matches("^[a-zA-Z]{1,3}[0-9]{1,4}$")) {
			    				l.warn(emplid + " - this workday user ID doesn't look like a netid: " + useridWhichIsMaybeNetid);
			    			}
			    		}
			    		else {
			    			// The entry is still added, with no netid set.
			    			l.warn(emplid + " - has a null workday user ID: " + useridWhichIsMaybeNetid);
			    		}
			    		
			    		list.add(roleInfo);
		    		}
		    	} catch (Exception e) {
		    		l.warn("failed to parse org role for emplid [" + emplid + "]: " + e);
		    	}
		    }
		    
		    return list;

		} catch (NotFoundException e) {
			// Rethrown as is, so the generic catch below does not wrap it into a
			// WebServiceException.
			throw e;
		} catch (ProcessingFaultMsg e) {
			throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
		} catch (ValidationFaultMsg e) {
			throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
			String bigErrorMessage = wdValidationFaultToBigString(e);
			l.debug(bigErrorMessage);
			throw new WebServiceException(bigErrorMessage);

		} catch (Exception e) {
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}

	/**
	 * Finds the given emplid's NetIDs
	 * @param emplid
	 * @return NetIDs
	 * @throws NotFoundException 
	 * @throws WebServiceException 
	 */
	public List<String> lookupExistingNetidsByEmplid(String emplid) throws NotFoundException, WebServiceException {
		List<CustomIdentifierDataType> allCustomIds = lookupExistingCustomIdsByEmplid(emplid);
		List<String> allNetids = new ArrayList<String>();
		for (CustomIdentifierDataType thisCustomId : allCustomIds) {
			// The type name is compared case-insensitively, so "netid" and "NETID" both count.
			// Every matching entry is returned in the server's order, and entries of other types
			// are ignored.
			if ("NetID".equalsIgnoreCase(thisCustomId.getCustomIDTypeReference().getCustomIDTypeName())) {
				allNetids.add(thisCustomId.getCustomID());
			}
		}

		return allNetids;
	}

	/**
	 * Finds the given emplid's current Custom IDs
	 * @param emplid
	 * @return List<CustomIdentifierDataType>
	 * @throws NotFoundException 
	 * @throws WebServiceException 
	 */
	public List<CustomIdentifierDataType> lookupExistingCustomIdsByEmplid(String emplid) throws NotFoundException, WebServiceException {
		EmployeePersonalInfoType existingPersonalInfo = lookupEmployeePersonalInfo(emplid, null);
		try {
			// A null at any level of this chain raises a NullPointerException, which the catch
			// turns into an empty list, the same result as having no custom IDs.
			return existingPersonalInfo.getEmployeePersonalInfoData().getPersonalInfoData().getPersonData().getCustomIDData();
		} catch (NullPointerException npe) {
			return new ArrayList<CustomIdentifierDataType>();
		}
	}

	/**
	 * Finds the given emplid's previous Custom IDs, from the specified moment.
	 * e.g. if the record used to be
	 *      netid=XYZ
	 *      and was later changed to
	 *      netid=ABC
	 * then an asOfWhen before that change
	 * will return
	 * 		netid=XYZ
	 * 
	 * @param emplid
	 * @param asOfWhen
	 * @return List<CustomIdentifierDataType>
	 * @throws NotFoundException 
	 * @throws WebServiceException 
	 */
	public List<CustomIdentifierDataType> lookupExistingCustomIdsByEmplid(String emplid, Date asOfWhen) throws NotFoundException, WebServiceException {
		EmployeePersonalInfoType existingPersonalInfo = lookupEmployeePersonalInfo(emplid, asOfWhen);
		try {
			// Same extraction as the current-time overload. The data reflects the record as of
			// asOfWhen, so an ID changed since then shows its earlier value.
			return existingPersonalInfo.getEmployeePersonalInfoData().getPersonalInfoData().getPersonData().getCustomIDData();
		} catch (NullPointerException npe) {
			return new ArrayList<CustomIdentifierDataType>();
		}
	}

    /**
     * Given the emplid (digits) writes the given email (as given)
     * into the user's record with OR without the 'Display In Public Directory' checkbox checked
     * 
     * @param emplid
     * @param cuasEmail
     * @param cuasEmailPublic
     * @throws WebServiceException 
     * @throws WorkdayRecordLockedException 
     * @throws EmailFormatException 
     * @throws NotFoundException 
     */
    private void writeCuasEmail(String emplid, String cuasEmail, boolean cuasEmailPublic) throws WebServiceException, WorkdayRecordLockedException, EmailFormatException, NotFoundException {
		HumanResourcesPort r = getPort(HumanResourcesPort.class);
	    MaintainContactInformationForPersonEventRequestType req = new MaintainContactInformationForPersonEventRequestType();
	    req.setVersion(apiVersion);

	    req.setAddOnly(true);
	    
	    BusinessProcessParametersType bpParams = new BusinessProcessParametersType();
	    // Both business-process flags are set to true, and a fixed comment is attached so the
	    // event can be identified in the worker's history.
	    bpParams.setAutoComplete(true);
	    bpParams.setRunNow(true);
	    BusinessProcessCommentDataType comment = new BusinessProcessCommentDataType();
	    comment.setComment("CIT Identity Management CUAS Email addr maintenance process.");
	    bpParams.setCommentData(comment);
	    req.setBusinessProcessParameters(bpParams);
	    
	    ContactInformationForPersonEventDataType info = new ContactInformationForPersonEventDataType();
	    WorkerObjectType ref = toWorkerObjectTypeFromEmplid(emplid);
	    info.setWorkerReference(ref);
	    
	    ContactInformationDataType contactInfo = new ContactInformationDataType();
	    EmailAddressInformationDataType addrData = new EmailAddressInformationDataType();
	    addrData.setEmailAddress(cuasEmail);
		// The public flag lives on this usage entry and is the only input that differs between
		// writing and inactivating an address.
		CommunicationMethodUsageInformationDataType usage = new CommunicationMethodUsageInformationDataType();
		usage.setPublic(cuasEmailPublic);
	    addrData.getUsageData().add(usage);
	    // Marks the address as the primary one for the usage type whose
	    // Communication_Usage_Type_ID is "Work".
	    CommunicationUsageTypeDataType work = new CommunicationUsageTypeDataType();
	    work.setPrimary(true);
	    CommunicationUsageTypeObjectType somethingWhoKNows = new CommunicationUsageTypeObjectType();
	    CommunicationUsageTypeObjectIDType id = new CommunicationUsageTypeObjectIDType();
	    id.setType("Communication_Usage_Type_ID");
	    id.setValue("Work");
	    somethingWhoKNows.getID().add(id);
	    work.setTypeReference(somethingWhoKNows);
	    usage.getTypeData().add(work);
	    contactInfo.getEmailAddressData().add(addrData);
	    info.setWorkerContactInformationData(contactInfo);
	    // The change takes effect at the current time of the call.
	    info.setEffectiveDate(DateFormatConverter.toXmlGregorianCalendar(new Date()));
	    req.setMaintainContactInformationData(info );

	    try {
		    r.maintainContactInformation(req);
	    } catch (ProcessingFaultMsg e) {
			throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
	    } catch (ValidationFaultMsg e) {
	    	// Faults are checked in this order: unknown emplid, then the email-format error, then
	    	// the record-locked messages, and only then the generic bad-argument failure.
	    	throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
	    	// The email-format message is recognized only when it is the sole validation error; if
	    	// it arrives together with others, the fault goes on to the record-locked check and
	    	// the generic path.
	    	if (e.getFaultInfo().getValidationError().size() == 1) {
	    		ValidationErrorType thisErr = e.getFaultInfo().getValidationError().get(0);
	    		String msg = thisErr.getMessage();
	    		if (msg.startsWith("Email addresses must be in the format")) {
	    			throw new EmailFormatException("Invalid email address entered. Note that only one email address is allowed.");
	    		}
	    	}
	    	
			throwRecordLockedIfThisMeansRecordLocked(e);

			String bigErrorMessage = wdValidationFaultToBigString(e);
			l.debug(bigErrorMessage);
			// Here, unlike the lookups, a remaining validation fault is reported as
			// WebServiceBadArgumentException, since it means the submitted data was rejected.
			throw new WebServiceBadArgumentException(bigErrorMessage);
	    	
		}
	}

    /**
     * (FOR TESTING ONLY)
     * Writes the given Custom ID, using any Custom ID type defined in Workday, onto a fixed test emplid.
     * This doesn't prevent you from putting nonsensical data into Workday non-NetID IDs.
     * Please don't ever call this one. :)
     * 
     * @param idType
     * @param idValue
     * @throws Exception 
     */
    public void writeOtherIdTypeForTestingOnlySersiouslyNeverCallThis(String idType, String idValue) throws Exception {
    	// Uses the write path with a caller-chosen type ID and a fixed emplid; the type is passed
    	// through without any check.
    	writeCustomIdTypeByEmplid("1304663", idValue, idType, null);
	}

    /**
     * Deletes an existing netid in workday. It is an error to call this with an arg
     * that isn't a netid (or has never been a netid).
     */
    public void deleteNetidByEmplidAndRefid(String emplid, String refid) throws NotFoundException, WebServiceException, WorkdayRecordLockedException {
    	// Uses the delete path: the value and type are null, and refid names the existing custom
    	// identifier to remove.
    	writeCustomIdTypeByEmplid(emplid, null, null, refid);
    }
    
    /**
     * Given the emplid (digits) writes/overwrites the Custom ID idValue (input)
     * --OR--
     * Given the emplid (digits) delete/purge an existing netid.
     * 
     * @param emplid
     * @throws WebServiceException 
     * @throws WorkdayRecordLockedException 
     * @throws NotFoundException 
     */
    private void writeCustomIdTypeByEmplid(String emplid, String customIdValue, String customIdTypeRefid, String customIdRefidOfExistingNetidToDelete) throws NotFoundException, WebServiceException, WorkdayRecordLockedException {
		HumanResourcesPort r = getPort(HumanResourcesPort.class);
	    ChangeOtherIDsRequestType req = new ChangeOtherIDsRequestType();
	    req.setVersion(apiVersion);
	    
	    BusinessProcessParametersType bpParams = new BusinessProcessParametersType();
	    bpParams.setAutoComplete(true);
	    bpParams.setRunNow(true);
	    BusinessProcessCommentDataType comment = new BusinessProcessCommentDataType();
	    comment.setComment("CIT Identity Management NetID provisioning process.");
	    bpParams.setCommentData(comment);
	    req.setBusinessProcessParameters(bpParams);
	    
	    ChangeOtherIDsBusinessProcessDataType otherIdInfo = new ChangeOtherIDsBusinessProcessDataType();
	    WorkerObjectType ref = toWorkerObjectTypeFromEmplid(emplid);
	    otherIdInfo.setWorkerReference(ref);
	    
	    CustomIdentificationDataType ciddt = new CustomIdentificationDataType();
	    // ReplaceAll is sent as false, and exactly one CustomIDType entry is added below, so the
	    // request carries only this one ID.
	    ciddt.setReplaceAll(false);
	    CustomIDType cidt = new CustomIDType();
	    
	    // Exactly one of value and delete refid must be set. For example, (null, "ref") deletes,
	    // ("ab12", null) writes, and (null, null) or two non-null values fail here before any call
	    // is made.
	    if (customIdValue == null && customIdRefidOfExistingNetidToDelete != null) { // it's a delete!
	    	cidt.setDelete(true);
	    	CustomIdentifierReferenceObjectIDType type = new CustomIdentifierReferenceObjectIDType();
	    	// The existing identifier is addressed by its Custom_Identifier_Reference_ID; no type
	    	// reference is sent on delete.
	    	type.setType(  "Custom_Identifier_Reference_ID");
	    	type.setValue( customIdRefidOfExistingNetidToDelete);
	    	cidt.setCustomIDSharedReference(new CustomIdentifierReferenceObjectType());
		    cidt.getCustomIDSharedReference().getID().add(type);
	    }
	    else if (customIdValue != null && customIdRefidOfExistingNetidToDelete == null) { // it's a write!
	    	cidt.setDelete(false);
		    CustomIDTypeObjectType idt = new CustomIDTypeObjectType();
		    CustomIDTypeObjectIDType tid = new CustomIDTypeObjectIDType();
		    tid.setType("Custom_ID_Type_ID");
		    // The type is referenced by its Custom_ID_Type_ID, so the caller's string must match a
		    // type ID defined in Workday.
		    tid.setValue(customIdTypeRefid); // accepts NetID | Campus_ID | SDB_ID etc
		    idt.getID().add(tid);
		    CustomIDDataType cidd = new CustomIDDataType();
		    cidd.setID(customIdValue);
		    cidd.setIDTypeReference(idt);
		    cidt.setCustomIDData(cidd);
	    }
	    else {
	    	l.error("bad arguments. require customIdValue[" + customIdValue + "] (when writing a netid) XOR customIdRefidOfExistingNetidToDelete[" + customIdRefidOfExistingNetidToDelete + "] (when deleting a netid).");
	    	throw new WebServiceException("Internal error: bad arguments to writeCustomIdTypeByEmplid().");
	    }

	    ciddt.getCustomID().add(cidt);
	    otherIdInfo.setCustomIdentificationData(ciddt);
	    req.setChangeOtherIDsData(otherIdInfo);

	    try {
		    r.changeOtherIDs(req);
	    } catch (ProcessingFaultMsg e) {
			throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
	    } catch (ValidationFaultMsg e) {
	    	// The unknown-emplid check runs before the record-locked check; anything left falls
	    	// through to WebServiceBadArgumentException.
	    	throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
			throwRecordLockedIfThisMeansRecordLocked(e);

			String bigErrorMessage = wdValidationFaultToBigString(e);
			l.debug(bigErrorMessage);
			throw new WebServiceBadArgumentException(bigErrorMessage);
	    	
		} catch (Exception e) {
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}

    /**
     * Unlike the not-found check, this scans every validation error and throws on the first whose
     * message starts with one of four pending-change prefixes. If none matches, it returns
     * normally so the caller can fall back.
     */
    private void throwRecordLockedIfThisMeansRecordLocked(ValidationFaultMsg e) throws WorkdayRecordLockedException {
		for (ValidationErrorType thisErr : e.getFaultInfo().getValidationError()) {
			String msg = thisErr.getMessage();
			if (msg.startsWith("You cannot change the legal name because there is a pending legal name change.")
				||
				msg.startsWith("You cannot initiate this request because a contact change event is already in progress for this worker.")
				|| 
				msg.startsWith("You cannot initiate this action because there are other pending or completed actions ")
				||
				msg.startsWith("Effective Date Entered must be later than maximum address effective date. Please rescind latest Contact Information event in order to add")
				) {
				throw new WorkdayRecordLockedException(msg);
			}
		}
	}
    
    /**
     * Given the emplid (digits) writes/overwrites the Account Name into the
     * user's Workday account(s) record. Also sets a 15 minute session timeout
     * and turns off the new password requirement at next sign in.
     * 
     * @param emplid
     * @throws WebServiceException 
     * @throws WorkdayAccountMissingException 
     * @throws NotFoundException 
     */
    public void writeAccountNameByEmplid(String accountName, String emplid, boolean disableLocalWorkdayPassword) throws WebServiceException, NotFoundException, WorkdayAccountMissingException {
      try {
        HumanResourcesPort r = getPort(HumanResourcesPort.class);

        WorkdayAccountForWorkerUpdateType params = new WorkdayAccountForWorkerUpdateType();
        params.setVersion(apiVersion);

        WorkerReferenceType ref = toWorkerReferenceTypeFromEmplid(emplid);
        params.setWorkerReference(ref);

        WorkdayAccountForWorkerDataType data = new WorkdayAccountForWorkerDataType();
        data.setUserName(accountName);
	    // Every call resets the session timeout to the fixed 15 minutes and turns off the
	    // new-password requirement, whatever the account had before.
	    data.setSessionTimeoutMinutes(new BigDecimal(sessionTimeoutMinutes));
	    data.setRequireNewPasswordAtNextSignIn(false);
	    // When disableLocalWorkdayPassword is false, no password is sent at all; when true, a
	    // 50-character random string is written.
	    if (disableLocalWorkdayPassword) {
	    	// write a long random password into the workday account so the local password is unusable
	    	data.setPassword(RandomPasswordGenerator.generateRandomPasswordString(50));
	    }
        params.setWorkdayAccountForWorkerData(data);

	    r.updateWorkdayAccount(params);

	} catch (ProcessingFaultMsg e) {
		throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
	} catch (ValidationFaultMsg e) {
		// The unknown-emplid check runs first, then the missing-account check; any other
		// validation fault becomes a WebServiceException.
		throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
		throwWorkdayAccountMissingExceptionIfThisMeansWorkdayAccountMissing(e);

		String bigErrorMessage = wdValidationFaultToBigString(e);
		l.debug(bigErrorMessage);
		throw new WebServiceException(bigErrorMessage);
		
	} catch (Exception e) {
		WebServiceException wse = new WebServiceException(e);
		wse.setStackTrace(e.getStackTrace());
		throw wse;
	}

    }

    /**
     * Finds the given emplid's workday login account name
     * @param emplid
     * @return Account Name
     * @throws NotFoundException 
     * @throws WebServiceException 
     */
    public String lookupAccountNameByEmplid(String emplid) throws NotFoundException, WebServiceException {
      try {
	    HumanResourcesPort r = getPort(HumanResourcesPort.class);

	    GetWorkersRequestType params = new GetWorkersRequestType();
	    params.setVersion(apiVersion);

	    WorkerRequestReferencesType ref = toWorkerRequestReferencesTypeFromEmplid(emplid);
	    params.setRequestReferences(ref);

	    WorkerResponseGroupType whatWeWantBack = new WorkerResponseGroupType();
	    // Only account provisioning data is requested, which is enough to read the worker's user
	    // ID.
	    whatWeWantBack.setIncludeAccountProvisioning(true);
	    params.setResponseGroup(whatWeWantBack);

	    GetWorkersResponseType lookupResult = r.getWorkers(params);
	    List<WorkerType> matchingWorkers = lookupResult.getResponseData().getWorker();

	    if (matchingWorkers.size() == 0) {
	    	throw new NotFoundException("Emplid [" + emplid + "] not found in workday.");
	    } else if (matchingWorkers.size() > 1) {
	    	throw new MultipleRecordsException("Emplid [" + emplid + "] has more than one (" + matchingWorkers.size() + ") record in workday!");
	    }

	    // Returns the Workday user ID of the single match, which may be null. A null worker-data
	    // block raises a NullPointerException, which the generic catch wraps.
	    return matchingWorkers.get(0).getWorkerData().getUserID();

	} catch (NotFoundException e) {
		// Rethrown unchanged so callers can tell an unknown emplid apart from a service failure.
		throw e;
	} catch (ProcessingFaultMsg e) {
		throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
	} catch (ValidationFaultMsg e) {
		throwNotFoundExceptionIfThisMeansEmplidNotFound(e);
		String bigErrorMessage = wdValidationFaultToBigString(e);
		l.debug(bigErrorMessage);
		throw new WebServiceException(bigErrorMessage);
	} catch (Exception e) {
		WebServiceException wse = new WebServiceException(e);
		wse.setStackTrace(e.getStackTrace());
		throw wse;
	}

    }

    /**
     * Page 1 is fetched first to learn totalPages, then pages 2 through totalPages in order. If
     * the server reports one page or none, the loop does not run. The HashSet collapses any emplid
     * that appears on more than one page.
     */
    public Set<String> lookupEmplidsOfAllWorkdayUsers() throws WebServiceException {
    	Set<String> emplids = new HashSet<String>();
    	
    	// hit wd page 1
    	PaginatedGetWorkersEmplidListResult firstPage = lookupEmplidsOfAllWorkdayUsersByActivityAndPage(1);
    	emplids.addAll(firstPage.emplids);
    	
    	int totalPages = firstPage.totalPages;
    	for (int i=2; i<=totalPages; i++) {
    		PaginatedGetWorkersEmplidListResult nextPage = lookupEmplidsOfAllWorkdayUsersByActivityAndPage(i);
    		emplids.addAll(nextPage.emplids);
    		l.debug("loaded page " + i + " of " + totalPages + "; total emplids: " + emplids.size() + " - " + nextPage);
    	}
    	
		return emplids;
	}
    
    /**
     * Fetches one page of Get_Workers with references only, and records both the page counters and
     * the emplids found on that page in a PaginatedGetWorkersEmplidListResult.
     */
    private PaginatedGetWorkersEmplidListResult lookupEmplidsOfAllWorkdayUsersByActivityAndPage(int page) throws WebServiceException {
		PaginatedGetWorkersEmplidListResult result = new PaginatedGetWorkersEmplidListResult();
    	
    	try {
			HumanResourcesPort r = getPort(HumanResourcesPort.class);

			GetWorkersRequestType params = new GetWorkersRequestType();
			params.setVersion(apiVersion);
	
			WorkerResponseGroupType whatWeWantBack = new WorkerResponseGroupType();
			// Only the worker reference is requested, since it carries the Employee_ID; this keeps
			// each 999-worker page small.
			whatWeWantBack.setIncludeReference(true);
			params.setResponseGroup(whatWeWantBack);
	
			ResponseFilterType filter = new ResponseFilterType();
			filter.setCount(new BigDecimal(getWorkersPageSize));
			filter.setPage(new BigDecimal(page));
			
			params.setResponseFilter(filter);

			GetWorkersResponseType lookupResult = r.getWorkers(params);
			// The counters come from the response, so totalPages is computed by the server for the
			// page size sent; for example, 2500 workers at 999 per page gives 3 pages.
			result.thisPage = lookupResult.getResponseResults().getPage().intValue();
			result.totalPages = lookupResult.getResponseResults().getTotalPages().intValue();
			result.thisResults = lookupResult.getResponseResults().getPageResults().intValue();
			result.totalResults = lookupResult.getResponseResults().getTotalResults().intValue();
			
			List<WorkerType> workerList = lookupResult.getResponseData().getWorker();
			
			int added = 0;
			for (WorkerType thisWorker : workerList) {
				// Workers whose reference has no Employee_ID give null and are left out; such gaps
				// show only in the debug log that follows.
				String thisEmplid = parseEmplidFromWorkerReference(thisWorker.getWorkerReference());
				if (thisEmplid != null) {
					result.emplids.add(thisEmplid);
					added++;
				}
			}
			if (added != workerList.size()) {
				l.debug("added [" + added + "] emplids from list of size [" + workerList.size() + "] - " + result);
			}
			
			return result;

		} catch (ProcessingFaultMsg e) {
			throw new WebServiceException("Workday Processing exception: " + e.getMessage() + " : " + e.getFaultInfo().getDetailMessage());
		} catch (ValidationFaultMsg e) {
			// No not-found check is made here, because this request names no emplid.
			String bigErrorMessage = wdValidationFaultToBigString(e);
			l.debug(bigErrorMessage);
			throw new WebServiceException(bigErrorMessage);
		} catch (Exception e) {
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}

	/**
	 * Builds one message that numbers each error with its message, detail and xpath; for example,
	 * two errors give "[1: m : d : x] [2: m : d : x] " after the fault's own message.
	 */
	private String wdValidationFaultToBigString(ValidationFaultMsg e) {
		StringBuffer errs = new StringBuffer();
		List<ValidationErrorType> errsList = e.getFaultInfo().getValidationError();
		int errCount = 0;
		for (ValidationErrorType thisErr : errsList) {
			errCount++;
			errs.append("[" + errCount + ": " + thisErr.getMessage() + " : " + thisErr.getDetailMessage() + " : " + thisErr.getXpath() + "] ");
		}

		String bigErrorMessage = "Workday Validation exception: " + e.getMessage() + " : " + errs.toString();
		return bigErrorMessage;
    }

	/**
	 * Only the first validation error is examined. The (...)? group accepts exactly three optional
	 * trailing characters, so an xpath ending in "Worker_Reference" or "Employee_Reference[1]"
	 * matches. The second case requires the exact integration-ID message together with an
	 * Employee_Reference xpath.
	 */
	private void throwNotFoundExceptionIfThisMeansEmplidNotFound(ValidationFaultMsg e) throws NotFoundException {
		if (e.getFaultInfo().getValidationError().size() >= 1) {
			String msg = e.getFaultInfo().getValidationError().get(0).getMessage();
			String xpath = e.getFaultInfo().getValidationError().get(0).getXpath();
			
			// these validation errors mean the emplid was not found
			if ((msg.startsWith("Invalid ID value.") && xpath.matches(".*(Employee|Worker)_Reference(...)?"))
				||
				(msg.equals("Employee Reference Integration ID does not exist!") && xpath.matches(".*Employee_Reference(...)?"))) {
				throw new NotFoundException("The emplid was not found in workday.");
			}
		}
	}

	/**
	 * Only the first validation error is examined, by message prefix; if it does not match, the
	 * method returns and the caller falls back to the generic exception.
	 */
	private void throwWorkdayAccountMissingExceptionIfThisMeansWorkdayAccountMissing(ValidationFaultMsg e) throws WorkdayAccountMissingException {
		if (e.getFaultInfo().getValidationError().size() >= 1) {
			String msg = e.getFaultInfo().getValidationError().get(0).getMessage();
			
			if (msg.startsWith("No Workday Account found for referenced Worker.")) {
				throw new WorkdayAccountMissingException("The emplid does not have a workday login account.");
			}
		}
	}
	
	/**
	 * Builds the integration-ID form of an employee reference under system "WD-EMPLID"; the
	 * personal-info lookup uses it directly, and the account update uses it through
	 * toWorkerReferenceTypeFromEmplid.
	 */
	private static EmployeeReferenceType toEmployeeReferenceTypeFromEmplid(String emplid) {
		// wrap emplid value in an integration ID reference for employee_reference
		IDType wdId = new IDType();
	    wdId.setSystemID("WD-EMPLID");
	    wdId.setValue(emplid);

		ExternalIntegrationIDReferenceDataType wdExtId = new ExternalIntegrationIDReferenceDataType();
		wdExtId.setID(wdId);

		EmployeeReferenceType wdEmplRef = new EmployeeReferenceType();
		wdEmplRef.setIntegrationIDReference(wdExtId);
		
	    return wdEmplRef;
	}

	/**
	 * Wraps the integration-ID employee reference in the worker reference that the account update
	 * request takes.
	 */
	private static WorkerReferenceType toWorkerReferenceTypeFromEmplid(String emplid) {
		WorkerReferenceType wdEmplRef = new WorkerReferenceType();
	    wdEmplRef.setEmployeeReference(toEmployeeReferenceTypeFromEmplid(emplid));
		
	    return wdEmplRef;
	}
	
	/**
	 * Puts a single Employee_ID worker object into the request-references list, so each
	 * Get_Workers lookup by emplid asks for exactly one worker.
	 */
	private static WorkerRequestReferencesType toWorkerRequestReferencesTypeFromEmplid(String emplid) {
		WorkerObjectType wObj = toWorkerObjectTypeFromEmplid(emplid);
		
		WorkerRequestReferencesType wdEmplRef = new WorkerRequestReferencesType();
		List<WorkerObjectType> ptrToListOfRefId = wdEmplRef.getWorkerReference();
	    ptrToListOfRefId.add(wObj);
	    
	    return wdEmplRef;
	}
	
	/**
	 * Builds a worker reference holding one ID of type "Employee_ID". The change requests and the
	 * Get_Workers lookups use it, and parseEmplidFromWorkerReference reads the same type back.
	 */
	private static WorkerObjectType toWorkerObjectTypeFromEmplid(String emplid) {
		WorkerObjectIDType wObjId = new WorkerObjectIDType();
		wObjId.setType("Employee_ID");
		wObjId.setValue(emplid);
		
		WorkerObjectType wObj = new WorkerObjectType();
		List<WorkerObjectIDType> ptrToListOf = wObj.getID();
		ptrToListOf.add(wObjId);
		
		return wObj;
	}
	
	/**
	 * Returns the first ID of type Organization_Role_ID. When there is none, it throws a checked
	 * Exception naming the role's descriptor, which the role loop catches and logs so that role is
	 * skipped.
	 */
	private String parseOrgRoleIdFromRoleInfo(OrganizationRoleForWorkerDataType wdRole) throws Exception {
		final String targetType = "Organization_Role_ID";
		for (AssignableRoleObjectIDType thisId : wdRole.getOrganizationRoleReference().getID()) {
			if (thisId.getType().equals(targetType)) {
				return thisId.getValue();
			}
		}

		throw new Exception("org role reference id type [" + targetType + "] missing for: " + wdRole.getOrganizationRoleReference().getDescriptor());
	}
	
	/**
	 * parses the organization reference id for a single assignment block. returns null
	 * if it's not found.
	 */
	private String parseOrgRefIdFromAssignment(OrganizationRoleAssignmentForWorkerDataType wdAssignment) {
		// A null return tells the caller to skip the assignment. A missing role-assigner
		// reference, however, throws a NullPointerException, which the caller's per-role catch
		// handles.
		final String targetType = "Organization_Reference_ID";
		for (RoleAssignerObjectIDType thisId : wdAssignment.getRoleAssignerReference().getID()) {
			if (thisId.getType().equals(targetType)) {
				return thisId.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first Employee_ID in the reference, or null so the paging loop can skip the
	 * worker.
	 */
	private final String parseEmplidFromWorkerReference(WorkerObjectType wdObj) {
		final String targetType = "Employee_ID";
		for (WorkerObjectIDType thisId : wdObj.getID()) {
			if (thisId.getType().equals(targetType)) {
				return thisId.getValue();
			}
		}

		return null;
	}
	
	/**
	 * make a call into the service and get anything at all from it.
	 * if we get back a WS exception throw it, otherwise return the timing
	 * results.
	 * 
	 * @return -- the time it takes to call the service once, in milliseconds
	 */
	public int ping() throws WebServiceException {
		// The timing covers one full account-name lookup for a fixed emplid, including the round
		// trip to the server.
		long start = System.currentTimeMillis();
		
		l.debug(this.getClass() + " ping ...");
		try {
			lookupAccountNameByEmplid("1026737");
		} catch (NotFoundException nfe) {
			l.debug(this.getClass() + " ping -- " + nfe);
		}
		
		long done = System.currentTimeMillis();
		long lElapsed = done - start;
		// Narrowed to int for the return type; the value is in milliseconds.
		int iElapsed = (int)lElapsed;
		l.debug(this.getClass() + " ping : " + iElapsed + "ms");
		return iElapsed;
	}
	
	@Override
	public boolean isValid() {
		// Adds the apiVersion check to the base class's checks; an empty version logs a warning
		// and makes the result false instead of throwing.
		boolean allParamsAreSet = super.isValid();
		
		if (stringIsEmpty(this.apiVersion)) {
			l.warn("isValid(): apiVersion is not set");
			allParamsAreSet = false;
		}
		
		return allParamsAreSet;
	}
}
