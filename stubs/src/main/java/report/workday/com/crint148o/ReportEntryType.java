// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148O report WSDL.
package report.workday.com.crint148o;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"organizationRoleID", "member"})
public class ReportEntryType {

    @XmlElement(name = "Organization_Role_ID")
    protected String organizationRoleID;
    @XmlElement(name = "Member")
    protected List<WorkerObjectType> member;

    public String getOrganizationRoleID() {
        return organizationRoleID;
    }

    public void setOrganizationRoleID(String value) {
        this.organizationRoleID = value;
    }

    public List<WorkerObjectType> getMember() {
        if (member == null) {
            member = new ArrayList<WorkerObjectType>();
        }
        return this.member;
    }
}
