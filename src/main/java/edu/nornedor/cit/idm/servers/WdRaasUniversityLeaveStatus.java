/*
 * Runs a leave-status report through the SOAP base class and turns each report row into a
 * WdDelayedDeprovInfo with the emplid, an organization reference ID and two converted dates. The
 * constructor sets the report's namespace, service name and timeout. The service itself is created
 * lazily when lookupUniversityLeaveStatus first calls getPort, so domain and endpoint must be set
 * before any lookup. Rows are mapped in list order. parseOrgRefid picks the ID out of each row's
 * supervisory organization, and ping times one full lookup.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;

import report.workday.com.crint148s_university_leave_status.OrganizationObjectIDType;
import report.workday.com.crint148s_university_leave_status.OrganizationObjectType;
import report.workday.com.crint148s_university_leave_status.ReportEntryType;
import report.workday.com.crint148s_university_leave_status.ReportParametersType;
import report.workday.com.crint148s_university_leave_status.ReportPort;

public class WdRaasUniversityLeaveStatus extends WdSoapWebService {

	public WdRaasUniversityLeaveStatus() {
		super();
		// these Workday-specific constants ... maybe should be configurable ... unsure.
		setNamespace("urn:com.workday.report/CRINT148S_University_Leave_Status");
		setServiceName("ReportService");
		// This replaces the base class's 20-second default, and getPort applies it as both the
		// connect and the request timeout each time it builds a port.
		setTimeoutInMillis(900000);  // 15 minutes
	}
	
	public List<WdDelayedDeprovInfo> lookupUniversityLeaveStatus() 
			throws WebServiceException
	{
		List<WdDelayedDeprovInfo> list = new ArrayList<WdDelayedDeprovInfo>();
		try {
			ReportPort r = getPort(ReportPort.class);

			ReportParametersType params = new ReportParametersType();
			// No parameters are set, so the report runs with whatever defaults the service
			// applies.
			List<ReportEntryType> results = r.executeReport(params, null);
			for (ReportEntryType parse : results) {
				WdDelayedDeprovInfo info = new WdDelayedDeprovInfo();
				info.setEmplid(parse.getEmployeeID());
				info.setOrgRefid( parseOrgRefid( parse.getSupervisoryOrganization() ) );
				info.setLayoffOrLeaveDate( DateFormatConverter.toDate( parse.getLayoffDate() ) );
				info.setLastTerminationDate( DateFormatConverter.toDate( parse.getLastTerminationDate() ) );
				list.add(info);
			}
			return list;
		}
		catch (Exception e) {
			WebServiceException wse = new WebServiceException(e);
			// Any failure, including one from date conversion or org parsing, is wrapped here;
			// copying the stack trace makes the wrapper point at the real failure site rather than
			// this catch block.
			wse.setStackTrace( e.getStackTrace() );
			throw wse;
		}
	}

	/**
	 * Returns the first non-null ID whose type matches case-insensitively and whose value is
	 * non-null, so a matching entry with a null value is skipped and a later one can still win.
	 * Returns the empty string, never null, when org is null or nothing qualifies. For example,
	 * IDs [organization_reference_id=null, Organization_Reference_ID=SO-12] yield "SO-12".
	 */
	private String parseOrgRefid(OrganizationObjectType org) {
		String targetType = "Organization_Reference_ID";
		String value = "";
		if (org != null) { 
			List<OrganizationObjectIDType> ids = org.getID();
			for (OrganizationObjectIDType id : ids) {
				if ((id != null) && (id.getType().equalsIgnoreCase(targetType)) ) {
					if (id.getValue() != null) {
						value = id.getValue();
						return value;
					}	
				}
			}
			// didn't return
			l.warn("Never found targetType [" + targetType + "] in list of OrganizationObjectIDType "
					+ "for org [" + org.getDescriptor() + "].");
		}
			
		return value;
	}

	public int ping() throws WebServiceException, NotFoundException {
		Stopwatch timer = new Stopwatch();
		timer.tic();
		List<WdDelayedDeprovInfo> recs = lookupUniversityLeaveStatus();
		int extime = timer.toc();
		l.debug("ping; found " + recs.size() + " university leave status records in "+extime+"ms");
		return extime;
	}
	
}
