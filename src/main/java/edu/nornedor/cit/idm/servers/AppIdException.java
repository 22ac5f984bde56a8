/*
 * Checked exception that only carries a message supplied by the caller.
 */
package edu.nornedor.cit.idm.servers;

public class AppIdException extends Exception {
    private static final long serialVersionUID=-8345710232281899858L;

    public AppIdException(String sMsg)
    {
        super(sMsg);
    }
}
