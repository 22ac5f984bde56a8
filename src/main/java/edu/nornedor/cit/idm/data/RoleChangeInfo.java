/*
 * Records one person's move from an old role to a new one and classifies the move by comparing
 * affiliation, OU and organisation ref id between the two roles. A missing role reads as empty
 * strings, so going from no role to a role with a non-empty affiliation counts as an affiliation
 * change. Roles are built from four strings through setOldRole and setNewRole. position is passed
 * in, but none of the comparisons read it.
 */
package edu.nornedor.cit.idm.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleChangeInfo {
    private static final Log l = LogFactory.getLog(RoleChangeInfo.class);

    private String netid = "";
    private String emplid = "";
    private Date date = null;
    private RoleInfo oldRole = null;
    private RoleInfo newRole = null;

    public RoleChangeInfo() {
    }

    /**
     * Each old/new getter returns "" when its role is unset, which lets the is*Change tests
     * compare with equals without null checks.
     */
    public String getOldAffiliation() {
        return oldRole == null ? "" : oldRole.affiliation;
    }

    public String getNewAffiliation() {
        return newRole == null ? "" : newRole.affiliation;
    }

    public String getOldOu() {
        return oldRole == null ? "" : oldRole.ou;
    }

    public String getNewOu() {
        return newRole == null ? "" : newRole.ou;
    }

    public String getOldOrgRefid() {
        return oldRole == null ? "" : oldRole.orgRefid;
    }

    public String getNewOrgRefid() {
        return newRole == null ? "" : newRole.orgRefid;
    }

    public boolean isAffiliationChange() {
        return !getOldAffiliation().equals(getNewAffiliation());
    }

    public boolean isOuChange() {
        return !getOldOu().equals(getNewOu());
    }

    public boolean isOrgChange() {
        return !getOldOrgRefid().equals(getNewOrgRefid());
    }

    public String getNetid() { return netid; }
    public void setNetid(String netid) { this.netid = netid; }
    public String getEmplid() { return emplid; }
    public void setEmplid(String emplid) { this.emplid = emplid; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }


    public void setOldRole(String affiliation, String ou, String position, String orgRefid) {
        oldRole = new RoleInfo(affiliation, ou, position, orgRefid);
    }
    public void setNewRole(String affiliation, String ou, String position, String orgRefid) {
        newRole = new RoleInfo(affiliation, ou, position, orgRefid);
    }

    /**
     * One formatter is shared by all instances. date must be set before toString is called,
     * because toString formats it directly.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public String toString() {

        String s = netid + " " + emplid + " " + dateFormatter.format(date) + " ";
        // Only the first difference is reported, checked in the order affiliation, OU,
        // organisation. For example, the same affiliation with OU "A" changed to "B" and a new org
        // id gives "ou-change: A -> B". With no difference, the line ends in "unknown-change" and
        // is also logged as a warning.
        if (isAffiliationChange()) {
            s += "affiliation-change: " + getOldAffiliation() + " -> " + getNewAffiliation();
        } else if (isOuChange()) {
            s += "ou-change: " + getOldOu() + " -> " + getNewOu();
        } else if (isOrgChange()) {
            s += "org-change: " + getOldOrgRefid() + " -> " + getNewOrgRefid();
        } else {
            s += "unknown-change";
            l.warn(s);
        }
        return s;
    }
}
