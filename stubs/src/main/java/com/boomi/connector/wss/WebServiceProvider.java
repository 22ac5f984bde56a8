// Stands in for the Boomi facilities web-service client class that wsimport generated (used by
// util/CampusBuildingList). The service address comes from the system property fws.url
// (default: the web stand-in), its WSDL from that address + "?wsdl".
package com.boomi.connector.wss;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

@WebServiceClient(name = "WebServiceProvider", targetNamespace = WebServiceProvider.NAMESPACE)
public class WebServiceProvider extends Service {
    public static final String NAMESPACE = "http://www.boomi.com/connector/wss";
    public static final String ADDRESS_PROPERTY = "fws.url";
    public static final String DEFAULT_ADDRESS = "http://localhost:18080/facilities";

    public WebServiceProvider() {
        super(wsdl(), new QName(NAMESPACE, "WebServiceProvider"));
    }

    public WebServiceProviderPortType getWebServiceProviderPort() {
        return super.getPort(new QName(NAMESPACE, "WebServiceProviderPort"), WebServiceProviderPortType.class);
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
