// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"organizationReferenceID", "organizationName", "organizationCode", "inactive", "organizationLevelFromTop", "manager", "managersAssignedPosition", "organizationSubtype", "superiorOrg", "organizationDescription", "member", "owner"})
public class ReportEntryType {

    @XmlElement(name = "Organization_Reference_ID")
    protected String organizationReferenceID;
    @XmlElement(name = "Organization_Name")
    protected String organizationName;
    @XmlElement(name = "Organization_Code")
    protected String organizationCode;
    @XmlElement(name = "Inactive")
    protected Boolean inactive;
    @XmlElement(name = "Organization_Level_From_Top")
    protected BigDecimal organizationLevelFromTop;
    @XmlElement(name = "Manager")
    protected ManagerType manager;
    @XmlElement(name = "Managers_Assigned_Position")
    protected List<ManagersAssignedPositionType> managersAssignedPosition;
    @XmlElement(name = "Organization_Subtype")
    protected OrganizationSubtypeObjectType organizationSubtype;
    @XmlElement(name = "Superior_Org")
    protected SuperiorOrgType superiorOrg;
    @XmlElement(name = "Organization_Description")
    protected OrganizationObjectType organizationDescription;
    @XmlElement(name = "Member")
    protected List<MemberType> member;
    @XmlElement(name = "Owner")
    protected OwnerType owner;

    public String getOrganizationReferenceID() {
        return organizationReferenceID;
    }

    public void setOrganizationReferenceID(String value) {
        this.organizationReferenceID = value;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String value) {
        this.organizationName = value;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public void setOrganizationCode(String value) {
        this.organizationCode = value;
    }

    public Boolean isInactive() {
        return inactive;
    }

    public void setInactive(Boolean value) {
        this.inactive = value;
    }

    public BigDecimal getOrganizationLevelFromTop() {
        return organizationLevelFromTop;
    }

    public void setOrganizationLevelFromTop(BigDecimal value) {
        this.organizationLevelFromTop = value;
    }

    public ManagerType getManager() {
        return manager;
    }

    public void setManager(ManagerType value) {
        this.manager = value;
    }

    public List<ManagersAssignedPositionType> getManagersAssignedPosition() {
        if (managersAssignedPosition == null) {
            managersAssignedPosition = new ArrayList<ManagersAssignedPositionType>();
        }
        return this.managersAssignedPosition;
    }

    public OrganizationSubtypeObjectType getOrganizationSubtype() {
        return organizationSubtype;
    }

    public void setOrganizationSubtype(OrganizationSubtypeObjectType value) {
        this.organizationSubtype = value;
    }

    public SuperiorOrgType getSuperiorOrg() {
        return superiorOrg;
    }

    public void setSuperiorOrg(SuperiorOrgType value) {
        this.superiorOrg = value;
    }

    public OrganizationObjectType getOrganizationDescription() {
        return organizationDescription;
    }

    public void setOrganizationDescription(OrganizationObjectType value) {
        this.organizationDescription = value;
    }

    public List<MemberType> getMember() {
        if (member == null) {
            member = new ArrayList<MemberType>();
        }
        return this.member;
    }

    public OwnerType getOwner() {
        return owner;
    }

    public void setOwner(OwnerType value) {
        this.owner = value;
    }
}
