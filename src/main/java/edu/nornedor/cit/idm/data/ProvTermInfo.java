/*
 * Holds a term and a date as strings. The constructor starts both at "", and each setter trims its
 * input and turns null into "", so the getters never return null; dump writes both values to the
 * log at info level.
 */
package edu.nornedor.cit.idm.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProvTermInfo {
    private String term;
    private String date;
    protected final Log l = LogFactory.getLog(getClass());

    public ProvTermInfo() {
        term = "";
        date = "";
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = noNullAndTrim(term);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = noNullAndTrim(date);
    }

    private String noNullAndTrim(String sValue) {
        if (sValue == null){
            sValue = "";
        }
        if (sValue.length() > 0 ) {
            sValue = sValue.trim();
        }
        return sValue;
    }

    public void dump() {
        l.info("term: " + term);
        l.info("date: " + date);
    }
}
