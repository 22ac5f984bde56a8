/*
 * A checked exception carrying only a message; most HR write methods declare it.
 */
package edu.nornedor.cit.idm.servers;

public class WorkdayRecordLockedException extends Exception {

	public WorkdayRecordLockedException(String msg) {
		super(msg);
	}
}
