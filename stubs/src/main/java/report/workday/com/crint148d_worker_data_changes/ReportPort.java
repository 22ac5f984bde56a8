// Stands in for the Workday report (RaaS) client port interface that wsimport generated from the CRINT148D-Worker-Data-Changes report WSDL.
package report.workday.com.crint148d_worker_data_changes;

import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Report_Port", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes")
public interface ReportPort {

    @WebMethod(operationName = "Execute_Report")
    @WebResult(name = "Report_Entry", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes")
    @RequestWrapper(localName = "Execute_Report", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes", className = "report.workday.com.crint148d_worker_data_changes.ExecuteReportType")
    @ResponseWrapper(localName = "Report_Data", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes", className = "report.workday.com.crint148d_worker_data_changes.ReportDataType")
    public List<ReportEntryType> executeReport(
        @WebParam(name = "Report_Parameters", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes")
        ReportParametersType reportParameters,
        @WebParam(name = "Response_Filter", targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes")
        ResponseFilterType responseFilter);
}
