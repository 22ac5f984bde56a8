/*
 * Tracks text-message state for one netId: a uuid, last-visit and creation timestamps, a count of
 * messages sent, and the phone type. String setters go through noNullAndTrim from Info; the
 * timestamps and count are stored as given. Both AsString getters share one SimpleDateFormat per
 * instance.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TextMessageInfo extends Info {

    private String netId = "";
    private String uuid = "";
    private Timestamp lastVisitTs;
    private int smsSentNum;
    private Timestamp createdTs;
    private String phoneType = "";
    /**
     * Prints weekday and month names in full, a 12-hour clock with AM/PM marker, and the zone, in
     * the JVM's default locale and time zone; SimpleDateFormat is not thread-safe, so one
     * instance's date getters should not run on several threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm aaa z");

    public String getNetId() {
        return netId;
    }
    public void setNetId(String netId) {
        this.netId = noNullAndTrim(netId);
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = noNullAndTrim(uuid);
    }
    public Timestamp getLastVisitTs() {
        return lastVisitTs;
    }
    public void setLastVisitTs(Timestamp lastVisitTs) {
        this.lastVisitTs = lastVisitTs;
    }
    public int getSmsSentNum() {
        return smsSentNum;
    }
    public void setSmsSentNum(int smsSendNum) {
        this.smsSentNum = smsSendNum;
    }
    public Timestamp getCreatedTs() {
        return createdTs;
    }
    public void setCreatedTs(Timestamp createdTs) {
        this.createdTs = createdTs;
    }
    
    /**
     * Returns an empty string rather than null when no timestamp is set; getLastVisitTsAsString
     * follows the same rule.
     */
    public String getCreatedTsAsString() {
        String sCreated = "";
        if(createdTs != null) sCreated = sdf.format(createdTs);
        return sCreated;
    }

    public String getLastVisitTsAsString() {
        String sSent = "";
        if(lastVisitTs != null) sSent = sdf.format(lastVisitTs);
        return sSent;
    }
    
    public String getPhoneType() {
        return phoneType;
    }
    public void setPhoneType(String phoneType) {
        this.phoneType = noNullAndTrim(phoneType);
    }

    
    public void dump() {
        l.info("NetID: " + netId);
        l.info("Uuid: " + uuid);
        l.info("lastVisitTs: " + lastVisitTs);
        l.info("smsSentNum: " + smsSentNum);
        l.info("phoneType: " + phoneType);
        l.info("Created: " + createdTs);
    }
}
