// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q_Layoff_Status report WSDL.
package report.workday.com.crint148q_layoff_status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Response_FilterType", propOrder = {})
public class ResponseFilterType {

}
