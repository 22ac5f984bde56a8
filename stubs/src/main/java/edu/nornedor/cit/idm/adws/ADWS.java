// Stands in for the AD web service (ADWS) client class that wsimport generated (used by
// datastore/ActiveDirectory.lookupLastLoginTimeStamp). The service address comes from the system
// property adws.url (default: the web stand-in), its WSDL from that address + "?wsdl".
package edu.nornedor.cit.idm.adws;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

@WebServiceClient(name = "ADWS", targetNamespace = ADWS.NAMESPACE)
public class ADWS extends Service {
    public static final String NAMESPACE = "http://adws.idm.cit.nornedor.edu/";
    public static final String ADDRESS_PROPERTY = "adws.url";
    public static final String DEFAULT_ADDRESS = "http://localhost:18080/ADWS";

    public ADWS() {
        super(wsdl(), new QName(NAMESPACE, "ADWS"));
    }

    public ADWSSoap getADWSSoap() {
        return super.getPort(new QName(NAMESPACE, "ADWSSoap"), ADWSSoap.class);
    }

    /** the WSDL at the configured address */
    private static URL wsdl() {
        try {
            return new URL(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException(e);
        }
    }
}
