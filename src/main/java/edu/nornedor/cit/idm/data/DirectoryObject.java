/*
 * Holds one directory entry as its DN plus a map from attribute name to a list of values. Names
 * are lower-cased on both store and lookup, so "Mail" and "mail" reach the same entry.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.servers.NotSingleValueException;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores data from Directory Server.
 */

public class DirectoryObject {

	private final Log l = LogFactory.getLog(getClass());
	
	//HashTable to store the attributes
	Hashtable<String, ArrayList<String>> attrs = null;
	
	//Distinguished name of the object
	String dn;

	public DirectoryObject() {
		attrs = new Hashtable<String, ArrayList<String>>();

	}

	public void addAttributeValues(String name, ArrayList<String> values) {

		// Hashtable rejects null keys and values, so a null values list throws
		// NullPointerException; a null name already fails in toLowerCase.
		attrs.put(name.toLowerCase(), values);

	}

	public ArrayList<String> getAttributeValues(String name) {

		return attrs.get(name.toLowerCase());

	}

	public int getSize() {

		return attrs.size();

	}


	public String getAttributeSingleValue(String name) throws NotSingleValueException {

		ArrayList<String> values = getAttributeValues(name);

		String value = new String();

		// A missing list and an empty list both give ""; two or more values log an error and throw
		// NotSingleValueException.
		if (values == null) {
			value = "";
		} else if (values.size() == 0) {
			value = "";
		} else if (values.size() != 1) {
			l.error(name + "is not a single value attribute");			
			throw new NotSingleValueException("Attribute " + name +" is not a single value attribute");
		} else {
			value = values.get(0);
		}
		return value;

	}
	
	public String getAttributeMultipleValue(String name, String separator) {

		ArrayList<String> values = getAttributeValues(name);

		String value = "";
		
		int i = 0;

		if (values != null) {
			// Puts the separator only between entries, e.g. ["a","b"] with ";" gives "a;b"; a
			// missing attribute gives "".
			for (String v : values) {
				if (i == 0)
					value = v;
				else
					value += separator + v;
				i++;
			}
				
		}	
		return value;	

	}	

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

}
