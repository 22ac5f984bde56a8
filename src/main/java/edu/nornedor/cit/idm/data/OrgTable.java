/*
 * Maps refids to OrgRecords and treats the superior_refid links as a tree: it finds the single top
 * unit, collects the chain from a unit up to the top, and lists the distinct refgroup ids. Every
 * method works on the inherited map entries through keySet and get.
 */
package edu.nornedor.cit.idm.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class OrgTable extends HashMap<String, OrgRecord> {
    protected Logger logger = Logger.getLogger(this.getClass().getName());
    private HashMap<String, OrgRecord> orgTable = new HashMap<String, OrgRecord>();
    
    /**
     * Counts records whose superior is null or empty. For A (no superior) and B (under A) it
     * returns "A"; with no such record, or with two of them, it returns null.
     */
    public String getRoot() {
    	String root = new String();
    	int found = 0;
    	for (String key: keySet()) {
    		OrgRecord oir = this.get(key);
    		if (oir.getSuperior_refid() == null || oir.getSuperior_refid().isEmpty() ) {
    			root = oir.getRefid();
    			found++;
    		}
    	}
    	if (found == 1) {
    		return root;
    	} else {
    		return null;
    	}
    }
    
	/**
	 * Appends the refid, then recurses on its superior. For C under B under A, starting at C gives
	 * [C, B, A]. Every refid on the chain must be a key, and the chain must reach an empty
	 * superior.
	 */
	public void getSuperiorOrgs(String refid, ArrayList<String> superiorOrgs) {
		superiorOrgs.add(refid);
		if (this.get(refid).getSuperior_refid() != null && !this.get(refid).getSuperior_refid().isEmpty() ) {
			getSuperiorOrgs(this.get(refid).getSuperior_refid(), superiorOrgs);
		}
	}
	
	public ArrayList<String> getOrgRefgroupidList() {
    	ArrayList<String> list = new ArrayList<String>();
    	for (String key: keySet()) {
    		list.add(this.get(key).getRefgroup_id().toLowerCase());
    	}
    	// Lowercased values are deduplicated through a HashSet, so "ABC" and "abc" yield one
    	// "abc", in no set order.
    	return new ArrayList<String>(new HashSet(list));
	}
    
    @Override
    public String toString() {
    	String result = new String();
    	for (String key: keySet()) {
    		OrgRecord oir = this.get(key);
    		// One record per line, in map iteration order.
    		result += oir.toString() + System.getProperty("line.separator");
    	}
    	return result;
    }
}
