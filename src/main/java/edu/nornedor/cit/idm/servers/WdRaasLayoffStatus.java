/*
 * Runs a Workday layoff-status report without parameters and turns each entry into a
 * WdDelayedDeprovInfo. Each record holds the employee ID, supervisory organization reference ID,
 * layoff date and last termination date. parseOrgRefid picks the organization's reference ID out
 * of its ID list. ping times a full lookup and logs how many records came back.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;

import report.workday.com.crint148q_layoff_status.OrganizationObjectIDType;
import report.workday.com.crint148q_layoff_status.OrganizationObjectType;
import report.workday.com.crint148q_layoff_status.ReportEntryType;
import report.workday.com.crint148q_layoff_status.ReportParametersType;
import report.workday.com.crint148q_layoff_status.ReportPort;

public class WdRaasLayoffStatus extends WdSoapWebService {

    public WdRaasLayoffStatus() {
        setNamespace("urn:com.workday.report/CRINT148Q_Layoff_Status");
        setServiceName("ReportService");
        // 900,000 milliseconds is 15 minutes.
        setTimeoutInMillis(900000);
    }

    /**
     * web service for getting the layoff status of workers, with their supervisory org and layoff/termination dates.
     * @return list of WdDelayedDeprovInfo records, or empty list
     * @throws edu.nornedor.cit.idm.servers.WebServiceException
     */
    public List<WdDelayedDeprovInfo> lookupLayoffStatus() throws WebServiceException {
        List<WdDelayedDeprovInfo> list = new ArrayList<WdDelayedDeprovInfo>();
        try {
            ReportPort r = getPort(ReportPort.class);

            // No fields are set, so no date range or employee filter is passed to the report.
            ReportParametersType params = new ReportParametersType();
            List<ReportEntryType> results = r.executeReport(params, null);
            // One record per entry, in report order; an entry with a null supervisory organization
            // still yields a record, with an empty org reference ID.
            for (ReportEntryType result : results) {
                WdDelayedDeprovInfo info = new WdDelayedDeprovInfo();
                info.setEmplid(result.getEmployeeID());
                info.setOrgRefid(parseOrgRefid(result.getSupervisoryOrganization()));
                info.setLayoffOrLeaveDate(DateFormatConverter.toDate(result.getLayoffDate()));
                info.setLastTerminationDate(DateFormatConverter.toDate(result.getLastTerminationDate()));
                list.add(info);
            }
        } catch (Exception e) {
            WebServiceException wse = new WebServiceException(e);
            wse.setStackTrace(e.getStackTrace());
            throw wse;
        }
        return list;
    }


    /**
     * Returns the first non-null value of an ID whose type equals Organization_Reference_ID,
     * ignoring case. A matching ID with a null value is skipped and the search continues. With no
     * match, or a null org, it warns and returns an empty string rather than null.
     */
    private String parseOrgRefid(OrganizationObjectType orgObj) {
        String targetType = "Organization_Reference_ID";
        if (orgObj != null) {
            List<OrganizationObjectIDType> ids = orgObj.getID();
            for (OrganizationObjectIDType id : ids) {
                if ((id != null) && (id.getType().equalsIgnoreCase(targetType))) {
                    if (id.getValue() != null) {
                        return id.getValue();
                    }
                }
            }
        }
        l.warn("Never found targetType [" + targetType + "] in list of OrganizationObjectIDType for org [" + (orgObj == null ? null : orgObj.getDescriptor()) + "].");
        return "";
    }

    /**
     * Unlike the date-range services, this ping runs the same unparameterized report as
     * lookupLayoffStatus and returns its elapsed milliseconds.
     */
    public int ping() throws WebServiceException, NotFoundException {
        Stopwatch timer = new Stopwatch();
        timer.tic();

        List<WdDelayedDeprovInfo> recs = lookupLayoffStatus();

        int elapsed = timer.toc();
        l.debug("ping; found " + recs.size() + " layoff status records in " + elapsed + "ms");
        return elapsed;
    }

}
