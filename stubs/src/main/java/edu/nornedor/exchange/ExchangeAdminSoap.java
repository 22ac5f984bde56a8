// Stands in for the Exchange admin web-service port interface that wsimport generated (used by
// util/ExchangeMail); the web stand-in (standin.web) publishes it.
package edu.nornedor.exchange;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "ExchangeAdminSoap", targetNamespace = ExchangeAdmin.NAMESPACE)
public interface ExchangeAdminSoap {

    /** true when the netid has an Exchange mailbox */
    @WebMethod
    @WebResult(name = "hasMailboxResult")
    boolean hasMailbox(@WebParam(name = "netid") String netid);
}
