/*
 * Holds one account row considered for cleanup: identifiers, sponsor and renewal text,
 * per-affiliation flag strings, mail routing, department and directory status, and hire,
 * termination, death and processed dates. String setters pass their argument through
 * Common.noNulls, while the four Date setters store the argument as given, so those fields start
 * null and may stay null. Instances sort by netID through compareTo, and toString renders a
 * pipe-separated line built from a subset of the fields.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class CleanupCandidate implements Comparable<CleanupCandidate> {

	private String netID="";
	private String emplID="";
	private String type = "";
	private String sponsor = "";
	/**
	 * Kept as text, unlike the Date fields below; setRenewalDt does no parsing.
	 */
	private String renewalDt = "";
	
	/**
	 * Affiliation indicators held as strings; their values come from callers and are not checked
	 * anywhere in this class.
	 */
	private String alumni = "";
	private String student = "";
	private String employee = "";
	private String retiree = "";
	private String emeritus = "";
	private String retiredFaculty = "";
	
	private String name = "";
	private String sponsorName = "";
	
	private String mailRouting = "";
	private String outgoingGroup = "";

	private String primaryAff = "";
	private String affiliationToRemove = "";
	
	/**
	 * Date fields default to null; the getters return the same Date object that was set, so a
	 * caller that mutates it changes this record too.
	 */
	private Date hireDate = null;
	private Date terminationDate = null; 
	private Date dateOfDeath = null;

	private String primaryDept = "";
	private String dirStatus = "";
	
	private String newRole = "";
	private Date processed_dt = null;
	
	private String historical = "";
	private String exclude = "";
	
	/**
	 * Every field already has a default, so a new candidate has empty strings and null dates until
	 * setters run.
	 */
	public CleanupCandidate() {
		
	}
	
	public String getNetID() {
		return netID;
	}

	public String getEmplID() {
		return emplID;
	}

	public String getType() {
		return type;
	}

	public String getSponsor() {
		return sponsor;
	}

	public String getRenewalDt() {
		return renewalDt;
	}

	public String getName() {
		return name;
	}

	public String getSponsorName() {
		return sponsorName;
	}
	
	public String getMailRouting() {
		return mailRouting;
	}
	
	public String getOutgoingGroup() {
		return outgoingGroup;
	}


	/**
	 * Compares netIDs with String.compareTo, so ordering is case-sensitive and lexicographic, e.g.
	 * "AB1" sorts before "ab1". Two candidates with the same netID compare as 0, so a sorted set
	 * keeps only one of them. A null argument throws NullPointerException.
	 */
	public int compareTo(CleanupCandidate other) {
		return this.getNetID().compareTo(other.getNetID());
	}

	/**
	 * Joins eleven fields with "|" in a fixed order: netID, emplID, type, sponsor, renewalDt,
	 * alumni, student, name, sponsorName, mailRouting, outgoingGroup. The employee, retiree and
	 * emeritus flags, the dates, the department and the remaining fields are left out. With only
	 * netID "ab1" set, the result is "ab1" followed by ten pipes.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.netID);
		sb.append("|");
		sb.append(this.emplID);
		sb.append("|");
		sb.append(this.type);
		sb.append("|");
		sb.append(this.sponsor);
		sb.append("|");
		sb.append(this.renewalDt);
		sb.append("|");
		sb.append(this.alumni);
		sb.append("|");
		sb.append(this.student);
		sb.append("|");
		sb.append(this.name);
		sb.append("|");
		sb.append(this.sponsorName);
		sb.append("|");
		sb.append(this.mailRouting);
		sb.append("|");
		sb.append(this.outgoingGroup);
		return sb.toString();
	}

	public String getAlumni() {
		return alumni;
	}

	public String getStudent() {
		return student;
	}

	public String getPrimaryAff() {
		return primaryAff;
	}

	public String getAffiliationToRemove() {
		return affiliationToRemove;
	}
	
	public void setNetID(String netID) {
		this.netID= Common.noNulls(netID);
	}
	
	public void setEmplID(String emplID) {
		this.emplID = Common.noNulls(emplID);
	}

	public void setType(String type) {
		this.type = Common.noNulls(type);
	}
	
	public void setSponsor(String sponsor) {
		this.sponsor = Common.noNulls(sponsor);
	}
	
	public void setRenewalDt(String renewalDt) {
		this.renewalDt = Common.noNulls(renewalDt);
	}
	
	public void setAlumni(String alumni) {
		this.alumni = Common.noNulls(alumni);
	}
	
	public void setStudent(String student) {
		this.student = Common.noNulls(student);
	}
	
	public void setName(String name) {
		this.name = Common.noNulls(name);
	}
	
	public void setSponsorName(String sponsorName) {
		this.sponsorName = Common.noNulls(sponsorName);
	}
	
	public void setMailRouting(String mailRouting) {
		this.mailRouting = Common.noNulls(mailRouting);
	}

	public void setOutgoingGroup(String outGoingGroup) {
		this.outgoingGroup = Common.noNulls(outGoingGroup);
	}

	public void setPrimaryAff(String primaryAff) {
		this.primaryAff = Common.noNulls(primaryAff);
	}
	
	public void setAffiliationToRemove(String saffiliationToRemove) {
		this.affiliationToRemove  = Common.noNulls(saffiliationToRemove);
	}

	public Date getHireDate() {
		return hireDate;
	}
	
	public Date getTerminationDate() {
		return terminationDate;
	}

	public Date getDateOfDeath() {
		return dateOfDeath;
	}

	/**
	 * Date setters do not go through Common.noNulls, so passing null clears the date.
	 */
	public void setHireDate(Date hireDate) {
		this.hireDate = hireDate;
	}
	
	public void setTerminationDate(Date terminationDate) {
		this.terminationDate= terminationDate;
	}
	
	public void setDateOfDeath(Date dateOfDeath) {
		this.dateOfDeath = dateOfDeath;
	}
	
	public String getPrimaryDept() {
		return primaryDept;
	}
	public void setPrimaryDept(String primaryDept) {
		this.primaryDept = Common.noNulls(primaryDept);
	}
	public String getDirStatus() {
		return dirStatus;
	}
	public void setDirStatus(String dirStatus) {
		this.dirStatus = Common.noNulls(dirStatus);
	}

	public String getEmployee() {
		return employee;
	}
	
	public String getRetiree() {
		return retiree;
	}

	public void setEmployee(String employee) {
		this.employee = Common.noNulls(employee);
	}

	public void setRetiree(String retiree) {
		this.retiree = Common.noNulls(retiree);
	}
	
	public String getEmeritus() {
		return emeritus;
	}

	public String getRetiredFaculty() {
		return retiredFaculty;
	}

	public String getNewRole() {
		return newRole;
	}	
	
	public void setEmeritus(String emeritus) {
		this.emeritus = Common.noNulls(emeritus);
	}
	
	public void setRetiredFaculty(String retiredFaculty) {
		this.retiredFaculty = Common.noNulls(retiredFaculty);
	}

	public void setNewRole(String newRole) {
		this.newRole = Common.noNulls(newRole);
	}

	public Date getProcessed_dt() {
		return processed_dt;
	}

	public String getHistorical() {
		return historical;
	}

	public String getExclude() {
		return exclude;
	}
	
	public void setProcessed_dt(Date processed_dt) {
		this.processed_dt = processed_dt;
	}

	public void setHistorical(String historical) {
		this.historical = Common.noNulls(historical);
	}

	public void setExclude(String exclude) {
		this.exclude = Common.noNulls(exclude);
	}
}
