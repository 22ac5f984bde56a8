/*
 * Collects one org's sponsorship result: the org, its ancestry list, and the sponsor followed by
 * delegates. setOrgAndHierarchy must run before getFurthestFromTopUnitHeadLevelOrg, which
 * otherwise searches an empty list and throws.
 */
package edu.nornedor.cit.idm.sponsordelegationlookup;

import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.ArrayList;
import java.util.List;

public class SponsorshipInfo {

	private OrgRecord org = null;
	private List<OrgHierarchyInfo> orgHierarchy = new ArrayList<OrgHierarchyInfo>();
	private List<SponsorOrDelegateInfo> sponsorAndDelegates = new ArrayList<SponsorOrDelegateInfo>();

	public SponsorshipInfo() {
	}

	public void setOrgAndHierarchy(
			OrgRecord org, List<OrgHierarchyInfo> hierarchy ) {
		this.org = org;
		// Stores the caller's list reference itself, so later changes to that list show up here.
		this.orgHierarchy = hierarchy;
	}

	public OrgRecord getOrg() {
		return org;
	}
	
	public List<OrgHierarchyInfo> getOrgHierarchy() {
		return orgHierarchy;
	}

	public OrgHierarchyInfo getFurthestFromTopUnitHeadLevelOrg() throws NotFoundException {
		OrgHierarchyInfo furthestFromTopOrg = null;
		int furthestFromTop = -1;
		for(OrgHierarchyInfo inf : orgHierarchy) {
			// Strict greater-than keeps the first entry on ties. For example, unit-head-level
			// entries at levels 0 and 1, plus an unlisted subtype at level 2, give the level-1
			// entry.
			if( inf.isUnitHeadLevel() && inf.getLevelFromTop() > furthestFromTop ) {
				furthestFromTopOrg = inf;
				furthestFromTop = inf.getLevelFromTop();
			}
		}
		if( furthestFromTopOrg == null ) {
			throw new NotFoundException("No Unit-Head-level sponsor was found in the org hierarchy chain.");
		} else {
			return furthestFromTopOrg;
		}
	}

	public List<SponsorOrDelegateInfo> getSponsorAndDelegates() {
		return sponsorAndDelegates;
	}

	public void addToSponsorAndDelegates(SponsorOrDelegateInfo addMe) {
		sponsorAndDelegates.add(addMe);
	}

	public void addToSponsorAndDelegates(List<SponsorOrDelegateInfo> addUs) {
		sponsorAndDelegates.addAll(addUs);
	}

	
	@Override
	public String toString() {
		return org + " -- sponsorAndDelegates: " + sponsorAndDelegates;
	}
}
