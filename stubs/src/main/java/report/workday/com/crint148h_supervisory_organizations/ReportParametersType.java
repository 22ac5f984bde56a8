// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {"organization"})
public class ReportParametersType {

    @XmlElement(name = "Organization")
    protected OrganizationObjectType organization;

    public OrganizationObjectType getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationObjectType value) {
        this.organization = value;
    }
}
