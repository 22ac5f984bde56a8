// Stands in for the Workday report (RaaS) client port interface that wsimport generated from the CRINT148Q_Layoff_Status report WSDL.
package report.workday.com.crint148q_layoff_status;

import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Report_Port", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status")
public interface ReportPort {

    @WebMethod(operationName = "Execute_Report")
    @WebResult(name = "Report_Entry", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status")
    @RequestWrapper(localName = "Execute_Report", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status", className = "report.workday.com.crint148q_layoff_status.ExecuteReportType")
    @ResponseWrapper(localName = "Report_Data", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status", className = "report.workday.com.crint148q_layoff_status.ReportDataType")
    public List<ReportEntryType> executeReport(
        @WebParam(name = "Report_Parameters", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status")
        ReportParametersType reportParameters,
        @WebParam(name = "Response_Filter", targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status")
        ResponseFilterType responseFilter);
}
