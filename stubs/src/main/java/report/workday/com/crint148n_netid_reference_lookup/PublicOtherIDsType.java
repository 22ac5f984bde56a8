// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148N_NetID_Reference_Lookup report WSDL.
package report.workday.com.crint148n_netid_reference_lookup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Public_Other_I_DsType", propOrder = {"netID", "netIDReferenceID"})
public class PublicOtherIDsType {

    @XmlElement(name = "NetID")
    protected String netID;
    @XmlElement(name = "NetID_Reference_ID")
    protected String netIDReferenceID;

    public String getNetID() {
        return netID;
    }

    public void setNetID(String value) {
        this.netID = value;
    }

    public String getNetIDReferenceID() {
        return netIDReferenceID;
    }

    public void setNetIDReferenceID(String value) {
        this.netIDReferenceID = value;
    }
}
