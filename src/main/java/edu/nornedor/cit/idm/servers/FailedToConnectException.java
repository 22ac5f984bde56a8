/*
 * Checked exception that carries only a message; its type marks a failed connection.
 */
package edu.nornedor.cit.idm.servers;

public class FailedToConnectException extends Exception
{
  private static final long serialVersionUID = 7129210096018569423L;

  public FailedToConnectException(String sMsg)
  {
    super(sMsg);
  }
}
