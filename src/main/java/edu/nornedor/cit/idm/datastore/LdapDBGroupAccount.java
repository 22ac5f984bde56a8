/*
 * Stores group accounts as directory entries under the special-mailboxes unit, keyed by a uid
 * built from the account name, using the inherited LdapDB operations for lookups and writes.
 * create turns a GroupAccount into a full attribute set. update compares the account with the
 * current entry, sends only the attributes that changed, and falls back to create when no entry
 * exists. Mail routing and aux values both come from the primary address: routing swaps the domain
 * for the configured suffix, and aux keeps only the local part, checked against a linked special
 * mailbox's aux when one is named.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.GroupAccount;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

@SuppressWarnings("unused")
public class LdapDBGroupAccount extends LdapDB {
	/**
	 * Starts with "@" once set through the setter; it stays empty only when the Properties
	 * constructor finds no suffix.
	 */
	private String mailRoutingSuffix = "";

	public LdapDBGroupAccount(String ldapURL, String ldapPrincipal, String ldapCredential, String domain, String mailRoutingSuffix) {
		super(ldapURL, ldapPrincipal, ldapCredential, domain);
		setMailRoutingSuffix(mailRoutingSuffix);
	}
	
	/**
	 * When the suffix property is absent, the inherited valid flag is cleared and the suffix stays
	 * empty, so derived routing addresses would be the bare local part.
	 */
	public LdapDBGroupAccount(Properties properties) {
		super(properties);
		String mrs = properties.getProperty("cornell.mailrouting.suffix");
		if(mrs == null) {
			valid = false;
		} else {
			setMailRoutingSuffix(mrs);
		}
	}

	/**
	 * @return the mailRoutingSuffix
	 */
	public String getMailRoutingSuffix() {
		return mailRoutingSuffix;
	}

	/**
	 * @param mailRoutingSuffix the mailRoutingSuffix to set
	 */
	public void setMailRoutingSuffix(String mailRoutingSuffix) {
		// Prefixes "@" when it is missing, so callers may pass either form: "mr.dom" and "@mr.dom"
		// both store "@mr.dom". An empty argument stores just "@", and a null one throws here.
		if( ! mailRoutingSuffix.startsWith("@")) {
			this.mailRoutingSuffix = "@" + mailRoutingSuffix;
		} else {
			this.mailRoutingSuffix = mailRoutingSuffix;
		}
	}

	private String generateLDAPKey(GroupAccount groupAccount) {
		// The name is inserted as is, so every lookup, write and delete for an account resolves to
		// this same uid under the special-mailboxes unit.
		return "uid=" + groupAccount.getName() + ",ou=" + "cuEmailSpecialMailboxes";
	}

	/**
	 * Check an entity to see if exists in LDAP
	 *
	 * @param groupAccount
	 *            the group account to search for
	 * @return a boolean indicating whether the entity exists
	 */
	public boolean exists(GroupAccount groupAccount) throws Exception {
		String method = "LdapDBGroupAccount.exists(GroupAccount): ";
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		// Existence is decided only by the DN built from the name; no other field of the account
		// is consulted.
		boolean ret = super.exists(generateLDAPKey(groupAccount));
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info(method + diff  + " ms");
		}

		return ret;
	}

	/**
	 * Looks up an entity in LDAP
	 *
	 * @param groupAccount
	 *            the group account to populate
	 * @return the group account entity
	 */
	private GroupAccount search(GroupAccount groupAccount) throws Exception {
		GroupAccount ret = null;

		// An absent entry yields an empty GroupAccount rather than null, so the return value alone
		// does not distinguish a missing entry from one with no readable attributes.
		if (exists(groupAccount)) {
			Attributes attrs = getEntry(groupAccount);
			ret = assignGroupAccount(attrs);
		} else {
			ret = new GroupAccount();
		}

		return ret;
	}

	/**
	 * Creates an entity in LDAP
	 *
	 * @param groupAccount
	 *            the group account to create
	 */
	public void create(GroupAccount groupAccount) throws Exception {
		String method = "LdapDBGroupAccount.create(GroupAccount): ";
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		if( logger.isDebugEnabled() ) {
			logger.debug(method);
		}

		// Builds every attribute, including the derived routing and aux values, before the write;
		// this may query the directory again when a special mailbox is named.
		Attributes attrs = assignAttributes(groupAccount);

		super.create(generateLDAPKey(groupAccount), attrs);
		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info(method + diff  + " ms");
		}
	}

	/**
	 * updates an entity in LDAP
	 *
	 * @param groupAccount
	 *            the group Account to update
	 */
	public void update(GroupAccount groupAccount) throws Exception {
		String method = "LdapDBGroupAccount.update(GroupAccount): ";
		long startTime = 0L;

		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		Attributes attrs = null;
		
		// The current entry is read so LdapModifications is seeded with the existing values; when
		// no entry is found, the method creates one instead, so update also acts as an upsert.
		if (exists(groupAccount)) {
			if( logger.isDebugEnabled() ) {
				logger.debug(method + "LDAP entry exists - updating GA " + groupAccount);
			}
			
			attrs = getEntry(groupAccount);
			LdapModifications mods = new LdapModifications(attrs);
			
			mods.setModification("displayName", groupAccount.getDisplayName());
			mods.setModification("cn", groupAccount.getDisplayName());
			mods.setModification("cornelleduproxy", groupAccount.getSponsor());
			mods.setModification("description", groupAccount.getDescription());
			// Routing and mail both derive from the primary address, so changing it changes both
			// attributes together; a null primary address throws inside calculateEGAMailRouting.
			mods.setModification("mailRoutingAddress", calculateEGAMailRouting(groupAccount.getPrimaryAddress()));
			mods.setModification("mail", groupAccount.getPrimaryAddress());
			//notice the flag - we do not check for null
			//   a null would be used to remove the cornelleduemailaux value
			if((groupAccount.getSpecialMailbox() != null) && (groupAccount.getSpecialMailbox().length()>0)) {
				String mbxAux = getEmailAux(groupAccount.getSpecialMailbox());
				String newAux = calculateEmailAux(mbxAux, groupAccount.getPrimaryAddress());
				mods.setModification("cornelleduemailaux", newAux, false);
			} else {
				String newAux = calculateEmailAux(groupAccount.getPrimaryAddress());
				mods.setModification("cornelleduemailaux", newAux, false);
			}
			
			// When the modification count is zero, no directory write is issued.
			if(mods.getModCount() > 0) {
				if( logger.isDebugEnabled() ) {
					logger.debug(method + "Updating " + mods.getModCount() + " attributes in the Directory");
				}
				
				ModificationItem[] allMods =	mods.packModifications();
				if(logger.isDebugEnabled()){
					for(int i=0; i<allMods.length; i++) {
						logger.debug("mod[" + i + "]: " + allMods[i]);
					}
				}
				update(groupAccount, allMods);
			}
		} else {
			if( logger.isDebugEnabled() ) {
				logger.debug(method + "LDAP entry " + groupAccount.getName() + " to be updated was not found - creating it");
			}

			this.create(groupAccount);
		}

		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info("LdapDB.update(GroupAccount): " + diff  + " ms");
		}
	}

	/**
	 * Looks up another special-mailbox entry whose uid is the given name and returns its aux
	 * value. It returns an empty string when that entry or attribute is missing or a
	 * NamingException occurs, so the caller's comparison always gets a non-null string.
	 */
	private String getEmailAux(String uid) throws Exception {
		String emailAux = "";

		GroupAccount mbx = new GroupAccount();
		mbx.setName(uid);

		try {
			if (exists(mbx)) {
				Attributes attrs = getEntry(mbx);
				if(attrs != null) {
					Attribute attr = attrs.get("cornelleduemailaux");
					if(attr != null) {
						// Only the first value is read, so a multi-valued aux yields just that
						// value.
						emailAux = (String)attr.get();
					}
				}
			}
		} catch (NamingException e) {
			;
		}
		return emailAux;
	}

	private String calculateEGAMailRouting(String primary) {
		String ret = "";

		if(primary.trim().length() == 0)
			return ret;

		int j = primary.indexOf("@");
		if(j>0) {
			ret = primary.substring(0,  j) + getMailRoutingSuffix();
		} else {
			ret = primary + getMailRoutingSuffix();
		}
		return ret;
	}

	/**
	 * Returns the part before the first "@", so "ab1@dom" gives "ab1". Blank input gives empty,
	 * and a value with "@" at index 0 is returned unchanged.
	 */
	private String calculateEmailAux(String newAux) {
		String retAux = ""; 

		if(newAux.trim().length() == 0)
			return retAux;

		int j = newAux.indexOf("@");
		if(j>0) {
			retAux = newAux.substring(0,  j);
		} else {
			retAux = newAux;
		}

		return retAux;
	}

	/**
	 * Reduces both values to the part before the first "@" and returns the new one only when the
	 * two differ, otherwise empty. Old "ab1" with new "ab1@dom" reduces both to "ab1", so the
	 * result is empty, while new "cd2@dom" yields "cd2". Blank new input gives empty, and oldAux
	 * must be non-null.
	 */
	private String calculateEmailAux(String oldAux, String newAux) {
		String retAux = ""; 
		String compOldAux = "";
		String compNewAux = "";

		if(newAux.trim().length() == 0)
			return retAux;

		int j = newAux.indexOf("@");
		if(j>0) {
			compNewAux = newAux.substring(0,  j);
		} else {
			compNewAux = newAux;
		}

		j = oldAux.indexOf("@");
		if(j>0) {
			compOldAux = oldAux.substring(0,  j);
		} else {
			compOldAux = oldAux;
		}

		if( ! compNewAux.equals(compOldAux) ) {
			retAux = compNewAux;
		}

		return retAux;
	}
	
	
	private Attributes getEntry(GroupAccount groupAccount) throws NamingException {
		return super.getEntry(generateLDAPKey(groupAccount));
	}

	private void update(GroupAccount groupAccount, ModificationItem mods[]) throws NamingException {
		super.update(generateLDAPKey(groupAccount), mods);
	}
	
	/**
	 * Delete an entry from LDAP
	 *
	 * @param groupAccount
	 *            the group account to delete
	 */
	public void delete(GroupAccount groupAccount) throws Exception {
		String method = "LdapDBGroupAccount.delete(GroupAccount): ";
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		if( logger.isDebugEnabled() ) {
			logger.debug(method);
		}
		
		if (exists(groupAccount)) {
			super.delete(generateLDAPKey(groupAccount));
		}
		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info(method + diff  + " ms");
		}
	}

	/**
	 * Assign attributes to a group account entry.
	 *
	 * @param groupAccount
	 *            the group account to create attributes for
	 * @return set of attributes representing the entry in the datastore
	 */
	private Attributes assignAttributes(GroupAccount groupAccount) throws Exception {
		// Attribute IDs in this set compare case-insensitively.
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectClass");

		objclass.add("top");
		objclass.add("mailrecipient");
		objclass.add("mailgroup");
		objclass.add("cornelleduspecialmailbox");
		attrs.put(objclass);

	    // The uid value matches the RDN built by generateLDAPKey, and the net ID attribute carries
	    // the same account name.
	    attrs.put( new BasicAttribute("uid", groupAccount.getName()));
	    attrs.put(new BasicAttribute("cornelledunetid", groupAccount.getName()));
		
	    attrs.put( new BasicAttribute("cn", groupAccount.getDisplayName()));
	    attrs.put( new BasicAttribute("displayName", groupAccount.getDisplayName()));
	    attrs.put( new BasicAttribute("cornelledutype", "special"));
	    attrs.put( new BasicAttribute("edupersonprimaryaffiliation", "special"));
	    attrs.put( new BasicAttribute("cornelleduproxy", groupAccount.getSponsor()));
	    attrs.put( new BasicAttribute("description", groupAccount.getDescription()));
	    attrs.put( new BasicAttribute("c", "US"));
	    attrs.put( new BasicAttribute("o", "Cornell University"));
	    attrs.put( new BasicAttribute("eduPersonOrgDN", "o=Cornell University,c=US"));
	    attrs.put( new BasicAttribute("mail", groupAccount.getPrimaryAddress()));
	    attrs.put( new BasicAttribute("mailRoutingAddress", calculateEGAMailRouting(groupAccount.getPrimaryAddress())));
	    // With a special mailbox set, aux is added only when it differs from that mailbox's aux.
	    // Without one, the local part of the primary address is stored.
	    if((groupAccount.getSpecialMailbox() != null) && (groupAccount.getSpecialMailbox().length()>0)) {
			String mbxAux = getEmailAux(groupAccount.getSpecialMailbox());
			String newAux = calculateEmailAux(mbxAux, groupAccount.getPrimaryAddress());
			// An empty aux is left out of the entry rather than stored as an empty value.
			if(newAux.length() > 0) {
				attrs.put(new BasicAttribute("cornelleduemailaux", newAux));
			}
	    } else {
	    	//No prior aux
	    	attrs.put(new BasicAttribute("cornelleduemailaux", calculateEmailAux(groupAccount.getPrimaryAddress())));
	    }
		
		return attrs;
	}
	
	/**
	 * Assign group information to a dto with information pulled from ldap
	 *
	 * @param attrs set of attributes representing the entry in the datastore
	 * @return GroupAccount
	 */
	private GroupAccount assignGroupAccount(Attributes attrs) {
		// Each read is guarded on its own, so a missing attribute or a non-string value leaves
		// that field at the GroupAccount default while the rest still load.
		GroupAccount ga = new GroupAccount();
		Attribute attr = null;
		Object value = null;
		String stringVal = ""; 
		
		attr = attrs.get("cn");
		if(attr != null) {
			try {
				value = attr.get();
				ga.setName((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		// The uid is used as the name only when cn supplied none; getName() must return non-null
		// here for the check to work.
		if(ga.getName().equals("")) {
			attr = attrs.get("uid");
			if(attr != null) {
				
				try {
					value = attr.get();
					ga.setName((String)value);
				} catch (Exception e) {
					;
				}
			}
		}

		attr = attrs.get("description");
		if(attr != null) {
			try {
				value = attr.get();
				ga.setDescription((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("cornelleduproxy");
		if(attr != null) {
			try {
				value = attr.get();
				ga.setSponsor((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		// The record status defaults to "A" when the attribute is absent, blank, or cannot be read
		// as a string.
		attr = attrs.get("cornelledurecordstatus");
		if(attr != null) {
			try {
				stringVal = (String)attr.get();
				if(stringVal.trim().equals(""))
					stringVal = "A";
			} catch (Exception e) {
				stringVal = "A";
			}
		} else {
			stringVal = "A";
		}
		
		ga.setState(stringVal);
		return ga;
	}

}
