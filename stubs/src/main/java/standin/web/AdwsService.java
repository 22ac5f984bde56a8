// Stand-in for the AD web service ADWS (datastore/ActiveDirectory.lookupLastLoginTimeStamp through
// the stubs client edu.nornedor.cit.idm.adws): getCADLastLogon reads the account's lastLogon and
// lastLogonTimestamp in Active Directory (the AD stand-in) and gives the later one as
// "MM/dd/yyyy HH:mm:ss", "" if it never logged on; an unknown account is a SOAP fault.
package standin.web;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import edu.nornedor.cit.idm.adws.ADWS;
import edu.nornedor.cit.idm.adws.ADWSSoap;

@WebService(serviceName = "ADWS", portName = "ADWSSoap", targetNamespace = ADWS.NAMESPACE,
		endpointInterface = "edu.nornedor.cit.idm.adws.ADWSSoap")
public class AdwsService implements ADWSSoap {
	/** ms from 1601-01-01 (AD timestamps count 100 ns from there) to 1970-01-01 */
	private static final long AD_EPOCH_OFFSET_MS = 11644473600000L;
	private final ActiveDirectoryLink ad;

	public AdwsService(ActiveDirectoryLink ad) {
		this.ad = ad;
	}

	@Override
	public String getCADLastLogon(String netid) {
		SearchResultEntry account;
		try {
			account = ad.account(netid, "lastLogon", "lastLogonTimestamp");
		} catch (LDAPException e) {
			throw new WebServiceException("Active Directory: " + e.getMessage());
		}
		if (account == null) {
			throw new WebServiceException("No such account: " + netid);
		}
		long last = Math.max(number(account.getAttributeValue("lastLogon")), number(account.getAttributeValue("lastLogonTimestamp")));
		return last == 0 ? "" : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(last / 10000 - AD_EPOCH_OFFSET_MS));
	}

	private static long number(String s) {
		return s == null ? 0 : Long.parseLong(s);
	}
}
