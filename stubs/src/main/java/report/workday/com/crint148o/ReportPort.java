// Stands in for the Workday report (RaaS) client port interface that wsimport generated from the CRINT148O report WSDL.
package report.workday.com.crint148o;

import java.util.List;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "Report_Port", targetNamespace = "urn:com.workday.report/CRINT148O")
public interface ReportPort {

    @WebMethod(operationName = "Execute_Report")
    @WebResult(name = "Report_Entry", targetNamespace = "urn:com.workday.report/CRINT148O")
    @RequestWrapper(localName = "Execute_Report", targetNamespace = "urn:com.workday.report/CRINT148O", className = "report.workday.com.crint148o.ExecuteReportType")
    @ResponseWrapper(localName = "Report_Data", targetNamespace = "urn:com.workday.report/CRINT148O", className = "report.workday.com.crint148o.ReportDataType")
    public List<ReportEntryType> executeReport(
        @WebParam(name = "Report_Parameters", targetNamespace = "urn:com.workday.report/CRINT148O")
        ReportParametersType reportParameters,
        @WebParam(name = "Response_Filter", targetNamespace = "urn:com.workday.report/CRINT148O")
        ResponseFilterType responseFilter)
        throws ValidationFaultMsg;
}
