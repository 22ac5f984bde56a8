package edu.nornedor.cit.idm.data;

/**
 * The group is tied to a Workday role and, unless the org is marked irrelevant, also to one org
 * refId. Setters store their values as given.
 */
public class WdRoleBasedGroupRecord extends RefGroupRecord {
	private String workdayRoleThisGroupIsBasedOn = "";
	private String orgRefId = ""; 
	private boolean orgIrrelevantForThisGroup = false;
	
	/**Get the Workday role that this group is based on.*/
	public String getWorkdayRole() {
		return workdayRoleThisGroupIsBasedOn;
	}
	public void setWorkdayRole(String role) {
		workdayRoleThisGroupIsBasedOn = role;
	}
	
	/**Get the refId of the Workday org that this group is based on.*/
	public String getOrgRefId() {
		return orgRefId;
	}
	public void setOrgRefId(String refId) {
		orgRefId = refId;
	}
	
	/**True if having the role alone is enough for the group, without regard to the org.*/
	public boolean isOrgIrrelevantForThisGroup() {
		return orgIrrelevantForThisGroup;
	}
	public void setOrgIrrelevantForThisGroup(boolean irrelevant) {
		orgIrrelevantForThisGroup = irrelevant;
	}
	
	/**
	 * The role, org and flag are appended after the parent's text, separated by pipes.
	 */
	public String toString() {
		return super.toString() + "|WD Role:" + this.workdayRoleThisGroupIsBasedOn + "|orgRefId:" + this.orgRefId + "|orgIrrelevant:" + this.orgIrrelevantForThisGroup;
	}
}
