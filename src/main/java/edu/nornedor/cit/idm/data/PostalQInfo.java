/*
 * Holds one queued postal-letter request for a NetID as a plain bean. Callers fill it through
 * setters. The text setters for netId, term, adminNetId, provAsType, whichLetter and
 * postalHistoryType pass their input through noNullAndTrim, so once set those fields read back as
 * trimmed, non-null strings. The provAs* tests, toString and equals all read these fields, so that
 * normalisation decides how they behave. The timestamps and processed are stored exactly as given.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostalQInfo {
    private String netId;
    private String term;
    private Timestamp createTime;
    /**
     * Unlike the other text fields, processed is stored untouched, and toString treats only the
     * exact value "Y" as processed.
     */
    private String processed;
    private Timestamp processedTime;
    private String adminNetId;
    private String provAsType;
    private String whichLetter;
    private String postalHistoryType;

    protected final Log l = LogFactory.getLog(getClass());

    public String getNetId() {
        return netId;
    }

    public void setNetId(String netId) {
        this.netId = noNullAndTrim(netId);
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = noNullAndTrim(term);
    }

    public String getProcessed() {
        return processed;
    }

    public void setProcessed(String processed) {
        this.processed = processed;
    }

    public Timestamp getProcessedTime() {
        return processedTime;
    }

    public void setProcessedTime(Timestamp processedTime) {
        this.processedTime = processedTime;
    }

    public String getAdminNetId() {
        return adminNetId;
    }

    public void setAdminNetId(String adminNetId) {
        this.adminNetId = noNullAndTrim(adminNetId);
    }

    public void setProvAsType(String provAsType) {
        this.provAsType = noNullAndTrim(provAsType);
    }

    public String getProvAsType() {
        return this.provAsType;
    }

    /**
     * These are case-sensitive exact matches against the trimmed value; before setProvAsType is
     * called the field is null and all three tests return false.
     */
    public boolean isProvAsStudent() {
        return "STUDENT".equals(this.provAsType);
    }

    public boolean isProvAsEmployee() {
        return "EMPLOYEE".equals(this.provAsType);
    }

    public boolean isProvAsSponsoredNetid() {
        return "SPONSORED_NETID".equals(this.provAsType);
    }

    public void setWhichLetter(String whichLetter) {
        this.whichLetter = noNullAndTrim(whichLetter);
    }

    public String getWhichLetter() {
        return whichLetter;
    }

    public void setPostalHistoryType(String postalHistoryType) {
        this.postalHistoryType = noNullAndTrim(postalHistoryType);
    }

    public String getPostalHistoryType() {
        return postalHistoryType;
    }

    /**
     * Maps null to "" and trims anything else, so "  abc12 " becomes "abc12" and null becomes "";
     * the length check only skips trim on a string that is already empty.
     */
    private String noNullAndTrim(String sValue) {
        if (sValue == null){
            sValue = "";
        }
        if (sValue.length() > 0 ) {
            sValue = sValue.trim();
        }
        return sValue;
    }

    /**
     * term is left out of this text, and processedTime is appended only when processed equals "Y".
     */
    public String toString() {
        return "PostalQ: " + netId + " " + provAsType + " " + whichLetter +
            " (" + postalHistoryType + "; created:" + createTime + " by " + adminNetId + ")" +
            ("Y".equals(processed) ? " Processed: " + processedTime : "");
    }

    public void dump() {
        l.info("NetID: " + netId);
        if (createTime != null) {
            l.info("Created: " + createTime.toString());
        }
        l.info("Term: " + term);
        l.info("Processed: " + processed);
        if (processedTime != null) {
            l.info("Time processed: " + processedTime.toString());
        }
        l.info("NetID making this request: " +  adminNetId);
        l.info("Postal History Type: " + postalHistoryType);
        l.info("Which Letter: " + whichLetter);
    }

    /**
     * Compares seven fields after passing both sides through Common.noNulls; createTime and
     * processedTime are not compared, so two entries that differ only in their timestamps are
     * equal.
     */
    public boolean equals(Object thatObj) {
        if(!(thatObj instanceof PostalQInfo)) {
            return false;
        }
        PostalQInfo that = (PostalQInfo) thatObj;
        if( Common.noNulls(netId).equals(Common.noNulls(that.netId)) &&
                Common.noNulls(provAsType).equals(Common.noNulls(that.provAsType)) &&
                Common.noNulls(term).equals(Common.noNulls(that.term)) &&
                Common.noNulls(whichLetter).equals(Common.noNulls(that.whichLetter)) &&
                Common.noNulls(postalHistoryType).equals(Common.noNulls(that.postalHistoryType)) &&
                Common.noNulls(adminNetId).equals(Common.noNulls(that.adminNetId)) &&
                Common.noNulls(processed).equals(Common.noNulls(that.processed))
           ){
            return true;
        }
        return false;
    }
}
