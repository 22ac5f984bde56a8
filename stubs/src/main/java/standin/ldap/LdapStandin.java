/**
 * Stand-in for the LDAP person directory and for Active Directory: the UnboundID LDAP SDK's
 * in-memory directory server, one instance per host, schema checking off so that every attribute
 * the code writes is kept. As a directory server does, it returns its operational attributes
 * (entryUUID, createTimestamp, modifyTimestamp, ...) only to a search that names them.
 * <pre>
 * standin.ldap.LdapStandin --port N [--ldaps-port N --keystore file.p12 --keystore-pin pin]
 *     --base DN [--base DN ...] [--bind-dn DN --bind-password pw] [--ldif file ...] [--memberof]
 *     [--relative-base DN]
 * </pre>
 * Port 0 picks a free port (tests). --relative-base takes a DN that lies under none of the base DNs
 * as relative to the given one: some jobs name entries as "uid=x,ou=People" (for a URL that ends
 * in the directory's suffix) and others by full DN, from the same settings file and URL.
 * --memberof answers as Active Directory does: it keeps the attribute memberOf of each entry equal
 * to the groups whose member attribute names it (for the code that searches by memberOf), refuses
 * adding a member value a group has (LDAP 68) and removing one it lacks (53), drops a deleted entry
 * from the groups' member, and sets pwdLastSet (100 ns since 1601) when unicodePwd is written.
 * AD's paged-results control is served by the SDK itself.
 */
