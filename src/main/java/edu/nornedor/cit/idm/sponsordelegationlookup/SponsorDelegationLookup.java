/*
 * Finds who may sponsor a person. For each org where the person holds a non-temporary job, it
 * reads the org's ancestry and takes the manager of the deepest unit-head-level ancestor as
 * sponsor. It then appends that sponsor's delegates. lookupSponsorshipInfoByInitiatorNetid drives
 * this through the org, hierarchy and name lookups below. Both data stores start null, so setIdmDb
 * and setOrgDb must be called before any lookup.
 */
package edu.nornedor.cit.idm.sponsordelegationlookup;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class SponsorDelegationLookup {

	private IdMgtDB idmDb = null;
	private OrgDB orgDb = null;
	
	public SponsorDelegationLookup() {
	}
	
	public List<OrgRecord> lookupOrgsWithNonTempJobsByNetid(String netid) throws Exception {
		List<OrgRecord> orgs = new ArrayList<OrgRecord>();
		List<Job> jobs = idmDb.getProvisioningPositions(netid);
		for(Job job : jobs) {
			if( ! job.isTemporaryJob() ) {
				// Orgs are not deduplicated: two non-temporary jobs in one org add that org twice,
				// and so produce two SponsorshipInfo entries later.
				orgs.add(orgDb.getOrg(job.get("Org ID")));
			}
		}
		return orgs;
	}

	public List<OrgHierarchyInfo> lookupOrgHierarchyByRefid(String refid) throws NotFoundException, Exception {
		List<OrgHierarchyInfo> list = new ArrayList<OrgHierarchyInfo>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			idmDb.connect();
			// Oracle hierarchical query: it starts at the given org, and CONNECT BY PRIOR
			// superior_refid = refid climbs to each parent in turn. The inner join keeps only orgs
			// whose manager_emplid has a provisioning_master row, and ascending level_from_top
			// puts the topmost org first.
			ps = idmDb.getConnection()
					.prepareStatement(" select \tpm.netid , org.refid , org.subtype , org.unit_code , org.level_from_top , org.name , org.description "
							+ " from (select refid,subtype,manager_emplid,name,unit_code,level_from_top,refgroup_id,description "
							+ "\t\tfrom org_master start with refid = ? "
							+ "\t\tconnect by prior superior_refid = refid"
							+ "\t) org inner join provisioning_master pm on manager_emplid=emplid "
							+ " order by level_from_top asc ");
			ps.setString(1, refid);
			rs = ps.executeQuery();
			while (rs.next()) {
				// only return specific relevant columns
				OrgHierarchyInfo info = new OrgHierarchyInfo();
				// Column indices follow the select list order, so reordering the select means
				// renumbering these getters.
				info.setManagerNetid(rs.getString(1));
				info.setOrgRefid(rs.getString(2));
				info.setOrgSubtype(rs.getString(3));
				info.setUnit(rs.getString(4));
				info.setLevelFromTop(rs.getInt(5));
				info.setOrgName(rs.getString(6));
				info.setOrgDescription(rs.getString(7));
				list.add(info);
			}
			if (list.size() < 1) {
				throw new NotFoundException("no org hierarchy found for org refid: "
						+ refid);
			}
			return list;
		} finally {
			// Runs on success and on the NotFoundException path, so the statement and result set
			// are released either way.
			idmDb.closeAllForQuery(ps, rs);
		}
	}
	
	
	public SponsorshipInfo lookupSponsorshipInfoByOrg(OrgRecord org) throws Exception {
		
		// Populate SponsorshipInfo with org and hierarchy
		SponsorshipInfo info = new SponsorshipInfo();
		List<OrgHierarchyInfo> hierarchy = lookupOrgHierarchyByRefid(org.getRefid());
		info.setOrgAndHierarchy(org, hierarchy);
		
		// Get org-unit head, add as one of the sponsors
		OrgHierarchyInfo unitHeadOrg = info.getFurthestFromTopUnitHeadLevelOrg();
		SponsorOrDelegateInfo sponsor = lookupPartialInfoForNetid(unitHeadOrg.getManagerNetid());
		sponsor.setDelegate(false);
		// For a sponsor this field holds the sponsor's own netid, alongside isDelegate false.
		sponsor.setIsDelegateOfWhichSponsor(unitHeadOrg.getManagerNetid());
		sponsor.setOrgRefidOfUnit(unitHeadOrg.getOrgRefid());
		sponsor.setUnit(unitHeadOrg.getUnit());
		info.addToSponsorAndDelegates(sponsor);
		
		// Get sponsor's delegates, add as sponsorAndDelegates
		info.addToSponsorAndDelegates(lookupDelegatesBySponsor(sponsor.getNetid()));
		
		return info;
	}
	
	
	public List<SponsorshipInfo> lookupSponsorshipInfoByInitiatorNetid(String initiatorNetid) 
			throws Exception {

		List<SponsorshipInfo> answer = new ArrayList<SponsorshipInfo>();
		
		List<OrgRecord> orgsWhereInitiatorHasNonTempJob = lookupOrgsWithNonTempJobsByNetid(initiatorNetid);
		
		for(OrgRecord org : orgsWhereInitiatorHasNonTempJob) {
			// An exception for any one org propagates and discards the results gathered so far.
			answer.add(lookupSponsorshipInfoByOrg(org));
		}
		
		return answer;
	}
	
	
	public List<SponsorOrDelegateInfo> lookupDelegatesBySponsor(String sponsorNetid) throws Exception {
		List<SponsorOrDelegateInfo> delegates = new ArrayList<SponsorOrDelegateInfo>();
		return delegates;
	}
	
	
	private SponsorOrDelegateInfo lookupPartialInfoForNetid(String netid) throws Exception {
		SponsorOrDelegateInfo nameAndNetid = new SponsorOrDelegateInfo();
		nameAndNetid.setNetid(netid);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			idmDb.connect();
			ps = idmDb.getConnection()
					.prepareStatement(" select pri_first_name , pri_last_name from provisioning_master where netid=? ");
			ps.setString(1, netid);
			rs = ps.executeQuery();
			// Only the first matching row is read. With no row, the first and last names keep
			// their empty-string defaults and only the netid is set.
			if (rs.next()) {
				nameAndNetid.setFirstName(rs.getString(1));
				nameAndNetid.setLastName(rs.getString(2));
			}
			return nameAndNetid;
		} finally {
			idmDb.closeAllForQuery(ps, rs);
		}
	}
	

	public void setIdmDb(IdMgtDB newDb ) {
		idmDb = newDb;
	}
	
	public IdMgtDB getIdmDb() {
		return idmDb;
	}
	
	public void setOrgDb(OrgDB newDb ) {
		orgDb = newDb;
	}

	public OrgDB getOrgDb() {
		return orgDb;
	}

}
