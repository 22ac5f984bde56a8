/*
 * Keeps one text-message history entry: recipient netId, send time, type, phone type and number,
 * and the requesting admin netId. It does not extend Info, so it declares its own logger and
 * noNullAndTrim, which every String setter uses; dump writes each field to that logger.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextMessageHistoryInfo {
	
	private String netId = "";
	private Timestamp sentTime;
	private String type = "";
	private String phoneType = "";
	private String phoneNumber = "";
	private String adminNetId = "";
	
	protected final Log l = LogFactory.getLog(this.getClass());
	
	public String getNetId() {
		return netId;
	}
	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}
	public Timestamp getSentTime() {
		return sentTime;
	}
	public void setSentTime(Timestamp sentTime) {
		this.sentTime = sentTime;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = noNullAndTrim(type);
	}
	public String getAdminNetId() {
		return adminNetId;
	}
	public void setAdminNetId(String adminNetId) {
		this.adminNetId = noNullAndTrim(adminNetId);
	}
	public String getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(String phoneType) {
		this.phoneType = noNullAndTrim(phoneType);
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = noNullAndTrim(phoneNumber);
	}
	
    /**
     * Null becomes an empty string and other values are trimmed, so " ab12 " is stored as ab12.
     */
    private String noNullAndTrim(String sValue) {
        if(sValue == null) sValue = "";
        if(sValue.length()>0) sValue=sValue.trim();
        return sValue;
	}
	
	/**
	 * sentTime must be set first, since calling toString on a null sentTime throws
	 * NullPointerException.
	 */
	public void dump() {
		l.info("NetID: " + netId);
		l.info("Sent: " + sentTime.toString());
		l.info("Type: " + type);
		l.info("phoneType: " + phoneType);
		l.info("phoneNumber: " + phoneNumber);
		l.info("NetID making this request: " + adminNetId);
	}
}
