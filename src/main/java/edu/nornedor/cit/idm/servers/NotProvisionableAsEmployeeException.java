/*
 * Narrower NotProvisionableException for the employee case; handlers of the parent type also catch
 * it.
 */
package edu.nornedor.cit.idm.servers;

public class NotProvisionableAsEmployeeException extends NotProvisionableException
{

  public NotProvisionableAsEmployeeException(String message)
  {
    super(message);
  }
  
  public NotProvisionableAsEmployeeException(Exception e)
  {
    super(e);
  }
  
}
