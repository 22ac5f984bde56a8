/*
 * Holds one activation record that ties an emplid and netid to an admit term and to an external id
 * from a ShibNetidActivationIdentityProvider, with a creation date. The four String setters run
 * their argument through noNull inherited from Info. The vendor and created fields are stored as
 * given and may stay null.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class ShibNetidActivationInfo extends Info {
    private String emplid = "";
    private String netid = "";
    private String admitTerm = "";
    private ShibNetidActivationIdentityProvider vendor = null;
    private String externalId = "";
    private Date created = null;
    
    public String getNetid() {
        return netid;
    }
    public void setNetid(String netid) {
        this.netid = noNull(netid);
    }
    public String getEmplid() {
        return emplid;
    }
    public void setEmplid(String emplid) {
        this.emplid = noNull(emplid);
    }
    public String getAdmitTerm() {
        return admitTerm;
    }
    public void setAdmitTerm(String admitTerm) {
        this.admitTerm = noNull(admitTerm);
    }
    public ShibNetidActivationIdentityProvider getVendor() {
        return vendor;
    }
    public void setVendor(ShibNetidActivationIdentityProvider vendor) {
        this.vendor = vendor;
    }
    public String getExternalId() {
        return externalId;
    }
    public void setExternalId(String externalId) {
        this.externalId = noNull(externalId);
    }
    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }
    
    /**
     * The line reads emplid, netid, " shibId: ", vendor id, ":", externalId, " ; ", admitTerm and
     * created, with single spaces elsewhere; only the vendor's id is printed, not the whole
     * vendor.
     */
    @Override
    public String toString() {
        // An unset vendor prints its id as "null". An unset created date prints as "null".
        return emplid + " " + netid + " shibId: " + (vendor == null ? null : vendor.getId()) + ":" + externalId + 
                        " ; " + admitTerm + " " + created;
    }
}
