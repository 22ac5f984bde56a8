// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_DataType", propOrder = {"reportEntry"})
public class ReportDataType {

    @XmlElement(name = "Report_Entry")
    protected List<ReportEntryType> reportEntry;

    public List<ReportEntryType> getReportEntry() {
        if (reportEntry == null) {
            reportEntry = new ArrayList<ReportEntryType>();
        }
        return this.reportEntry;
    }
}
