/*
 * Holds the settings gathered for issuing a new netid: the person record, directory-service type,
 * activation-code data, uuid, Shibboleth identity provider, and the email and delivery flags.
 * Setters store values as given, except the string setters, which pass through noNullAndTrim so
 * that each string field stays non-null and trimmed. dump writes every field to the log at info
 * level. It needs a person record set first, because it reads the netid from that record.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewNetIdInfo
{
    private PersonInfo personInfo = null;
    /**
     * String fields start as empty strings, which is what noNullAndTrim yields for null, so their
     * getters never return null.
     */
    private String dsType = "";
    private boolean tmEnabled = false;
    private boolean newNetId = false;
    private ActivationCodeInfo activationCodeInfo = null;
    private String uuid = "";
    private ShibNetidActivationIdentityProvider shibIdp = null;
    private boolean shibEnabled = false;

    private boolean emailEnabled = false;
    private String emailAddr = "";
    private boolean notify = false;
    private boolean deliverAcViaApplidEnabled = false;

    /**
     * Logger for this class, used only by dump.
     */
    private final Log l = LogFactory.getLog(getClass());

    /**
     * Returns the record stored by setPersonInfo.
     */
    public PersonInfo getSuperInfo()
    {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo personInfo)
    {
        this.personInfo = personInfo;
    }

    public String getDsType()
    {
        return dsType;
    }

    public void setDsType(String dsType)
    {
        this.dsType = noNullAndTrim(dsType);
    }

    public boolean isTmEnabled()
    {
        return tmEnabled;
    }

    public void setTmEnabled(boolean tmEnabled)
    {
        this.tmEnabled = tmEnabled;
    }

    public boolean isNewNetId()
    {
        return newNetId;
    }

    public void setNewNetId(boolean newNetId)
    {
        this.newNetId = newNetId;
    }

    public ActivationCodeInfo getActivationCodeInfo()
    {
        return activationCodeInfo;
    }

    public void setActivationCodeInfo(ActivationCodeInfo activationCodeInfo)
    {
        this.activationCodeInfo = activationCodeInfo;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = noNullAndTrim(uuid);
    }

    public boolean isEmailEnabled()
    {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean bEmailEnabled)
    {
        emailEnabled = bEmailEnabled;
    }

    public String getEmailAddr()
    {
        return emailAddr;
    }

    public void setEmailAddr(String emailAddr)
    {
        this.emailAddr = noNullAndTrim(emailAddr);
    }

    public boolean isNotify()
    {
        return notify;
    }

    public void setNotify(boolean notify)
    {
        this.notify = notify;
    }

    public ShibNetidActivationIdentityProvider getShibIdp()
    {
        return shibIdp;
    }

    public void setShibIdp(ShibNetidActivationIdentityProvider newIdp)
    {
        shibIdp = newIdp;
    }

    public boolean isShibEnabled()
    {
        return shibEnabled;
    }

    public void setShibEnabled(boolean enabled)
    {
        shibEnabled = enabled;
    }

    /**
     * Maps null to the empty string and trims leading and trailing whitespace from anything else,
     * so null gives "" and "  abc " gives "abc". The length check only skips trimming a string
     * that is already empty.
     */
    private String noNullAndTrim(String sValue)
    {
        if (null == sValue)
        {
            sValue = "";
        }
        if (sValue.length() > 0)
        {
            sValue = sValue.trim();
        }
        return sValue;
    }

    public void setDeliverAcViaApplidEnabled(boolean enabled)
    {
        deliverAcViaApplidEnabled = enabled;
    }

    public boolean isDeliverAcViaApplidEnabled()
    {
        return deliverAcViaApplidEnabled;
    }

    /**
     * Reads the netid from the person record before logging anything, so calling this with no
     * record set throws a NullPointerException. The identity provider line prints null when no
     * provider is set.
     */
    public void dump()
    {
        String sNetId = personInfo.getNetid();
        l.info("NetID: " + sNetId);
        l.info("newNetId: " + newNetId);
        l.info("dsType: " + dsType);
        l.info("tmEnabled: " + tmEnabled);
        l.info("uuid: " + uuid);

        l.info("emailEnabled: " + emailEnabled);
        l.info("emailAddr: " + emailAddr);
        l.info("notify: " + notify);
        l.info("deliverAcViaApplidEnabled: " + deliverAcViaApplidEnabled);
        
        l.info("shib enabled: " + shibEnabled);
        if (null != shibIdp)
        {
            l.info("shib IdP: " + shibIdp.getId() + ":" + shibIdp.getEntityID());
        }
        else
        {
            l.info("shib IdP: null");
        }
    }
}
