// Stand-in for the Exchange admin SOAP service (util/ExchangeMail through the stubs client
// edu.nornedor.exchange): hasMailbox is true when the account in Active Directory (the AD
// stand-in) has a mailbox database (homeMDB), as a mailbox-enabled account does.
package standin.web;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import edu.nornedor.exchange.ExchangeAdmin;
import edu.nornedor.exchange.ExchangeAdminSoap;

@WebService(serviceName = "exchangeAdmin", portName = "ExchangeAdminSoap", targetNamespace = ExchangeAdmin.NAMESPACE,
		endpointInterface = "edu.nornedor.exchange.ExchangeAdminSoap")
public class ExchangeAdminService implements ExchangeAdminSoap {
	private final ActiveDirectoryLink ad;

	public ExchangeAdminService(ActiveDirectoryLink ad) {
		this.ad = ad;
	}

	@Override
	public boolean hasMailbox(String netid) {
		try {
			SearchResultEntry account = ad.account(netid, "homeMDB");
			return account != null && account.hasAttribute("homeMDB");
		} catch (LDAPException e) {
			throw new WebServiceException("Active Directory: " + e.getMessage());
		}
	}
}
