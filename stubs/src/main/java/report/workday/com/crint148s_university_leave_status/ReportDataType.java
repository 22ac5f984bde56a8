// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
package report.workday.com.crint148s_university_leave_status;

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
