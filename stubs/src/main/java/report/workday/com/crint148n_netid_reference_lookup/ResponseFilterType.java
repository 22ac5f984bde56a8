// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148N_NetID_Reference_Lookup report WSDL.
package report.workday.com.crint148n_netid_reference_lookup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Response_FilterType", propOrder = {})
public class ResponseFilterType {

}
