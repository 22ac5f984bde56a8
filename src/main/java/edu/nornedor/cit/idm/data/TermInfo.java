/*
 * Describes one term by its strm code, label, and begin and end timestamps, and formats those
 * timestamps as M/d/yyyy strings. strm and label have no initial value, so before their setters
 * run they are null and toString prints null for them.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TermInfo extends Info {

	private String strm;
	private String label;
    private Timestamp beginDate;
    private Timestamp endDate;
    private SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
    
	public String getStrm() {
		return strm;
	}
	public void setStrm(String strm) {
		this.strm = noNullAndTrim(strm);
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = noNullAndTrim(label);
	}

    public Timestamp getBeginDate() {
        return beginDate;
    }
    
    public void setBeginDate(Timestamp beginDate) {
        this.beginDate = beginDate;
    }
    
    /**
     * Returns an empty string when no begin date is set; months and days print without leading
     * zeros and the year with four digits, and getEndDateAsString follows the same rule.
     */
    public String getBeginDateAsString() {
        String sBeginDate = "";
        if(beginDate != null) sBeginDate = sdf.format(beginDate);
        return sBeginDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }
    
    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }
    
    public String getEndDateAsString() {
        String sEndDate = "";
        if(endDate != null) sEndDate = sdf.format(endDate);
        return sEndDate;
    }
    
    @Override
    public String toString() {
    	return label  + " (" + strm + ")";
    }
}
