/*
 * Carries one postal letter history record: the recipient and requesting admin IDs, the creation
 * time, the letter type and term, a four-line address, the type the person was provisioned as, and
 * which letter was sent. Each String setter passes its value through noNullAndTrim, so a field
 * that has been set reads back non-null and without outer whitespace. Fields never set stay null,
 * and createTime is stored as given. dump writes most fields to the log at info level.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a handle/transfer object for postal letter history information
 */
public class PostalHistoryInfo {

	private String netId;
	private Timestamp createTime;
	private String type;
	private String term;
	private String address1;
	private String address2;
	private String address3;
	private String address4;
	private String city;
	private String state;
	private String postal;
	private String country;
	private String adminNetId;
	private String provAsType;
	private String whichLetter;

	/**
	 * The log is looked up by the runtime class, so a subclass logs under its own name.
	 */
	protected final Log l = LogFactory.getLog(getClass());
	
	// get/set methods
	
	public String getNetId() {
		return netId;
	}
	public void setNetId(String netId) {
		this.netId = this.noNullAndTrim(netId);
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = this.noNullAndTrim(type);
	}
    public String getTerm() {
        return term;
    }
    public void setTerm(String term) {
        this.term = this.noNullAndTrim(term);
    }
	public String getAdminNetId() {
		return adminNetId;
	}
	public void setAdminNetId(String adminNetId) {
		this.adminNetId = this.noNullAndTrim(adminNetId);
	}
    public String getAddress1() {
        return address1;
    }
    public void setAddress1(String address1) {
        this.address1 = this.noNullAndTrim(address1);
    }
    public String getAddress2() {
        return address2;
    }
    public void setAddress2(String address2) {
        this.address2 = this.noNullAndTrim(address2);
    }
    public String getAddress3() {
        return address3;
    }
    public void setAddress3(String address3) {
        this.address3 = this.noNullAndTrim(address3);
    }
    public String getAddress4() {
        return address4;
    }
    public void setAddress4(String address4) {
        this.address4 = this.noNullAndTrim(address4);
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = this.noNullAndTrim(city);
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = this.noNullAndTrim(state);
    }
    public String getPostal() {
        return postal;
    }
    public void setPostal(String postal) {
        this.postal = this.noNullAndTrim(postal);
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = this.noNullAndTrim(country);
    }
    public String getProvAsType() {
        return provAsType;
    }
    public void setProvAsType(String provisionedAsType) {
        this.provAsType = this.noNullAndTrim(provisionedAsType);
    }
    
    /**
     * Compares exactly and case-sensitively against the trimmed stored value. " STUDENT " set
     * through setProvAsType matches, "Student" does not, and an unset value never matches.
     * isProvAsEmployee works the same way with "EMPLOYEE".
     */
    public boolean isProvAsStudent() {
        return "STUDENT".equals(provAsType);
    }

    public boolean isProvAsEmployee() {
        return "EMPLOYEE".equals(provAsType);
    }
    
    public String getWhichLetter() {
        return whichLetter;
    }
    public void setWhichLetter(String whichLetter) {
        this.whichLetter = this.noNullAndTrim(whichLetter);
    }
    

	// utilities
	private String noNullAndTrim(String sValue) {
		// null becomes "" and other values are trimmed, so "  ab12 " becomes "ab12". The length
		// check only skips trimming an already empty string.
		if (sValue == null) {
			sValue = "";
		}
		if (sValue.length() > 0) {
			sValue = sValue.trim();
		}
		return sValue;
	}
	
	public void dump() {
		l.info("NetID: " + this.netId);
		// createTime must be set before dump is called, because toString is invoked on it
		// directly. provAsType and whichLetter are not logged.
		l.info("Created: " + this.createTime.toString());
		l.info("Type: " + this.type);
	    l.info("Term: " + this.term);
		l.info("address1: " + this.address1);
		l.info("address2: " + this.address2);
		l.info("address3: " + this.address3);
		l.info("address4: " + this.address4);
		l.info("city: " + this.city);
		l.info("state: " + this.state);
		l.info("postal: " + this.postal);
		l.info("country: " + this.country);
		l.info("NetID making this request: " + this.adminNetId);
	}
}
