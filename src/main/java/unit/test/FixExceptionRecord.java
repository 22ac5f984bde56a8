package unit.test;

/**
 * Container for the 4 fields of an exception record.
 */
class FixExceptionRecord {

  public String netid = ""; 
  public String proxy = ""; 
  public String renewalDt = ""; 
  public String mailRouting = ""; 

  /**
   * Fields start as empty strings, but the arguments are stored as given, so a null argument stays
   * null.
   */
  public FixExceptionRecord(String n, String p, String d, String mr) {
    netid = n;
    proxy = p;
    renewalDt = d; 
    mailRouting = mr; 
  }

}
