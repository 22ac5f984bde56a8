/*
 * Records one link between a netid and an external id from a ShibNetidActivationIdentityProvider,
 * with a creation date; every setter stores its argument as given, so null can replace the
 * empty-string defaults.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class ShibNetidAcAuthenticationInfo extends Info  {
    private ShibNetidActivationIdentityProvider vendor = null;
    private String netid = "";
    private String externalId = "";
    private Date created = null;
    
    public ShibNetidActivationIdentityProvider getVendor() {
        return vendor;
    }
    public void setVendor(ShibNetidActivationIdentityProvider vendor) {
        this.vendor = vendor;
    }
    public String getNetid() {
        return netid;
    }
    public void setNetid(String netid) {
        this.netid = netid;
    }
    public String getExternalId() {
        return externalId;
    }
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }
    
    /**
     * Fields are joined with ":" in the order netid, vendor, externalId, created, and any null
     * prints as null.
     */
    @Override
    public String toString() {
        return netid + ":" + vendor + ":" + externalId + ":" + created;
    }

}
