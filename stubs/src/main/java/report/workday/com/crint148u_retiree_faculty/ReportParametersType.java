// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148U_Retiree_Faculty report WSDL.
package report.workday.com.crint148u_retiree_faculty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {})
public class ReportParametersType {

}
