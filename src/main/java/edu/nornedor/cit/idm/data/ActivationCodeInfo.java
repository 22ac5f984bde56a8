package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivationCodeInfo {
	
	String netId;
	String activationCode;
	Timestamp createTime;
	Timestamp expireTime;
	/**
	 * Formats as full weekday, month name, day, year, "at", 12-hour time with an AM/PM marker, and
	 * time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm aaa z");
	
	protected final Log l = LogFactory.getLog(this.getClass());
	
	/**
	 * @return Returns the netId.
	 */
	public String getNetId() {
		return netId;
	}

	/**
	 * @param netId The netId to set.
	 */
	public void setNetId(String netId) {
		this.netId = netId;
	}

	/**
	 * @return Returns the activationCode.
	 */
	public String getActivationCode() {
		return activationCode;
	}

	/**
	 * @param activationCode The activationCode to set.
	 */
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * @return Returns the createTime.
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}

	/**
	 * @param createTime The createTime to set.
	 */
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * @return Returns the expireTime.
	 */
	public Timestamp getExpireTime() {
		return expireTime;
	}

	/**
	 * @param expireTime The expireTime to set.
	 */
	public void setExpireTime(Timestamp expireTime) {
		this.expireTime = expireTime;
	}
	
	public boolean isExpired(){
		boolean bReturn = false;
		long lCurrentTimeMillis = System.currentTimeMillis();
		Timestamp tsCurrent = new Timestamp(lCurrentTimeMillis);
		// Counts as expired only strictly after expireTime. expireTime must be non-null.
		if (tsCurrent.after(expireTime)){
			bReturn = true;
		}
		return bReturn;
	}
	
	public String getCreatedTsAsString(){
		// Returns "" when the time is not set.
		String sCreated = "";
		if (createTime != null){
			sCreated = sdf.format(createTime);
		}
		return sCreated;
	}
	
	public String getExpireTsAsString(){
		String sSent = "";
		if (expireTime != null){
			sSent = sdf.format(expireTime);
		}
		return sSent;
	}

	/** Compute how many days from now until expireTime, rounded to whole days.
	 */
	public int getExpireDaysFromNow() {
		long deltaMs = expireTime.getTime() - new Date().getTime();
		int hours = (int)(deltaMs / 1000 / 60 / 60);
		float daysFloat = 1f * hours / 24f;
		int daysRoundedInt = Math.round(daysFloat);
		return daysRoundedInt;
	}
   
	/**
	 * Requires both timestamps to be set.
	 */
	public void dump(){
		l.info("NetID: " + netId);
		l.info("Activation Code: " + activationCode);
		l.info("Create: " + createTime.toString());
		l.info("Expires: " + expireTime.toString());
	}

}
