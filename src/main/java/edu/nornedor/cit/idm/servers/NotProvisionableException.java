/*
 * Checked exception for provisioning refusals, built from either a message or a wrapped exception.
 */
package edu.nornedor.cit.idm.servers;

public class NotProvisionableException extends Exception
{

  public NotProvisionableException(String message)
  {
    super(message);
  }
  
  public NotProvisionableException(Exception e)
  {
    super(e);
  }
  
}
