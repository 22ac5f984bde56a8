// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
package report.workday.com.crint148s_university_leave_status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {})
public class ReportParametersType {

}
