/*
 * Checked exception with a fixed message for a record that exists but is disabled.
 */
package edu.nornedor.cit.idm.servers;

public class AliasDisabledException extends Exception {
    private static final long serialVersionUID=3547481166193064271L;

    public AliasDisabledException()
    {
        super("Record was found, but is disabled");
    }
}
