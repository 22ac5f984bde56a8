// Stands in for the Workday report (RaaS) client port interface that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
package report.workday.com.crint148s_university_leave_status;

import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Report_Port", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status")
public interface ReportPort {

    @WebMethod(operationName = "Execute_Report")
    @WebResult(name = "Report_Entry", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status")
    @RequestWrapper(localName = "Execute_Report", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status", className = "report.workday.com.crint148s_university_leave_status.ExecuteReportType")
    @ResponseWrapper(localName = "Report_Data", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status", className = "report.workday.com.crint148s_university_leave_status.ReportDataType")
    public List<ReportEntryType> executeReport(
        @WebParam(name = "Report_Parameters", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status")
        ReportParametersType reportParameters,
        @WebParam(name = "Response_Filter", targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status")
        ResponseFilterType responseFilter);
}
