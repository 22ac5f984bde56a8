/*
 * Holds four netID counters for one academic program and term: new, existing, and how many of each
 * were activated. Setters store values as given with no range or null checks, so counts may be
 * negative and the two strings may become null. dump writes all six values to the info log.
 */
package edu.nornedor.cit.idm.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NetID counts per academic program and term.
 */
public class CrazyStatsInfo {

    private String acadProgram="";
    private String term="";
    private int    netIdsNew=0;
    private int    netIdsExisting=0;
    private int    netIdsNewActivated=0;
    private int    netIdsExistingActivated=0;

	/**
	 * The logger is per instance and keyed by getClass(), so a subclass logs under its own class
	 * name.
	 */
	private final Log l = LogFactory.getLog(getClass());
    
    public CrazyStatsInfo() {
    }

    public String getAcadProgram() {
        return acadProgram;
    }

    public void setAcadProgram(String s) {
        this.acadProgram = s;
    }

    public String getTerm() {
    	return term;
    }
    
    public void setTerm(String term) {
    	this.term=term;
    }
    
    public int getNetIdsNew() {
        return netIdsNew;
    }

    public void setNetIdsNew(int iNetIdsNew) {
        this.netIdsNew = iNetIdsNew;
    }

    public int getNetIdsExisting() {
        return netIdsExisting;
    }

    public void setNetIdsExisting(int netIdsExisting) {
        this.netIdsExisting = netIdsExisting;
    }

    public int getNetIdsNewActivated() {
        return netIdsNewActivated;
    }

    public void setNetIdsNewActivated(int netIdsNewActivated) {
        this.netIdsNewActivated = netIdsNewActivated;
    }

    public int getNetIdsExistingActivated() {
        return netIdsExistingActivated;
    }

    public void setNetIdsExistingActivated(int netIdsExistingActivated) {
        this.netIdsExistingActivated = netIdsExistingActivated;
    }
    
	/**
	 * Fields are logged in declaration order, one line each; a null string prints as "null".
	 */
	public void dump() {
		l.info("acadProgram: "+acadProgram );
		l.info("term: "+term );
		l.info("netIdsNew: "+netIdsNew );
		l.info("netIdsExisting: "+netIdsExisting );
		l.info("netIdsNewActivated: "+netIdsNewActivated );
		l.info("netIdsExistingActivated: "+netIdsExistingActivated );
	}


}
