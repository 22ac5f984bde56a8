/*
 * Holds the data for a new netid entry: a netid, an activation-code record and a directory type.
 * The string setters pass values through the inherited noNullAndTrim. dump logs each field, and
 * delegates to the activation-code record's own dump only when one is set.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Info;

public class NewAsoInfo extends Info
{
    private String netId;
    private ActivationCodeInfo aci;
    private String directoryType = "";

    public String getNetId()
    {
        return netId;
    }

    public void setNetId(String netId)
    {
        this.netId = noNullAndTrim(netId);
    }

    public ActivationCodeInfo getAci()
    {
        return aci;
    }

    public void setAci(ActivationCodeInfo aci)
    {
        this.aci = aci;
    }

    public String getDirectoryType()
    {
        return directoryType;
    }

    public void setDirectoryType(String directoryType)
    {
        this.directoryType = noNullAndTrim(directoryType);
    }

    public void dump()
    {
        l.info("netId: " + netId);
        if (null != aci) aci.dump();
        l.info("directoryType: " + directoryType);
    }
}
