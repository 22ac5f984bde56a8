/*
 * Holds a department's description, display name, exchange state and node level. String setters go
 * through Common.noNulls, while the level is stored as given. toString joins the four values with
 * pipes.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

public class DeptInfoRecord {
	
	private String description = new String();
	private String displayname = new String();
	private String exchangestate = new String();
	/**
	 * A boxed Integer that defaults to 0; setNodeLevel stores whatever is passed.
	 */
	private Integer nodeLevel = 0;

	public String getDescription() {
		return description;
	}
	public String getDisplayname() {
		return displayname;
	}
	public String getExchangestate() {
		return exchangestate;
	}
	public Integer getNodeLevel() {
		return nodeLevel;
	}
	public void setDescription(String description) {
		this.description = Common.noNulls(description);
	}
	public void setDisplayname(String displayname) {
		this.displayname = Common.noNulls(displayname);
	}
	public void setExchangestate(String exchangestate) {
		this.exchangestate = Common.noNulls(exchangestate);
	}
	public void setNodeLevel(Integer nodeLevel) {
		this.nodeLevel = nodeLevel;
	}
	
	/**
	 * Fields appear in declaration order; a default record renders as "|||0".
	 */
	public String toString() {
		
		return getDescription() + "|" + getDisplayname() + "|" + getExchangestate() + "|" + getNodeLevel().toString();
	}

	// Does nothing; the values are ignored.
	public void setDeptrec(String lowerCase, String trim) {
	}

}
