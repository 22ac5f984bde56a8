// Stands in for the Boomi facilities web-service port interface that wsimport generated (used by
// util/CampusBuildingList); the web stand-in (standin.web) publishes it.
package com.boomi.connector.wss;

import edu.nornedor.xmlns.facilities.facility.FacilityData;
import edu.nornedor.xmlns.facilities.list.FacilitiesList;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "WebServiceProviderPortType", targetNamespace = WebServiceProvider.NAMESPACE)
public interface WebServiceProviderPortType {

    /** the facilities of a location class, e.g. "ONCAMPUS" */
    @WebMethod
    @WebResult(name = "FacilitiesList")
    FacilitiesList getFacilitiesList(@WebParam(name = "locationClass") String locationClass);

    @WebMethod
    @WebResult(name = "FacilityData")
    FacilityData getFacility(@WebParam(name = "facilityCode") String facilityCode);
}
