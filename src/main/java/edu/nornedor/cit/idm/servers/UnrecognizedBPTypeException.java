/*
 * Checked exception that carries only a message, for a business process type that is not
 * recognized.
 */
package edu.nornedor.cit.idm.servers;

public class UnrecognizedBPTypeException extends  Exception  {
 
  public UnrecognizedBPTypeException(String  sMsg){
        super(sMsg);
    }
  
}
