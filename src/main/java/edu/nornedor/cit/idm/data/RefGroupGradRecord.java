/*
 * Holds one graduate student's reference-group row and expands it into the list of group names the
 * student belongs to. The identity and status setters pass input through Common.noNulls, while
 * feedAction is stored as given. getGroupNames reads only deptid and status. toString joins the
 * stored fields with pipes and ends with a trailing pipe.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean class to hold the data for graduate student reference groups.
 */
public class RefGroupGradRecord {
    private String netID = "";
    private String deptid = "";
    private String personType = "";
    private String status = "";
    private String emplID = "";
    private String leaveStatus = "";
    private String feedAction = "";

    public RefGroupGradRecord() {
    }

    public String getNetID() {
        return netID;
    }

    public String getDeptid() {
        return deptid;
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
     * Always starts with the two university-wide names. A non-empty deptid adds two department
     * names, and a status of "la" in any case adds the on-leave names. For example, deptid "CHEM"
     * with status "LA" yields six names, ending with "rg.CHEM.student.grad.onleave"; an empty
     * deptid with status "LA" yields three. The on-leave check uses status, not leaveStatus.
     */
    public List<String> getGroupNames() {
        List<String> list = new ArrayList<String>();
        list.add("rg.cuniv.student");
        list.add("rg.cuniv.student.grad");
        if (!this.getDeptid().isEmpty()) {
            list.add("rg."+this.getDeptid()+".student");
            list.add("rg."+this.getDeptid()+".student.grad");
        }
        if (this.getStatus().equalsIgnoreCase("la")) {
            list.add("rg.cuniv.student.grad.onleave");
            if (!this.getDeptid().isEmpty()) {
                list.add("rg."+this.getDeptid()+".student.grad.onleave");
            }
        }
        return list;
    }

    /**
     * feedAction is not included, and a separator follows the last field.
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
