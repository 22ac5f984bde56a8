// Stands in for the Exchange admin web-service client class that wsimport generated (used by
// util/ExchangeMail). The service address comes from the system property exchange.ws.url
// (default: the web stand-in), its WSDL from that address + "?wsdl".
package edu.nornedor.exchange;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

@WebServiceClient(name = "exchangeAdmin", targetNamespace = ExchangeAdmin.NAMESPACE)
public class ExchangeAdmin extends Service {
    public static final String NAMESPACE = "http://exchange.university.example/";
    public static final String ADDRESS_PROPERTY = "exchange.ws.url";
    public static final String DEFAULT_ADDRESS = "http://localhost:18080/exchangeAdmin";

    public ExchangeAdmin() {
        super(wsdl(), new QName(NAMESPACE, "exchangeAdmin"));
    }

    public ExchangeAdminSoap getExchangeAdminSoap() {
        return super.getPort(new QName(NAMESPACE, "ExchangeAdminSoap"), ExchangeAdminSoap.class);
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
