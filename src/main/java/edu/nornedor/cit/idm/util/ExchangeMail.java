/*
 * Asks an Exchange administration SOAP service whether a netid has a mailbox and returns its
 * answer.
 */
package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.servers.WdSoapWebService;
import edu.nornedor.exchange.ExchangeAdmin;
import edu.nornedor.exchange.ExchangeAdminSoap;

import org.apache.log4j.Logger;

public class ExchangeMail extends WdSoapWebService {
	static Logger myLogger = Logger.getLogger(ExchangeMail.class);

	public ExchangeMail() {
		super();

		// The namespace and service name are stored on the base web-service class.
		this.setNamespace("http://exchange.university.example/");
		this.setServiceName("exchangeAdmin");
		
		// set wd soap client to have a 30 min socket timeout
		this.setTimeoutInMillis(1800000);
	}

	public boolean hasExchangeMailbox(String netid) throws Exception
	{
		boolean mailBoxExist = false;

		ExchangeAdmin service = new ExchangeAdmin();

		ExchangeAdminSoap exchangeAdmin = service.getExchangeAdminSoap();


		// Any failure from the remote call propagates to the caller, with no retry or fallback.
		mailBoxExist = exchangeAdmin.hasMailbox(netid);


		myLogger.debug("Check Netid " + netid + " Has Exchange mailbox return " + mailBoxExist);



		return mailBoxExist;
	}


}
