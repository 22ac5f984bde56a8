package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

/**
 * One provisioning entry. The string fields start as "" and are set through Common.noNulls. effdt
 * and createDate stay null until set and are stored as given.
 */
public class ProvisioningChange {

    /**
     * changeKey is a primitive, so it reads 0 until setChangeKey is called.
     */
    protected long changeKey;
    protected String emplID = "";
    protected String netID = "";
    protected Date effdt;
    protected String source = "";
    protected String createApp = "";
    protected Date createDate;
    protected String processedBy = "";
    protected String provisioningAction = "";

    /**
     * Return the changeKey associated with the provisioning entry.
     */
    public long getChangeKey() {
        return changeKey;
    }

    /**
     * Return the emplID associated with the provisioning entry.
     */
    public String getEmplID() {
        return emplID;
    }

    /**
     * Return the NetID associated with the provisioning entry.
     */
    public String getNetID() {
        return netID;
    }

    /**
     * Return the effective date associated with the provisioning entry.
     */
    public Date getEffdt() {
        return effdt;
    }

    /**
     * Return the source value associated with the provisioning entry.
     */
    public String getSource() {
        return source;
    }

    /**
     * Return the createApp associated with the provisioning entry.
     */
    public String getCreateApp() {
        return createApp;
    }

    /**
     * Return the createDate associated with the provisioning entry.
     */
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Return the provisioningAction associated with the provisioning entry.
     */
    public String getProvisioningAction() {
        return provisioningAction;
    }

    /**
     * Set the changeKey.
     */
    public void setChangeKey(long changeKey) {
        this.changeKey = changeKey;
    }

    /**
     * Set the emplID.
     */
    public void setEmplID(String emplID) {
        this.emplID = Common.noNulls(emplID);
    }

   /**
     * Set the NetID.
     */
    public void setNetID(String netID) {
        this.netID = Common.noNulls(netID);
    }

    /**
     * Set the effdt.
     */
    public void setEffdt(Date effdt) {
        this.effdt = effdt;
    }

    /**
     * Set the source.
     */
    public void setSource(String source) {
        this.source = Common.noNulls(source);
    }

    /**
     * Set the createApp.
     */
    public void setCreateApp(String createApp) {
        this.createApp = Common.noNulls(createApp);
    }

    /**
     * Set the createDate.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Set the provisioning action.
     */
    public void setProvisioningAction(String provisioningAction) {
        this.provisioningAction = Common.noNulls(provisioningAction);
    }

    /**
     * Pipe-separated in the order
     * changeKey|emplID|netID|effdt|createApp|createDate|provisioningAction. source and processedBy
     * are not included, and an unset date prints as "null". Example: 42|E1|ab1|null|app|null|ADD.
     */
    public String toString() {
        String delim = "|";
        StringBuffer sb = new StringBuffer();
        sb.append(getChangeKey());
        sb.append(delim);
        sb.append(getEmplID());
        sb.append(delim);
        sb.append(getNetID());
        sb.append(delim);
        sb.append(getEffdt());
        sb.append(delim);
        sb.append(getCreateApp());
        sb.append(delim);
        sb.append(getCreateDate());
        sb.append(delim);
        sb.append(getProvisioningAction());
        return sb.toString();
    }
}
