/*
 * Row linking an applicant ID to an employee ID, NetID, admit term and creation date. String
 * setters route through the inherited noNull, while the date is stored as given.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class ApplidNetidActivationInfo extends Info 
{
	private String emplid = "";
	private String netid = "";
	private String admitTerm = "";
	private String applid = "";
	private Date created = null;
	
	// Getters ////////////////////////////////////////////////////////////
	public String getNetid() {return netid;}
	public String getEmplid() {return emplid;}
	public String getAdmitTerm() {return admitTerm;}
	public String getApplid() {return applid;}
	public Date getCreated() {return created;}
	
	// Setters ////////////////////////////////////////////////////////////
	public void setNetid( String netid ) { this.netid = noNull( netid ); }
	public void setEmplid( String emplid ) { this.emplid = noNull( emplid ); }
	public void setAdmitTerm( String admitTerm ) { this.admitTerm = noNull( admitTerm ); }
	public void setApplid( String applid ) { this.applid = noNull( applid ); }
	public void setCreated( Date created ) { this.created = created; }
	
	public String toString()
	{
		// With emplid "123", netid "ab1", applid "9" and admitTerm "FA", this gives "123 ab1
		// applid: 9 ; FA null" while created is unset.
		return new StringBuilder(emplid).append(" ").append(netid).append(" applid: ").append(applid).append(" ; ").append(admitTerm).append(" ").append(created).toString();
	}
}
