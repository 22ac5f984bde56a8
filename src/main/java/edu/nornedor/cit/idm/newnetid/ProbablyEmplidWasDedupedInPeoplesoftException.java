/*
 * Checked exception that carries only a message; its package-private constructor means only this
 * package can create it.
 */
package edu.nornedor.cit.idm.newnetid;

class ProbablyEmplidWasDedupedInPeoplesoftException extends Exception
{
    private static final long serialVersionUID = -5624652050495347985L;

    ProbablyEmplidWasDedupedInPeoplesoftException(String msg)
    {
        super(msg);
    }
}
