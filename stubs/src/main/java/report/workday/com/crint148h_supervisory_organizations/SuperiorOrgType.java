// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Superior_OrgType", propOrder = {"superiorOrgRefID"})
public class SuperiorOrgType {

    @XmlElement(name = "Superior_Org_Ref_ID")
    protected String superiorOrgRefID;

    public String getSuperiorOrgRefID() {
        return superiorOrgRefID;
    }

    public void setSuperiorOrgRefID(String value) {
        this.superiorOrgRefID = value;
    }
}
