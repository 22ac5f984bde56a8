/*
 * Maps department IDs to DeptInfoRecord in a TreeMap and ignores puts with a null ID.
 */
package edu.nornedor.cit.idm.data;

import java.util.Map;
import java.util.TreeMap;

public class DeptInfoTable {

	private Map<String, DeptInfoRecord> deptInfoTable = new TreeMap<String, DeptInfoRecord>();

	/**
	 * An unknown ID yields a new empty record that is not stored, so edits to it are lost.
	 */
	public DeptInfoRecord getInfo(String deptid) {
		if (deptInfoTable.get(deptid) != null)
			return deptInfoTable.get(deptid);
		else
			return new DeptInfoRecord();
	}

	public void setInfo(String Deptid, DeptInfoRecord info) {
		if (Deptid != null)
			deptInfoTable.put(Deptid, info);
	}

	public String toString() {
		return deptInfoTable.toString();
	}

}
