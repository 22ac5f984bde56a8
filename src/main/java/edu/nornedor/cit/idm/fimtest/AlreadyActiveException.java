/*
 * Checked exception with only a message, thrown when an AD account is already active.
 */
package edu.nornedor.cit.idm.fimtest;

public class AlreadyActiveException extends Exception {
    public AlreadyActiveException(String message) {
        super(message);
    }
}
