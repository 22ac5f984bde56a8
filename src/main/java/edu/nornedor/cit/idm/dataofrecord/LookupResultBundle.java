package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.PersonInfo;

/**
 * Bundle of lookup results.  The lookups might fail.  And the return values might be null.  
 *
 * Note that you can be in the situation (the most confusing) of 
 * having a non-null return, along with having an "WithThisException" Exception 
 * set.  This means, the return value leads you to believe 
 * this guy has account or privileges X, but if you're not careful 
 * you have no idea whether there was an error on the lookup
 * 
 */
public class LookupResultBundle {

	public PersonInfo psInfo = null;
	public PersonInfo workdayInfo = null;
	public PersonInfo dirInfo = null;
	public PersonInfo adInfo = null;
	public PersonInfo idmDbInfo = null; 
	public PersonInfo provMasterInfo = null; 
	public PersonInfo idmOverrideInfo = null;	// override role result

	

	// if non-null, an exception was thrown for the particular lookup
	public Exception workdayLookupFailedWithThisException = null;
	public Exception psLookupFailedWithThisException = null;
	public Exception dirLookupFailedWithThisException = null;
	public Exception adLookupFailedWithThisException = null;
	public Exception idmOverrideLookupFailedWithThisException = null;
	
	/**
	 * True when any of the five per-source exception fields is set. The idmDb and provMaster
	 * results have no exception field, so they never make a lookup count as incomplete.
	 */
	public boolean isIncompleteLookup( ) {
		if ( workdayLookupFailedWithThisException != null
				|| psLookupFailedWithThisException != null
				|| dirLookupFailedWithThisException != null 
				|| adLookupFailedWithThisException != null 
				|| idmOverrideLookupFailedWithThisException != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the first non-null of idmDb, workday, then ps. Other fields and exceptions are
	 * ignored, so the fallback text can appear even when lookups failed.
	 */
	@Override
	public String toString() {
		// spiffier than Java default, but not exhaustive 
		if ( null != idmDbInfo ) {
			return idmDbInfo.toString();
		}
		if ( null != workdayInfo ) {
			return workdayInfo.toString();
		}
		if ( null != psInfo ) {
			return psInfo.toString();
		}
		return "(mostly empty bundle)";
	}

}
