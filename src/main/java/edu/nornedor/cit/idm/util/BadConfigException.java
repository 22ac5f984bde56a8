/*
 * Checked exception that carries only a message string to its caller.
 */
package edu.nornedor.cit.idm.util;

public class BadConfigException extends Exception {
	public BadConfigException(String s) {
		super(s);
	}
}
