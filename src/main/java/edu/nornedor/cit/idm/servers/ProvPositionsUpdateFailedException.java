/*
 * Checked exception that carries only a message; its type marks a failed positions update.
 */
package edu.nornedor.cit.idm.servers;

public class ProvPositionsUpdateFailedException extends Exception
{
  public ProvPositionsUpdateFailedException(String s)
  {
    super(s);
  }
}
