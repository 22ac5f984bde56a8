/*
 * Indexes group lists by department ID in a TreeMap, so keySet and values iterate in ID order.
 */
package edu.nornedor.cit.idm.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DeptTreeTable {
	
	private Map<String, ArrayList<String>> deptTreeTable = new TreeMap<String, ArrayList<String>>();
	
	public DeptTreeTable() {
		
	}
	
	public ArrayList<String> getGroups(String deptid) {
		return deptTreeTable.get(deptid);
	}
	
	/**
	 * Stores the record's own list object under its ID, replacing any earlier entry; getGroups
	 * returns null for an unknown ID.
	 */
	public void setGroups(DeptTreeRecord dtr) {
		deptTreeTable.put(dtr.getDeptid(), dtr.getGroups());
	}
	
	public Collection<ArrayList<String>> values() {
		return deptTreeTable.values();
	}
	
	public Set<String> keySet() {
		return deptTreeTable.keySet();
	}
	
	public String toString() {

		return deptTreeTable.toString();
	}

}
