/*
 * Checked exception for a missing alias, carrying only a caller-supplied message.
 */
package edu.nornedor.cit.idm.servers;

public class AliasNotFoundException extends Exception{
    private static final long serialVersionUID=7823854209311748370L;

    public AliasNotFoundException(String sMsg)
    {
        super(sMsg);
    }
}
