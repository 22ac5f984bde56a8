// Part of the web stand-in: the LDAP connection to the Active Directory stand-in (settings ad.url,
// ad.bindid, ad.password, ad.base) through which the ARS, Exchange admin and ADWS stand-ins read and
// change what Active Directory holds, as the real services do.
package standin.web;

import java.util.Properties;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class ActiveDirectoryLink {
	private final Properties settings;

	ActiveDirectoryLink(Properties settings) {
		this.settings = settings;
	}

	private LDAPConnection connect() throws LDAPException {
		LDAPURL url = new LDAPURL(settings.getProperty("ad.url"));
		return new LDAPConnection(url.getHost(), url.getPort(), settings.getProperty("ad.bindid"), settings.getProperty("ad.password"));
	}

	/** the account entry with sAMAccountName netid, with the given attributes, or null */
	SearchResultEntry account(String netid, String... attributes) throws LDAPException {
		try (LDAPConnection c = connect()) {
			return c.searchForEntry(settings.getProperty("ad.base"), SearchScope.SUB,
					Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "user"),
							Filter.createEqualityFilter("sAMAccountName", netid)), attributes);
		}
	}

	/** adds or deletes one member value of a group */
	void changeMember(String groupDn, ModificationType type, String memberDn) throws LDAPException {
		try (LDAPConnection c = connect()) {
			c.modify(groupDn, new Modification(type, "member", memberDn));
		}
	}
}
