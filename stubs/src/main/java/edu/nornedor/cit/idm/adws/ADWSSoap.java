// Stands in for the AD web service (ADWS) port interface that wsimport generated (used by
// datastore/ActiveDirectory.lookupLastLoginTimeStamp); the web stand-in (standin.web) publishes it.
package edu.nornedor.cit.idm.adws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "ADWSSoap", targetNamespace = ADWS.NAMESPACE)
public interface ADWSSoap {

    /** the netid's last AD logon as "MM/dd/yyyy HH:mm:ss", "" if never; a SOAP fault if unknown */
    @WebMethod
    @WebResult(name = "getCADLastLogonResult")
    String getCADLastLogon(@WebParam(name = "netid") String netid);
}
