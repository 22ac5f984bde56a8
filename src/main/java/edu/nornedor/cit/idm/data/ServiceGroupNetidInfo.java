/*
 * Holds a person's directory record within a service group: netid, names, title, phone and fax
 * numbers, building, email, manager netid, HR org code and name, plus an OrganizationalUnit. Every
 * String field starts empty, and each of its setters passes the argument through Common.noNulls.
 * These fields are filled one by one after construction. The OrganizationalUnit is the exception:
 * it starts null and is stored exactly as passed. toString gives a short key of netid, dirType,
 * serviceGroup and the unit, not the full record.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

public class ServiceGroupNetidInfo extends Info {
	
	/**
	 * Each of these String fields has a getter and a setter that differ only by name; the setters
	 * add no checks of their own on phone numbers, emails or netids beyond the Common.noNulls
	 * call.
	 */
	private String netid                     =      "";
	private String serviceGroup              =      "";
	/**
	 * The only field that may be null after construction, and the only one whose setter skips
	 * Common.noNulls, so code reading it must handle null.
	 */
	private OrganizationalUnit organizationalUnit = null;
	private String firstName                 =  	"";
	private String middleName                =  	"";
	private String lastName                  =  	"";
	private String dirType                   =  	"";
	private String primaryWorkingTitle       =  	"";
	private String nickname                  =  	"";
	private String campusPhone               =  	"";
	private String mailPublished             =  	"";
	private String cellPhone                 =  	"";
	private String fax1                      =      "";
	private String pager                     =      "";
	private String campusBuildingRoom        =      "";
	private String campusBuildingName        =      "";
	private String primaryEmail              =      "";
	private String managerNetid              =      "";
	private String hrOrgCode                 =      "";
	private String hrOrgName                 =      "";
	

	public String getNetid() {
		return netid;
	}

	public void setNetid(String netid) {
		this.netid = Common.noNulls(netid);
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = Common.noNulls(serviceGroup);
	}
	
	public OrganizationalUnit getOrganizationalUnit() {
		return organizationalUnit;
	}
	
	/**
	 * Keeps the caller's reference, so changes made to that OrganizationalUnit afterwards show
	 * through this object.
	 */
	public void setOrganizationalUnit(OrganizationalUnit ou) {
		this.organizationalUnit = ou;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = Common.noNulls(firstName);
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = Common.noNulls(middleName); 
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = Common.noNulls(lastName);
	}

	public String getDirType() {
		return dirType;
	}

	public void setDirType(String dirType) {
		this.dirType = Common.noNulls(dirType);
	}

	public String getPrimaryWorkingTitle() {
		return primaryWorkingTitle;
	}

	public void setPrimaryWorkingTitle(String primaryWorkingTitle) {
		this.primaryWorkingTitle = Common.noNulls(primaryWorkingTitle);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = Common.noNulls(nickname);
	}

	public String getCampusPhone() {
		return campusPhone;
	}

	public void setCampusPhone(String campusPhone) {
		this.campusPhone = Common.noNulls(campusPhone);
	}

	public String getMailPublished() {
		return mailPublished;
	}

	public void setMailPublished(String mailPublished) {
		this.mailPublished = Common.noNulls(mailPublished);
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = Common.noNulls(cellPhone);
	}

	public String getFax1() {
		return fax1;
	}

	public void setFax1(String fax1) {
		this.fax1 = Common.noNulls(fax1);
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = Common.noNulls(pager);
	}
	
	public String getCampusBuildingRoom() {
		return campusBuildingRoom;
	}

	public void setCampusBuildingRoom(String campusBuildingRoom) {
		this.campusBuildingRoom = Common.noNulls(campusBuildingRoom);
	}

	public String getCampusBuildingName() {
		return campusBuildingName;
	}

	public void setCampusBuildingName(String campusBuildingName) {
		this.campusBuildingName = Common.noNulls(campusBuildingName);
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = Common.noNulls(primaryEmail);
	}

	public String getManagerNetid() {
		return managerNetid;
	}

	public void setManagerNetid(String managerNetid) {
		this.managerNetid = Common.noNulls(managerNetid);
	}

	public String getHrOrgCode()
	{
		return hrOrgCode;
	}

	public void setHrOrgCode(String hrOrgCode)
	{
		this.hrOrgCode = Common.noNulls(hrOrgCode);
	}

	public String getHrOrgName()
	{
		return hrOrgName;
	}

	public void setHrOrgName(String hrOrgName)
	{
		this.hrOrgName = Common.noNulls(hrOrgName);
	}


	/**
	 * Fields are joined with ";" and the unit prints through its own toString, or as null when
	 * unset; for example, netid ab12, dirType staff and service group lab with no unit give
	 * ab12;staff;lab;null.
	 */
	@Override
	public String toString() {
		return netid + ";" + dirType + ";" + serviceGroup + ";" + organizationalUnit;
	}
}
