/*
 * Checked exception that only carries a message supplied by the caller.
 */
package edu.nornedor.cit.idm.servers;

public class DateFormatException extends Exception {
    public DateFormatException(String message) {
        super(message);
    }
}
