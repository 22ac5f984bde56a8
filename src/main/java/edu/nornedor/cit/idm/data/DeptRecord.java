/*
 * Maps department IDs to description text in a TreeMap; getDeptrec returns null for an ID that was
 * never set.
 */
package edu.nornedor.cit.idm.data;

import java.util.Map;
import java.util.TreeMap;

public class DeptRecord {

	private Map<String, String> deptRecords = new TreeMap<String, String>();

	public void setDeptrec(String deptid, String ldesc) {
		deptRecords.put(deptid, ldesc);
	}

	public String getDeptrec(String deptid) {
		return deptRecords.get(deptid);
	}

}
