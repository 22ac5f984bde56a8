package edu.nornedor.cit.idm.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the *Info transfer objects: a logger for their dump() methods and the null-safe string
 * helpers their setters use.
 */
public abstract class Info {

	protected final Log l = LogFactory.getLog(getClass());

	/**
	 * null gives "", anything else is trimmed.
	 */
	protected static String noNullAndTrim(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * null gives "", anything else is kept as given (no trim).
	 */
	protected static String noNull(String s) {
		return s == null ? "" : s;
	}
}
