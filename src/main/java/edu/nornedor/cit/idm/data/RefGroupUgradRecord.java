/*
 * The undergraduate counterpart of the graduate record: it holds identity, department, plan,
 * person type and status fields and expands them into reference-group names. The identity and
 * status setters pass input through Common.noNulls, while feedAction is stored as given.
 * getGroupNames reads only deptid and status. plan is kept alongside the other fields, but neither
 * the group names nor toString include it.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean class to hold the data for undergraduate student reference groups.
 */
public class RefGroupUgradRecord {
    private String netID = "";
    private String deptid = "";
    private String personType = "";
    private String plan = "";
    private String status = "";
    private String emplID = "";
    private String leaveStatus = "";
    private String feedAction = "";

    public RefGroupUgradRecord() {
    }

    public String getNetID() {
        return netID;
    }

    public String getDeptid() {
        return deptid;
    }

    public String getPlan() {
        return plan;
    }

    public String getPersonType() {
        return personType;
    }

    public String getStatus() {
        return status;
    }

    public String getLeaveStatus() {
        return leaveStatus;
    }

    public String getEmplID() {
        return emplID;
    }

    public void setNetID(String netid) {
        this.netID = Common.noNulls(netid);
    }

    public void setDeptid(String deptid) {
        this.deptid = Common.noNulls(deptid);
    }

    public void setPlan(String plan) {
        this.plan = Common.noNulls(plan);
    }

    public void setPersonType(String personType) {
        this.personType = Common.noNulls(personType);
    }

    public void setStatus(String status) {
        this.status = Common.noNulls(status);
    }

    public void setLeaveStatus(String leaveStatus) {
        this.leaveStatus = Common.noNulls(leaveStatus);
    }

    public void setEmplID(String emplID) {
        this.emplID = Common.noNulls(emplID);
    }

    public void setFeedAction(String feedAction) {
        this.feedAction = feedAction;
    }

    public String getFeedAction() {
        return this.feedAction;
    }

    /**
     * The two university-wide undergraduate names always come first. A non-empty deptid adds two
     * department names, and a status of "la" in any case adds the university on-leave name plus,
     * when there is a department, the department one. For example, deptid "MATH" with status
     * "active" gives four names; deptid "" with status "La" gives three, the last being
     * "rg.cuniv.student.undergrad.onleave".
     */
    public List<String> getGroupNames() {
        List<String> list = new ArrayList<String>();
        list.add("rg.cuniv.student");
        list.add("rg.cuniv.student.undergrad");
        if (!this.getDeptid().isEmpty()) {
            list.add("rg."+this.getDeptid()+".student");
            list.add("rg."+this.getDeptid()+".student.undergrad");
        }
        if (this.getStatus().equalsIgnoreCase("la")) {
            list.add("rg.cuniv.student.undergrad.onleave");
            if (!this.getDeptid().isEmpty()) {
                list.add("rg."+this.getDeptid()+".student.undergrad.onleave");
            }
        }
        return list;
    }

    /**
     * Uses the same layout as the graduate record: plan and feedAction are left out, and a
     * separator follows the last field.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(getNetID());
        sb.append("|");
        sb.append(getDeptid());
        sb.append("|");
        sb.append(getEmplID());
        sb.append("|");
        sb.append(getPersonType());
        sb.append("|");
        sb.append(getStatus());
        sb.append("|");
        sb.append(getLeaveStatus());
        sb.append("|");
        return sb.toString();
    }

}
