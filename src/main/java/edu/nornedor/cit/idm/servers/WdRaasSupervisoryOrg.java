/*
 * Loads supervisory organizations from a remote SOAP report, starting from a given root org
 * reference ID. Each returned entry becomes a WdOrgInfo holding its manager, first manager
 * position, subtype, superior org, description, members and at most one owner. Every member and
 * owner record carries its org's reference ID. Any failure while building the list discards it and
 * becomes a WebServiceException, and ping times a lookup of the first configured root org.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgMemberInfo;
import edu.nornedor.cit.idm.data.WdOrgOwnerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import report.workday.com.crint148h_supervisory_organizations.ManagerType;
import report.workday.com.crint148h_supervisory_organizations.ManagersAssignedPositionType;
import report.workday.com.crint148h_supervisory_organizations.MemberType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationObjectIDType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationObjectType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationSubtypeObjectIDType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationSubtypeObjectType;
import report.workday.com.crint148h_supervisory_organizations.OwnerType;
import report.workday.com.crint148h_supervisory_organizations.ReportEntryType;
import report.workday.com.crint148h_supervisory_organizations.ReportParametersType;
import report.workday.com.crint148h_supervisory_organizations.ReportPort;
import report.workday.com.crint148h_supervisory_organizations.SuperiorOrgType;

public class WdRaasSupervisoryOrg extends WdSoapWebService {
    public WdRaasSupervisoryOrg() {
        setNamespace("urn:com.workday.report/CRINT148H-Supervisory-Organizations");
        setServiceName("ReportService");
        setTimeoutInMillis(15 * 60 * 1000);
    }

    /**
     * The root org is passed as one ID of type Organization_Reference_ID, and one WdOrgInfo is
     * produced per report entry, in report order.
     */
    public ArrayList<WdOrgInfo> lookupOrgData(String rootOrg) throws WebServiceException {
        ArrayList<WdOrgInfo> orgs = new ArrayList<WdOrgInfo>();
        try {
            ReportPort port = this.getPort(ReportPort.class);

            //prepare the report parameters
			OrganizationObjectIDType orgId = new OrganizationObjectIDType();
			orgId.setType("Organization_Reference_ID");
			orgId.setValue(rootOrg);

			OrganizationObjectType orgObj = new OrganizationObjectType();
			orgObj.getID().add(orgId);

			ReportParametersType params = new ReportParametersType();
			params.setOrganization(orgObj);
			List<ReportEntryType> results = port.executeReport(params, null);

            //build the org info for every report entry
			Iterator<ReportEntryType> resultsIt = results.iterator();
			while (resultsIt.hasNext()) {
				ReportEntryType entry = resultsIt.next();

				WdOrgInfo info = new WdOrgInfo();

				String refID = entry.getOrganizationReferenceID();
                info.setRefid(refID);
                info.setName(entry.getOrganizationName());
                info.setOrgCode(entry.getOrganizationCode());
                info.setInactive(entry.isInactive());
                // The level from top must be present. Calling intValue on a missing value throws,
                // and the catch below turns that into a WebServiceException for the whole lookup.
                info.setLevel_from_top(entry.getOrganizationLevelFromTop().intValue());

                ManagerType manager = entry.getManager();
                if ( manager != null ) {
                    info.setManager_emplid(manager.getManagerEmployeeID());
                }

                // A null list and an empty list are treated alike: in both cases no manager
                // position is set.
                if ( (entry.getManagersAssignedPosition() != null) && (entry.getManagersAssignedPosition().size() > 0)) {
                    //only one position ID is needed; the first one is taken

                    if (entry.getManagersAssignedPosition().size() > 1) {
                        // Collects every position ID for the message, each followed by a
                        // semicolon; for example, P1 and P2 give P1;P2;.
                        String posString = "";
                        for (ManagersAssignedPositionType posType : entry.getManagersAssignedPosition()) {
                            posString += posType.getManagerPositionID() + ";";
                        }
                        l.warn("more than one managerAssignedPosition ["+posString+"], taking first one, for org: " + info);
                    }
                    // With several positions the first in report order wins; for example, [P1, P2]
                    // sets P1.
                    info.setManager_positionid(entry.getManagersAssignedPosition().get(0).getManagerPositionID());
                } else {
                    l.debug("org has no manager assigned position: " + info);
                }

                OrganizationSubtypeObjectType subtype = entry.getOrganizationSubtype();
                if ( subtype != null ) {
                    // Only the Organization_Subtype_ID value is kept. The subtype is left unset
                    // when the entry has no subtype, and it is set to null when no ID of that type
                    // exists.
                    info.setSubtype(parseSubtypeFromOrganizationSubjectObjectIDType(subtype));
                }

                SuperiorOrgType superiorOrg = entry.getSuperiorOrg();
                if ( superiorOrg != null ) {
                    info.setSuperior_refid(superiorOrg.getSuperiorOrgRefID());
                }

                OrganizationObjectType orgObject = entry.getOrganizationDescription();
                if(orgObject != null) {
                    info.setDescription(orgObject.getDescriptor());
                }

                //parse the members to the WdOrgInfo.members list
                ArrayList<WdOrgMemberInfo> orgMembers = new ArrayList<WdOrgMemberInfo>();
                // A null member list still ends with an empty list being set on the org, never
                // null.
                List<MemberType> members = entry.getMember();
                if (members != null) {
                    Iterator<MemberType> membersIt = members.iterator();
                    while (membersIt.hasNext()) {
                        WdOrgMemberInfo memberInfo = new WdOrgMemberInfo();
                        MemberType member = membersIt.next();

                        memberInfo.setRefid(refID);
                        memberInfo.setEmplid(member.getMemberEmployeeID());
                        memberInfo.setName(member.getMemberName());

                        orgMembers.add(memberInfo);
                    }
                }
                info.setMembers(orgMembers);

                //parse the org owner to the WdOrgInfo.owners list
                ArrayList<WdOrgOwnerInfo> orgOwners = new ArrayList<WdOrgOwnerInfo>();
                if ( orgOwners != null ) {
                    OwnerType owner = entry.getOwner();
                    if ( owner != null ) {
                        // The entry carries at most one owner, so the owners list ends with zero
                        // or one element, and any owner is tagged with the role owner.
                        WdOrgOwnerInfo ownerInfo = new WdOrgOwnerInfo();

                        ownerInfo.setRefid(refID);
                        ownerInfo.setEmplid(owner.getOwnerEmployeeID());
                        ownerInfo.setName(owner.getOwnerName());
						ownerInfo.setRole("owner");

                        orgOwners.add(ownerInfo);
                    }
                }
                info.setOwners(orgOwners);

                orgs.add(info);
            }
        } catch (Exception e) {
            WebServiceException wse = new WebServiceException(e);
            wse.setStackTrace(e.getStackTrace());
            throw wse;
        }

        return orgs;
    }

    /**
     * Returns the first ID value typed Organization_Subtype_ID, ignoring case. It returns null
     * when there is none, and warns only if the object itself was non-null.
     */
    private String parseSubtypeFromOrganizationSubjectObjectIDType(OrganizationSubtypeObjectType subtypeObj) {
        String targetType = "Organization_Subtype_ID";
        String value = null;
        boolean found = false;
        if (subtypeObj != null) {
            List<OrganizationSubtypeObjectIDType> ids = subtypeObj.getID();
            for (OrganizationSubtypeObjectIDType id : ids) {
                if (id != null && id.getType().equalsIgnoreCase(targetType)) {
                    value = id.getValue();
                    found = true;
                    break;
                }
            }
            // no match against target type.
            if (!found) {
                l.warn("Never found targetType [Organization_Subtype_ID] in list of usage type object IDs. Defaulting to null.");
            }
        }
        return value;
    }

    /**
     * Returns null for a null or empty list and the sole element for a one-element list. More than
     * one element throws WebServiceParseException, naming the first element's class and the count;
     * for example, a list of size 3 fails.
     */
    private <T> T getSingleOptionalEntry(List<T> list) throws WebServiceParseException {
        T item = null;
        if(list == null)
            return item;
        if(list.size() > 1)
            throw new WebServiceParseException("Parse error: expected 0 or 1 elements of type "+list.get(0).getClass()+", got "+list.size()+"!");
        if(list.size() > 0)
            item = list.get(0);
        return item;
    }

    /**
     * Follows the same rules as getSingleOptionalEntry, except that more than one element only
     * reports the inconsistency and the first element is returned; for example, [a, b] gives a.
     */
    private <T> T getSingleOptionalEntryWarnOnFail(List<T> list) {
        T item = null;
        if(list == null)
            return item;
        if(list.size() > 1)
            l.warn("Parse inconsistency: expected 0 or 1 elements of type "+list.get(0).getClass()+", got "+list.size()+"! Proceeding anyway.");
        if(list.size() > 0)
            item = list.get(0);
        return item;
    }

    public int ping()  throws WebServiceException  {
        long	t1, t2, lElapsed;
        int		iElapsed;
        t1 = System.currentTimeMillis();
        l.debug(this.getClass() + " ping ...");
        ArrayList<WdOrgInfo> orgs = new ArrayList<WdOrgInfo>();
        // Uses the first entry of ROOT_ORGS, so that array must hold at least one element.
        orgs = this.lookupOrgData(WorkdayInterface.ROOT_ORGS[0]);
        t2 = System.currentTimeMillis();
        lElapsed = (t2 - t1);
        // Elapsed milliseconds are narrowed from long to int; for example, t1=5000 and t2=6700
        // give 1700.
        iElapsed = (int)lElapsed;
        l.debug(this.getClass() + " ping : found " + orgs.size() + " orgs in " + iElapsed + "ms");
        return iElapsed;
    }
}
