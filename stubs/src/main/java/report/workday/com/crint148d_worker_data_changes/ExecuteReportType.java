// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148D-Worker-Data-Changes report WSDL.
package report.workday.com.crint148d_worker_data_changes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Execute_ReportType", propOrder = {"reportParameters", "responseFilter"})
public class ExecuteReportType {

    @XmlElement(name = "Report_Parameters")
    protected ReportParametersType reportParameters;
    @XmlElement(name = "Response_Filter")
    protected ResponseFilterType responseFilter;

    public ReportParametersType getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(ReportParametersType value) {
        this.reportParameters = value;
    }

    public ResponseFilterType getResponseFilter() {
        return responseFilter;
    }

    public void setResponseFilter(ResponseFilterType value) {
        this.responseFilter = value;
    }
}
