/*
 * Row mapping an application ID to an employee ID and NetID, with a sequence number, create and
 * update timestamps and a Y/N flag. Every string setter goes through a private helper, so those
 * fields never hold null. The class does not extend Info, so it carries its own helper and logger.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppIdMapInfo {
	private int seqNum;
	private Timestamp createTs;
	private String appId = "";
	private String empId = "";
	private String netId = "";
	private String appIdOnly = ""; 		// Y or N
	private Timestamp updateTs;
	/**
	 * Created per instance from the runtime class, so subclasses log under their own name.
	 */
	private final Log l = LogFactory.getLog(getClass()); 
	
	// Getters ///////////////////////////////////////////
	public int 		getSeqNum() 	{return seqNum   ;}
	public Timestamp	getCreateTs() 	{return createTs ;} 
	public String	getAppId()	{return appId; }
	public String	getEmpId()	{return empId; }
	public String	getNetId()	{return netId; }
	public String	getAppIdOnly()	{return appIdOnly; }
	public Timestamp	getUpdateTs()	{return updateTs; }
	
	// Setters ///////////////////////////////////////////	
	public void setSeqNum(int seqNum) 					{this.seqNum = seqNum; }
	public void setCreateTs(Timestamp createTs) 			{this.createTs = createTs; }
	public void setAppId (String appId)					{this.appId = noNullAndTrim(appId);}
	public void setEmpId (String empId)					{this.empId = noNullAndTrim(empId);}
	public void setNetId (String netId)					{this.netId = noNullAndTrim(netId);}
	public void setAppIdOnly (String appIdOnly)			{this.appIdOnly = noNullAndTrim(appIdOnly);}
	public void setUpdateTs(Timestamp updateTs) 			{this.updateTs = updateTs; }

	// Helpers ///////////////////////////////////////////
	public boolean isAppIdOnly () 			{return appIdOnly.equalsIgnoreCase("Y");}
	
	/**
	 * Null becomes "" and any other value is trimmed, e.g. "  Y " becomes "Y"; the length check
	 * only skips trimming an empty string.
	 */
	private String noNullAndTrim(String sValue) {
		if ( sValue == null)
			sValue ="";
		if ( sValue.length() > 0)
		{
			sValue = sValue.trim();
		}
		return sValue;
	}
	public void dump() {
		l.info("seqNum: " + seqNum);
		// Only createTs is guarded, so an unset updateTs still logs as "null".
		if ( createTs != null )
			l.info("createTs: " + createTs);
		l.info("appId: " + appId);
		l.info("empId:" + empId);
		l.info("netId: " + netId);
		l.info("appIdOnly: " + appIdOnly);
		l.info("updateTs: " + updateTs);
	}
}
