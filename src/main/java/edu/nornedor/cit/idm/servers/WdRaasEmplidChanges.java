/*
 * Runs a Workday report of workers whose employee ID changed between two dates and returns one
 * WorkerDataChangeInfo per report entry. Only the employee ID is filled in; business process type,
 * completion time and effective date are explicitly set to null. ping times a lookup over the
 * current instant.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import report.workday.com.crint148e_worker_employeeid_changes.ReportEntryType;
import report.workday.com.crint148e_worker_employeeid_changes.ReportParametersType;
import report.workday.com.crint148e_worker_employeeid_changes.ReportPort;

public class WdRaasEmplidChanges extends WdSoapWebService {

    public WdRaasEmplidChanges() {
        setNamespace("urn:com.workday.report/CRINT148E-Worker-EmployeeID-Changes");
        setServiceName("ReportService");
        // 900,000 milliseconds is 15 minutes.
        setTimeoutInMillis(900000);
    }

    /**
     * web service for getting the list of workers whose employee ID changed in the given date range.
     *
     * @param  fromDate
     * @param  toDate
     * @return workerDataChange records, or empty new ArrayList<WorkerDataChangeInfo>() if nothing happens
     * @throws edu.nornedor.cit.idm.servers.WebServiceException
     */
    public ArrayList<WorkerDataChangeInfo> lookupEmplidChanges(Date fromDate, Date toDate) throws WebServiceException {
        ArrayList<WorkerDataChangeInfo> ret = new ArrayList<WorkerDataChangeInfo>();
        // Both dates are required; if either is null, the else branch throws before a port is
        // obtained.
        if ((fromDate != null) && (toDate != null) ) {
            try {
                ReportPort r = getPort(ReportPort.class);

                ReportParametersType params = new ReportParametersType();
                params.setFromDateTime(DateFormatConverter.toXmlGregorianCalendar(fromDate));
                params.setThroughDateTime(DateFormatConverter.toXmlGregorianCalendar(toDate));

                List<ReportEntryType> results = r.executeReport(params, null);

                // Entries are copied in report order with no filtering or de-duplication, so an
                // employee ID the report repeats appears more than once.
                for (Iterator<ReportEntryType> it = results.iterator(); it.hasNext();) {
                    ReportEntryType result = it.next();
                    WorkerDataChangeInfo info = new WorkerDataChangeInfo();

                    info.setEmplid(result.getEmployeeID());
                    info.setBusinessProcessType(null);
                    info.setDateTimeCompleted(null);
                    info.setEffdt(null);
                    ret.add(info);
                }
            } catch (Exception e) {
                WebServiceException wse = new WebServiceException(e);
                wse.setStackTrace(e.getStackTrace());
                throw wse;
            }
        } else {
            throw new WebServiceException("From date and/or To date (required field) was missing!");
        }
        return ret;
    }

    /**
     * Returns the elapsed milliseconds of a today-to-today lookup; the results are discarded.
     */
    public int ping() throws WebServiceException {
        // ping by doing a date range lookup of today to today
        long start = System.currentTimeMillis();

        l.debug(getClass() + " ping ...");
        lookupEmplidChanges(new Date(), new Date());

        long done = System.currentTimeMillis();
        long lElapsed = done - start;
        int iElapsed = (int) lElapsed;
        l.debug(getClass() + " ping : " + iElapsed + "ms");
        return iElapsed;
    }
}
