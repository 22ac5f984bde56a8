/*
 * Holds an alumni reference-group row and builds its group name from type and ascode. Setters pass
 * input through Common.noNulls, and toString appends the derived name after the four stored
 * fields.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

/**
 * Bean class to hold the data for alumni reference groups.
 */
public class RefGroupAlumRecord {
    private String netID = "";
    private String type = "";
    private String ascode = "";
    private String emplID = "";

    public RefGroupAlumRecord() {
    }

    public String getNetID() {
        return netID;
    }

    public String getAscode() {
        return ascode;
    }

    public String getType() {
        return type;
    }

    public String getEmplID() {
        return emplID;
    }

    public void setNetID(String netid) {
        this.netID = Common.noNulls(netid);
    }

    public void setType(String type) {
        this.type = Common.noNulls(type);
    }

    public void setAscode(String ascode) {
        this.ascode = Common.noNulls(ascode);
    }

    public void setEmplID(String emplID) {
        this.emplID = Common.noNulls(emplID);
    }

    /**
     * The ascode suffix is added only when type is "associate" in any case and ascode is
     * non-empty. Type "associate" with ascode "X1" gives "rg.cuniv.associate.X1", while type
     * "alumni" with the same ascode gives "rg.cuniv.alumni".
     */
    public String getGroupName() {
        String n = "rg.cuniv." + this.type;
        if (this.ascode.length() > 0 && this.type.equalsIgnoreCase("associate")) {
            n += "." + this.ascode;
        }
        return n;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(getNetID());
        sb.append("|");
        sb.append(getEmplID());
        sb.append("|");
        sb.append(getType());
        sb.append("|");
        sb.append(getAscode());
        sb.append("|");
        sb.append(getGroupName());
        return sb.toString();
    }

}
