package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.PersonInfo;

import java.util.Date;

/**
 * This is a gateway to Workday worker data.
 */

public interface WdRaasWorkerDataInterface extends WdWebServiceInterface {
 	
    /** Lookup person data, without affiliation info. */
    public PersonInfo lookupWorkerDataWithoutAffiliationInfo(String personId, Date effectiveDate)
		throws WebServiceException, NotFoundException;

    /**
     * Declared here so callers can set the timeout through the interface; the mock ignores it.
     */
    public abstract void setTimeoutInMillis(int ms);
}
