/*
 * Checked exception for a person-record cache lookup that found nothing.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.datastore.PersonInfoStorer;

public class PersonInfoStorerCacheMissException extends Exception
{
  public PersonInfoStorerCacheMissException(String msg)
  {
    super(msg);
  }
  
  /**
   * Builds the message from the netid and the data source.
   */
  public PersonInfoStorerCacheMissException(String netid, PersonInfoStorer.DataSource ds)
  {
    this("No record found in cache for netid " + netid + " and datasource " + ds);
  }
}
