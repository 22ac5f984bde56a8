/*
 * Checked exception that only carries a message supplied by the caller.
 */
package edu.nornedor.cit.idm.servers;

public class AliasException extends Exception {
    private static final long serialVersionUID=7823854209311748370L;

    public AliasException(String sMsg)
    {
        super(sMsg);
    }
}