package standin.ldap;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class LdapStandin
	{
	public static void main(String[] args) throws Exception
		{
		InMemoryDirectoryServer server = start(args);
		System.out.println("LdapStandin listening on port " + server.getListenPort("ldap")
				+ (server.getListenPort("ldaps") > 0 ? " (ldaps " + server.getListenPort("ldaps") + ")" : ""));
		Thread.currentThread().join();
		}

	/** Starts a server with the options of main, and returns it listening. */
	public static InMemoryDirectoryServer start(String... args) throws Exception
		{
		List<String> bases = new ArrayList<String>();
		List<String> ldifs = new ArrayList<String>();
		int port = 0, ldapsPort = -1;
		String keystore = null, pin = null, bindDn = null, bindPwd = null;
		boolean memberOf = false;
		String relativeBase = null;
		for (int i = 0; i < args.length; i++)
			{
			String a = args[i];
			if (a.equals("--memberof")) { memberOf = true; continue; }
			String v = args[++i];
			if (a.equals("--port")) port = Integer.parseInt(v);
			else if (a.equals("--ldaps-port")) ldapsPort = Integer.parseInt(v);
			else if (a.equals("--keystore")) keystore = v;
			else if (a.equals("--keystore-pin")) pin = v;
			else if (a.equals("--base")) bases.add(v);
			else if (a.equals("--bind-dn")) bindDn = v;
			else if (a.equals("--bind-password")) bindPwd = v;
			else if (a.equals("--ldif")) ldifs.add(v);
			else if (a.equals("--relative-base")) relativeBase = v;
			else throw new IllegalArgumentException("unknown option " + a);
			}

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(bases.toArray(new String[0]));
		config.setSchema(null);
		if (bindDn != null)
			{
			config.addAdditionalBindCredentials(bindDn, bindPwd);
			}
		InetAddress localhost = InetAddress.getLoopbackAddress();
		List<InMemoryListenerConfig> listeners = new ArrayList<InMemoryListenerConfig>();
		listeners.add(InMemoryListenerConfig.createLDAPConfig("ldap", localhost, port, null));
		if (ldapsPort >= 0)
			{
			SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, pin.toCharArray(), "PKCS12", null), null);
			listeners.add(InMemoryListenerConfig.createLDAPSConfig("ldaps", localhost, ldapsPort,
					ssl.createSSLServerSocketFactory(), null));
			}
		config.setListenerConfigs(listeners);
		config.addInMemoryOperationInterceptor(new OperationalOnRequest());
		AdAnswers memberOfKeeper = memberOf ? new AdAnswers() : null;
		if (memberOfKeeper != null)
			{
			config.addInMemoryOperationInterceptor(memberOfKeeper);
			}

		if (relativeBase != null)
			{
			config.addInMemoryOperationInterceptor(new RelativeDns(bases, relativeBase));
			}

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		for (String ldif : ldifs)
			{
			server.importFromLDIF(false, new File(ldif));
			}
		if (memberOfKeeper != null)
			{
			memberOfKeeper.server = server;
			for (String base : bases)
				{
				for (SearchResultEntry group : server.search(base, SearchScope.SUB, "(member=*)", "member").getSearchEntries())
					{
					memberOfKeeper.refresh(values(group));
					}
				}
			}
		server.startListening();
		return server;
		}

	private static Set<String> values(Entry e)
		{
		Set<String> v = new LinkedHashSet<String>();
		if (e != null && e.getAttributeValues("member") != null)
			{
			for (String s : e.getAttributeValues("member")) v.add(s);
			}
		return v;
		}

	/**
	 * Answers as AD does: keeps memberOf in step with the member attributes of the groups after each
	 * change, refuses a member value added twice or removed when absent, drops a deleted entry from
	 * its groups and sets pwdLastSet with the password.
	 */
	static class AdAnswers extends InMemoryOperationInterceptor
		{
		InMemoryDirectoryServer server;

		/** Sets memberOf of each named entry to the DNs of the groups that list it. */
		synchronized void refresh(Set<String> dns)
			{
			for (String dn : dns)
				{
				try
					{
					if (server.getEntry(dn) == null) continue;
					List<String> groups = new ArrayList<String>();
					for (DN base : server.getBaseDNs())
						{
						for (SearchResultEntry g : server.search(base.toString(), SearchScope.SUB,
								Filter.createEqualityFilter("member", dn).toString(), "1.1").getSearchEntries())
							{
							groups.add(g.getDN());
							}
						}
					server.modify(dn, new Modification(ModificationType.REPLACE, "memberOf", groups.toArray(new String[0])));
					}
				catch (LDAPException e)
					{
					System.err.println("LdapStandin: memberOf of " + dn + " not updated: " + e);
					}
				}
			}

		private Set<String> membersOf(String dn)
			{
			try
				{
				return values(server.getEntry(dn, "member"));
				}
			catch (LDAPException e)
				{
				return new LinkedHashSet<String>();
				}
			}

		private static boolean contains(Set<String> dns, String dn) throws LDAPException
			{
			for (String d : dns)
				{
				if (DN.equals(d, dn)) return true;
				}
			return false;
			}

		@Override
		public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException
			{
			ModifyRequest r = request.getRequest().duplicate();
			Set<String> members = membersOf(r.getDN());
			List<Modification> mods = new ArrayList<Modification>(r.getModifications());
			for (Modification m : r.getModifications())
				{
				boolean add = m.getModificationType() == ModificationType.ADD;
				if (m.getAttributeName().equalsIgnoreCase("member") && m.hasValue())
					{
					for (String v : m.getValues())
						{
						if (add && contains(members, v))
							throw new LDAPException(ResultCode.ENTRY_ALREADY_EXISTS, v + " is already a member of " + r.getDN());
						if (m.getModificationType() == ModificationType.DELETE && !contains(members, v))
							throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, v + " is not a member of " + r.getDN());
						}
					}
				if (m.getAttributeName().equalsIgnoreCase("unicodePwd") && (add || m.getModificationType() == ModificationType.REPLACE))
					{
					mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet",
							Long.toString((System.currentTimeMillis() + 11644473600000L) * 10000)));
					}
				}
			r.setModifications(mods);
			request.setRequest(r);
			request.setProperty("members", members);
			}

		@Override
		@SuppressWarnings("unchecked")
		public void processModifyResult(InMemoryInterceptedModifyResult result)
			{
			if (result.getResult().getResultCode() != ResultCode.SUCCESS) return;
			for (Modification m : result.getRequest().getModifications())
				{
				if (m.getAttributeName().equalsIgnoreCase("member"))
					{
					Set<String> dns = (Set<String>) result.getProperty("members");
					dns.addAll(membersOf(result.getRequest().getDN()));
					refresh(dns);
					return;
					}
				}
			}

		@Override
		public void processAddResult(InMemoryInterceptedAddResult result)
			{
			Attribute member = result.getRequest().getAttribute("member");
			if (result.getResult().getResultCode() == ResultCode.SUCCESS && member != null)
				{
				refresh(new LinkedHashSet<String>(Arrays.asList(member.getValues())));
				}
			}

		@Override
		public void processDeleteRequest(InMemoryInterceptedDeleteRequest request)
			{
			request.setProperty("members", membersOf(request.getRequest().getDN()));
			}

		@Override
		@SuppressWarnings("unchecked")
		public void processDeleteResult(InMemoryInterceptedDeleteResult result)
			{
			if (result.getResult().getResultCode() != ResultCode.SUCCESS) return;
			refresh((Set<String>) result.getProperty("members"));
			String dn = result.getRequest().getDN();
			try
				{
				for (DN base : server.getBaseDNs())
					{
					for (SearchResultEntry g : server.search(base.toString(), SearchScope.SUB, "(member=*)", "member").getSearchEntries())
						{
						for (String v : values(g))
							{
							if (DN.equals(v, dn)) server.modify(g.getDN(), new Modification(ModificationType.DELETE, "member", v));
							}
						}
					}
				}
			catch (LDAPException e)
				{
				System.err.println("LdapStandin: " + dn + " not dropped from its groups: " + e);
				}
			}
		}

	/**
	 * Leaves the operational attributes the server keeps out of a search entry unless the search
	 * names them (schema off, the SDK takes them for user attributes).
	 */
	static class OperationalOnRequest extends InMemoryOperationInterceptor
		{
		private static final Set<String> OPERATIONAL = new HashSet<String>(Arrays.asList("entrydn", "entryuuid",
				"subschemasubentry", "creatorsname", "createtimestamp", "modifiersname", "modifytimestamp"));

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request)
			{
			Set<String> asked = new HashSet<String>();
			for (String a : request.getRequest().getAttributeList()) asked.add(a.split(";")[0].toLowerCase());
			request.setProperty("asked", asked);
			}

		@Override
		@SuppressWarnings("unchecked")
		public void processSearchEntry(InMemoryInterceptedSearchEntry entry)
			{
			Set<String> asked = (Set<String>) entry.getProperty("asked");
			boolean all = asked.isEmpty() || asked.contains("*");
			Entry e = entry.getSearchEntry().duplicate();
			for (Attribute a : entry.getSearchEntry().getAttributes())
				{
				String name = a.getBaseName().toLowerCase();
				if (!asked.contains(name) && (OPERATIONAL.contains(name) || !all))
					{
					e.removeAttribute(a.getName());
					}
				}
			entry.setSearchEntry(e);
			}
		}

	/** Puts a request DN that lies under none of the base DNs under the relative base. */
	static class RelativeDns extends InMemoryOperationInterceptor
		{
		private final List<DN> bases = new ArrayList<DN>();
		private final String relativeBase;

		RelativeDns(List<String> baseDns, String relativeBase) throws LDAPException
			{
			for (String b : baseDns) bases.add(new DN(b));
			this.relativeBase = relativeBase;
			}

		String fix(String dn) throws LDAPException
			{
			DN d = new DN(dn);
			if (d.isNullDN()) return dn;
			for (DN b : bases)
				{
				if (d.isDescendantOf(b, true)) return dn;
				}
			return dn + "," + relativeBase;
			}

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException
			{
			SearchRequest r = request.getRequest().duplicate();
			r.setBaseDN(fix(r.getBaseDN()));
			request.setRequest(r);
			}

		@Override
		public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException
			{
			AddRequest r = request.getRequest().duplicate();
			r.setDN(fix(r.getDN()));
			request.setRequest(r);
			}

		@Override
		public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException
			{
			DeleteRequest r = request.getRequest().duplicate();
			r.setDN(fix(r.getDN()));
			request.setRequest(r);
			}

		@Override
		public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException
			{
			ModifyRequest r = request.getRequest().duplicate();
			r.setDN(fix(r.getDN()));
			request.setRequest(r);
			}
		}
	}
