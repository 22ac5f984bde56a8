/*
 * Fetches the business-process events rescinded on one date from a remote SOAP report and keeps,
 * as rescind records, only the entries whose status reads Rescinded. Two private helpers each pick
 * one typed ID out of the event object and the process-type object, returning null when it is
 * absent. The constructor allows 30 minutes (1,800,000 ms) per call, and ping times a lookup for
 * the current date.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import report.workday.com.crint148p.BusinessProcessTypeObjectIDType;
import report.workday.com.crint148p.BusinessProcessTypeObjectType;
import report.workday.com.crint148p.EventObjectIDType;
import report.workday.com.crint148p.EventObjectType;
import report.workday.com.crint148p.ReportEntryType;
import report.workday.com.crint148p.ReportParametersType;
import report.workday.com.crint148p.ReportPort;

public class WdRaasRescinds extends WdSoapWebService {
	/**
	 * The status is compared ignoring case, so rescinded or RESCINDED also match.
	 */
	public static final String STATUS_RESCINDED = "Rescinded";

	public WdRaasRescinds() {
		setNamespace("urn:com.workday.report/CRINT148P");
		setServiceName("ReportService");
		setTimeoutInMillis(30 * 60 * 1000);
	}
	
	public List<WorkdayEventRescindInfo> lookupRescinds(Date rescindedOnDate) throws WebServiceException {
		List<WorkdayEventRescindInfo> rescinds = new ArrayList<WorkdayEventRescindInfo>();
		// The date is checked before any port is obtained, so a null date makes no remote call at
		// all.
		if(rescindedOnDate == null) {
			throw new WebServiceException("Rescinded-on date (required field) was missing!");
		}

		try {
			ReportPort port = this.getPort(ReportPort.class);
			ReportParametersType params = new ReportParametersType();
			params.setDateRescinded(DateFormatConverter.toXmlGregorianCalendar(rescindedOnDate));
			List<ReportEntryType> results = port.executeReport(params, null);
			for(ReportEntryType result : results) {
				// emplid defaults to empty, so an entry without a worker still yields a record;
				// such records are kept and only noted.
				String emplid = "";
				if(result.getWorker() != null) {
					emplid = result.getWorker().getEmployeeID();
				}
				String eventWid = this.parseEventWid(result.getBusinessProcessEvent());
				String bpType = this.parseBusinessProcessType(result.getBusinessProcessType());
				Date statusDateTime = DateFormatConverter.toDateTime(result.getStatusDateTimeStamp());
				// statusDateTime appears only in the message for non-rescind rows. The record's
				// completion time comes from the rescind date instead.
				Date rescindDate = DateFormatConverter.toDate(result.getDateRescinded());
				
				if(STATUS_RESCINDED.equalsIgnoreCase(result.getStatus())) {
					WorkdayEventRescindInfo rescindInfo = new WorkdayEventRescindInfo();
					rescindInfo.setBusinessProcessType(bpType);
					rescindInfo.setEventWid(eventWid);
					rescindInfo.setEmplid(emplid);
					rescindInfo.setDateTimeCompleted(rescindDate);
					rescinds.add(rescindInfo);
					
					//an empty emplid is unusual but accepted
					if(emplid.isEmpty())
						l.info("rescind event with empty emplid (it is ok but it's unusual): "+rescindInfo);
				}
				else {
					//not a rescind: warn and keep going
					String msg = "Got a non-rescind (according to \"Status\" field) in the rescinds business process! Additional info: emplid:"+emplid
							+" bpType:"+bpType+" eventWid:"+eventWid+" statusDt:"+statusDateTime+" status:"+result.getStatus();
					l.warn(msg);
				}
			}
		} catch(Exception e) {
			// Any failure, including one raised while converting a single entry, discards the
			// partial list and surfaces as a WebServiceException with the original stack trace.
			WebServiceException wse = new WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
		return rescinds;
	}
	
	/**
	 * Returns the value of the first ID typed WID, ignoring case. It returns null when the event
	 * is null or has no such ID, and warns only in the second case.
	 */
	private String parseEventWid(EventObjectType eventObj) {
		String targetType = "WID";  
		String value = null;
		boolean found = false;
		if (eventObj != null) {
			List<EventObjectIDType> ids = eventObj.getID();
			for (EventObjectIDType id : ids) {
				if (id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}			
			// no match against target type.
			if (!found) {
				l.warn("Never found targetType [" +targetType+"] in list of Business Process Event IDs. Defaulting to null.");
			}
		}
		return value;
	}
	
	/**
	 * Does the same scan as parseEventWid, but for the Business_Process_Type ID of the
	 * process-type object.
	 */
	private String parseBusinessProcessType(BusinessProcessTypeObjectType bpObj) {
		String targetType = "Business_Process_Type";
		String value = null;
		boolean found = false;
		if (bpObj != null) {
			List<BusinessProcessTypeObjectIDType> ids = bpObj.getID();
			for (BusinessProcessTypeObjectIDType id : ids) {
				if (id != null && id.getType().equalsIgnoreCase(targetType)) {
					value = id.getValue();
					found = true;
					break;
				}
			}
			// no match against target type.
			if (!found) {
				l.warn("Never found targetType ["+targetType+"] in list of Business Process Types. Defaulting to null.");
			}
		}
		return value;
	}
	
	public int ping()  throws WebServiceException  {
		long	t1, t2, lElapsed;
		int		iElapsed;
		t1 = System.currentTimeMillis();
		l.debug(this.getClass() + " ping ...");
		this.lookupRescinds( new Date() );
		t2 = System.currentTimeMillis();
		lElapsed = (t2 - t1);
		// The long difference is narrowed to int. For example, t1=1000 and t2=1350 give 350. int
		// holds spans only up to about 24.8 days of milliseconds.
		iElapsed = (int)lElapsed;
		l.debug(this.getClass() + " ping : " + iElapsed + "ms");
		return iElapsed;
	}
}
