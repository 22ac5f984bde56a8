/*
 * Runs a worker-data-changes report for a date window and flattens the result. Each report entry
 * can hold several worker events, and every event becomes its own WorkerDataChangeInfo. That
 * record repeats the entry's emplid and organization reference ID and adds the event's business
 * process type, completion time, effective date, reason, reason category and WID. The constructor
 * sets the report namespace, service name and a timeout that getPort applies to the port. Two
 * private parsers pull a typed ID out of the organization and business-process objects. ping runs
 * a lookup ending at the current time to measure the service.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import report.workday.com.crint148d_worker_data_changes.BusinessProcessTypeObjectIDType;
import report.workday.com.crint148d_worker_data_changes.BusinessProcessTypeObjectType;
import report.workday.com.crint148d_worker_data_changes.OrganizationObjectIDType;
import report.workday.com.crint148d_worker_data_changes.OrganizationObjectType;
import report.workday.com.crint148d_worker_data_changes.ReportEntryType;
import report.workday.com.crint148d_worker_data_changes.ReportParametersType;
import report.workday.com.crint148d_worker_data_changes.ReportPort;
import report.workday.com.crint148d_worker_data_changes.WORKEREVENTType;

public class WdRaasWorkerDataChanges extends WdSoapWebService {

	public WdRaasWorkerDataChanges() 
	{
		super();
		// these Workday-specific constants ... maybe should be configurable ... unsure.
		setNamespace("urn:com.workday.report/CRINT148D-Worker-Data-Changes");
		setServiceName("ReportService");
		// This replaces the 20-second default in WdSoapWebService.
		setTimeoutInMillis(1800000);  // 30 minutes
	}
	
	public ArrayList<WorkerDataChangeInfo> lookupWorkerDataChanges(Date fromDate, Date toDate) 
			throws WebServiceException
	{
		ArrayList<WorkerDataChangeInfo> ret = new ArrayList<WorkerDataChangeInfo>();
		
		// This check runs before the try block, so this exception reaches the caller as is rather
		// than being wrapped by the catch below.
		if ((fromDate == null) || (toDate == null)) {
			throw new WebServiceException("From date and/or To date (required field) was missing!");
		}
		
		try {
			ReportPort r = getPort(ReportPort.class);

			ReportParametersType params = new ReportParametersType();
			params.setFromDateTime(DateFormatConverter.toXmlGregorianCalendar(fromDate));
			params.setThroughDateTime(DateFormatConverter.toXmlGregorianCalendar(toDate));

			List<ReportEntryType> results = r.executeReport(params, null);
			// An entry with no events adds nothing to the result; an entry with three events
			// yields three records that share its emplid and org ID.
			for (ReportEntryType result : results) {
				List<WORKEREVENTType> workerEvents = result.getWORKEREVENT();
				for (WORKEREVENTType workerEvent: workerEvents) {
					WorkerDataChangeInfo info = new WorkerDataChangeInfo();
					// data for this entry
					info.setEmplid(result.getEmployeeID());
					// The org is parsed again for every event rather than once per entry, so one
					// entry can log the missing-org warning several times.
					info.setOrgRefid( parseOrganizationObjectType( result.getSupervisoryOrganization() ) );
					// data for this event
					info.setBusinessProcessType( parseBusinessProcessType( workerEvent.getBusinessProcessType() ) );
					info.setDateTimeCompleted(DateFormatConverter.toDateTime(workerEvent.getDateTimeCompleted()));
					info.setEffdt(DateFormatConverter.toDate(workerEvent.getEffectiveDate()));
					info.setBusinessProcessReason(workerEvent.getBusinessProcessReason());
					info.setBusinessProcessReasonCategory(workerEvent.getBusinessProcessReasonCategory());
					info.setEventWid(workerEvent.getWID());

					ret.add(info);
				}
			}			

			return ret;
		}
		catch (Exception e) {
			// Wrapping keeps a single checked exception type for callers, and the copied stack
			// trace keeps the original failure location.
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace( e.getStackTrace() );
			throw wse;
		}
	}

	/**
	 * Returns the value of the first non-null ID whose type equals "Business_Process_Type"
	 * ignoring case, even when that value is null, because the loop stops at the first match. When
	 * no ID matches it logs a warning and returns null; when o is null it returns null without a
	 * warning.
	 */
	private String parseBusinessProcessType(BusinessProcessTypeObjectType o) {
		String targetType = "Business_Process_Type";
		String value = null;
		boolean found = false;
		if (o != null) { 
			List<BusinessProcessTypeObjectIDType> ids = o.getID();
			for (BusinessProcessTypeObjectIDType id : ids) {
				if ((id != null) && (id.getType().equalsIgnoreCase(targetType)) ) {
					value = id.getValue();
					found = true;
					break;
				}
			}
			if (! found) {
				l.warn("Never found targetType ["+targetType+"] in list of Business Process Types. Defaulting to null.");
			}
		}
		return value;
	}

	/**
	 * This follows the same rule for "Organization_Reference_ID". Unlike the leave-status parser,
	 * it returns null instead of an empty string and stops at a matching entry even when that
	 * entry's value is null.
	 */
	private String parseOrganizationObjectType(OrganizationObjectType org1) {
		String targetType = "Organization_Reference_ID";
		String value = null;
		boolean found = false;
		if (org1 != null) { 
			List<OrganizationObjectIDType> ids = org1.getID();
			for (OrganizationObjectIDType id : ids) {
				if ((id != null) && (id.getType().equalsIgnoreCase(targetType)) ) {
					value = id.getValue();
					found = true;
					break;
				}
			}
			if (! found) {
				l.warn("Never found targetType ["+targetType+"] in list of Organization Reference IDs. Defaulting to null.");
			}
		}
		return value;
	}

	/**
	 * Returns null for a null or empty list and the sole element of a one-element list. A list of
	 * two or more throws WebServiceParseException, naming the first element's class.
	 */
	private <T> T getSingleOptionalEntry(List<T> list) throws WebServiceParseException {
		T foo = null;
		if (list != null) {
			if (list.size() > 1) {
				throw new WebServiceParseException("Parse error: expected 0 or 1 elements of type "+
						list.get(0).getClass()+", got "+list.size()+"!");
			}
			if (list.size() > 0) {
				foo = list.get(0);
			}
		}
		return foo;
	}

	/**
	 * Same rules as getSingleOptionalEntry, except that two or more elements only log a warning
	 * and the first element is returned.
	 */
	private <T> T getSingleOptionalEntryWarnOnFail(List<T> list) {
		T foo = null;
		if (list != null) {
			if (list.size() > 1) {
				l.warn("Parse inconsistency: expected 0 or 1 elements of type "+list.get(0).getClass()+
						", got "+list.size()+"! Proceeding anyway.");
			}
			if (list.size() > 0) {
				foo = list.get(0);
			}
		}
		return foo;
	}
	
	public int ping() throws WebServiceException {
		
		long lElapsed;
		int iElapsed;
		// The clock runs around one full lookup; the records are discarded and only the elapsed
		// milliseconds are returned.
		long start = System.currentTimeMillis();
		long done;
		l.debug(getClass()+" ping ...");
		// Both dates are taken at nearly the same instant, so the report window is at most a few
		// milliseconds wide.
		lookupWorkerDataChanges( new Date() , new Date() );
		done = System.currentTimeMillis();
		lElapsed = done - start;
		iElapsed = (int)lElapsed;
		l.debug(getClass()+" ping : "+iElapsed+"ms");
		return iElapsed;
	}
}
