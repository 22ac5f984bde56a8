/*
 * Holds a reference group's id, description and display name. Setters pass input through
 * Common.noNulls, and toString joins the three values with pipes in that order, so id "rg.x",
 * description "d" and name "n" give "rg.x|d|n".
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

/**
 * Bean class to hold the data for a reference group.
 */
public class RefGroupRecord {
    private String refgroupid = "";
    private String desc = "";
    private String displayname = "";

    public RefGroupRecord() {
    }

    public String getRefgroupid() {
        return refgroupid;
    }

    public String getDesc() {
        return desc;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setRefgroupid(String refgroupid) {
        this.refgroupid = Common.noNulls(refgroupid);
    }

    public void setDesc(String desc) {
        this.desc = Common.noNulls(desc);
    }

    public void setDisplayname(String displayname) {
        this.displayname = Common.noNulls(displayname);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(getRefgroupid());
        sb.append("|");
        sb.append(getDesc());
        sb.append("|");
        sb.append(getDisplayname());
        return sb.toString();
    }

}
