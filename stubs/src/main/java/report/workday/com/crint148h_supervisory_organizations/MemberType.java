// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemberType", propOrder = {"memberEmployeeID", "memberName"})
public class MemberType {

    @XmlElement(name = "Member_Employee_ID")
    protected String memberEmployeeID;
    @XmlElement(name = "Member_Name")
    protected String memberName;

    public String getMemberEmployeeID() {
        return memberEmployeeID;
    }

    public void setMemberEmployeeID(String value) {
        this.memberEmployeeID = value;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String value) {
        this.memberName = value;
    }
}
