/*
 * Orders directory entries by "sn", ignoring case, then by "cn" when the "sn" values match. At
 * each level, empty values sort after non-empty ones.
 */
package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.data.DirectoryObject;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class DirectoryNameComparator implements Comparator<DirectoryObject> {
	static Logger myLogger = Logger.getLogger(DirectoryNameComparator.class);
	public int compare(DirectoryObject obj1, DirectoryObject obj2) {
		try {
			  String name1 = obj1.getAttributeSingleValue("sn");
			  String name2 = obj2.getAttributeSingleValue("sn");
			  if (name1.equals("") && name2.equals("")) return 0;
			  // Empty values go last: comparing "" with "Lee" returns 1, so the empty one sorts
			  // after.
			  if (name1.equals("") ) return 1;
			  if (name2.equals("") ) return -1;
			  if (name1.compareToIgnoreCase(name2) != 0) {
				 return name1.compareToIgnoreCase(name2);
			  }	else {
				  String fname1 = obj1.getAttributeSingleValue("cn");
				  String fname2 = obj2.getAttributeSingleValue("cn");
				  if (fname1.equals("") && fname2.equals("")) return 0;
				  if (fname1.equals("") ) return 1;
				  if (fname2.equals("") ) return -1;
				  return fname1.compareToIgnoreCase(fname2);
			  }
		} catch (Exception e) {
		}
		// Reached when a lookup or comparison throws, for example when a null name reaches equals.
		// The pair then counts as equal.
		return 0;
	}

	public boolean equals(Object obj) {
		return obj instanceof DirectoryNameComparator;
	}
}
