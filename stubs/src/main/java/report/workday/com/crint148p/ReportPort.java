// Stands in for the Workday report (RaaS) client port interface that wsimport generated from the CRINT148P report WSDL.
package report.workday.com.crint148p;

import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Report_Port", targetNamespace = "urn:com.workday.report/CRINT148P")
public interface ReportPort {

    @WebMethod(operationName = "Execute_Report")
    @WebResult(name = "Report_Entry", targetNamespace = "urn:com.workday.report/CRINT148P")
    @RequestWrapper(localName = "Execute_Report", targetNamespace = "urn:com.workday.report/CRINT148P", className = "report.workday.com.crint148p.ExecuteReportType")
    @ResponseWrapper(localName = "Report_Data", targetNamespace = "urn:com.workday.report/CRINT148P", className = "report.workday.com.crint148p.ReportDataType")
    public List<ReportEntryType> executeReport(
        @WebParam(name = "Report_Parameters", targetNamespace = "urn:com.workday.report/CRINT148P")
        ReportParametersType reportParameters,
        @WebParam(name = "Response_Filter", targetNamespace = "urn:com.workday.report/CRINT148P")
        ResponseFilterType responseFilter);
}
