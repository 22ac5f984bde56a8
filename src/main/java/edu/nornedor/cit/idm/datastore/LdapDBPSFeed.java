/*
 * Reads and writes people entries under the People unit, keyed by a uid set to the record's net
 * ID, through the inherited LdapDB operations. create writes a minimal entry holding only the
 * object classes and the net ID. update, when the entry exists, compares just the common name
 * against the record's primary name and sends any change; otherwise it creates the entry. A
 * private mapper turns a fetched entry's attributes into a ProvisioningRecord field by field.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.LdapModifications;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

public class LdapDBPSFeed extends LdapDB {
	public LdapDBPSFeed(String ldapURL, String ldapPrincipal, String ldapCredential, String domain) {
		super(ldapURL, ldapPrincipal, ldapCredential, domain);
	}
	
	/**
	 * Builds the DN of a person entry; every exists, read, write and delete in this class goes
	 * through it.
	 */
	private String generateLDAPKey(ProvisioningRecord record) {
		return "uid=" + record.getNetID() + ",ou=" + "People";
	}

	private String generateEmplIDLDAPKey(ProvisioningRecord record) {
		return "cornelleduemplid=" + record.getNetID() + ",ou=" + "People";
	}

	/**
	 * Check an entity to see if exists in LDAP
	 *
	 * @param record
	 *            the provisioning record to search for
	 * @return a boolean indicating whether the entity exists
	 */
	public boolean exists(ProvisioningRecord record) throws Exception {
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		// Existence depends only on the net ID; no other record field is consulted.
		boolean ret = super.exists(generateLDAPKey(record));
		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info("LdapDBPSFeed.exists(ProvisioningRecord): " + diff  + " ms");
		}

		return ret;
	}

	/**
	 * Looks up an entity in LDAP
	 *
	 * @param record
	 *            the provisioning record to populate
	 * @return the provisioning record
	 */
	private ProvisioningRecord search(ProvisioningRecord record) throws Exception {
		ProvisioningRecord ret = null;

		if (exists(record)) {
			Attributes attrs = getEntry(record);
			ret = assignProvisioningRecord(attrs);
		} else {
			// A missing entry yields a record carrying just the requested net ID rather than null.
			ret = new ProvisioningRecord();
			ret.setNetID(record.getNetID());
		}

		return ret;
	}

	/**
	 * Creates an entity in LDAP
	 *
	 * @param record
	 *            the provisioning record to create
	 */
	public void create(ProvisioningRecord record) throws NamingException {
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		if( logger.isDebugEnabled() ) {
			logger.debug("LdapDBPSFeed.create(" + record + ")");
		}

		// Only the object classes, uid and net ID are written. Names and mail attributes are not
		// set when the entry is created, and a later update fills in only cn.
		Attributes attrs = assignAttributes(record);

		super.create(generateLDAPKey(record), attrs);
		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info("LdapDBPSFeed.create(GroupAccount): " + diff  + " ms");
		}
	}

	/**
	 * updates an entity in LDAP
	 *
	 * @param record
	 *            the provisioning record to update
	 */
	public void update(ProvisioningRecord record) throws Exception {
		long startTime = 0L;
		if(logger.isDebugEnabled()){
			startTime = System.currentTimeMillis();
		}
		
		String method = "LdapDBPSFeed.update(GroupAccount): ";
		
		Attributes attrs = null;
		Attribute attr = null;
		
		// An existing entry is read first so LdapModifications is seeded with its current values;
		// a missing entry is created instead.
		if (exists(record)) {
			if( logger.isDebugEnabled() ) {
				logger.debug("LDAP entry exists - updating user " + record);
			}
			
			attrs = getEntry(record);
			LdapModifications mods = new LdapModifications(attrs);
			
			// cn is the only attribute update keeps in step with the record; all other record
			// fields are ignored here.
			mods.setModification("cn", record.getPri_name());
			
			// When the modification count is zero, no directory write is issued.
			if(mods.getModCount() > 0) {
				if( logger.isDebugEnabled() ) {
					logger.debug("Updating " + mods.getModCount() + " attributes in the Directory for user " + record.getNetID());
				}
				
				ModificationItem[] allMods =	mods.packModifications();
				if(logger.isDebugEnabled()){
					for(int i=0; i<allMods.length; i++) {
						logger.debug("mod[" + i + "]: " + allMods[i]);
					}
				}
				update(record, allMods);
			}
		} else {
			if( logger.isDebugEnabled() ) {
				logger.debug("LDAP entry " + record.getNetID() + " to be updated was not found - creating it");
			}

			this.create(record);
		}

		
		if(logger.isDebugEnabled()){
			long diff = System.currentTimeMillis() - startTime;
			logger.info("LdapDBPSFeed.update(ProvisioningRecord): " + diff  + " ms");
		}
	}

	private Attributes getEntry(ProvisioningRecord record) throws NamingException {
		return super.getEntry(generateLDAPKey(record));
	}

	private void update(ProvisioningRecord record, ModificationItem mods[]) throws NamingException {
		super.update(generateLDAPKey(record), mods);
	}
	
	/**
	 * Delete an entry from LDAP
	 *
	 * @param record
	 *            the provisioning record to delete
	 */
	public void delete(ProvisioningRecord record) throws Exception {
		if( logger.isDebugEnabled() ) {
			logger.debug("LdapDBPSFeed.delete(" + record.getNetID() + ")");
		}
		
		// Deleting a missing entry does nothing, because the existence check guards the call.
		if (exists(record)) {
			super.delete(generateLDAPKey(record));
		}
	}

	/**
	 * Assign attributes to a provisioning record entry.
	 *
	 * @param record
	 *            the provisioning record to create attributes for
	 * @return set of attributes representing the entry in the datastore
	 */
	private Attributes assignAttributes(ProvisioningRecord record) {
		// Attribute IDs in this set compare case-insensitively.
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectClass");

		objclass.add("top");
		objclass.add("mailrecipient");
		objclass.add("mailgroup");
		objclass.add("cornelleduspecialmailbox");
		attrs.put(objclass);
		attrs.put( new BasicAttribute("uid", record.getNetID()));
		attrs.put(new BasicAttribute("cornelledunetid", record.getNetID()));
		
		
		return attrs;
	}
	
	/**
	 * Assign provisioning information to a dto with information pulled from ldap
	 *
	 * @param attrs set of attributes representing the entry in the datastore
	 * @return ProvisioningRecord
	 */
	private ProvisioningRecord assignProvisioningRecord(Attributes attrs) {
		// Each attribute is copied in its own try block, so an absent attribute or a non-string
		// value leaves that field at its default while the others still load. Only the first value
		// of each attribute is taken.
		ProvisioningRecord record = new ProvisioningRecord();
		Attribute attr = null;
		Object value = null;
		String stringVal = ""; 
		
		attr = attrs.get("uid");
		if(attr != null) {
			try {
				value = attr.get();
				record.setNetID((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("cornelleduemplid");
		if(attr != null) {
			try {
				value = attr.get();
				record.setEmplID((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("givenName");
		if(attr != null) {
			try {
				value = attr.get();
				record.setPri_first_name((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("cornelledumiddlename");
		if(attr != null) {
			try {
				value = attr.get();
				record.setPri_middle_name((String)value);
			} catch (Exception e) {
				;
			}
		}

		attr = attrs.get("sn");
		if(attr != null) {
			try {
				value = attr.get();
				record.setPri_last_name((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("cornelledunamesuffix");
		if(attr != null) {
			try {
				value = attr.get();
				record.setPri_suffix((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		//--------- extract cornelledutype
		attr = attrs.get("cornelledutype");
		if(attr != null) {
			try {
				value = attr.get();
			} catch (Exception e) {
				;
			}
		}
		//--------- end extract cornelledutype

		attr = attrs.get("cornelleduproxy");
		if(attr != null) {
			try {
				value = attr.get();
				record.setProxy((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		attr = attrs.get("cornelleduacadcollege");
		if(attr != null) {
			try {
				value = attr.get();
				record.setStudent_college_code((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		// The status is copied as found, with no default applied when it is absent or unreadable.
		attr = attrs.get("cornelledurecordstatus");
		if(attr != null) {
			try {
				value = attr.get();
				record.setDirRecordStatus((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		// The published, routing, alternate and aux addresses each map to a separate record field,
		// so an entry missing one of them leaves only that field unset.
		attr = attrs.get("mail");
		if(attr != null) {
			try {
				value = attr.get();
				record.setMailPublished((String)value);
			} catch (Exception e) {
				;
			}
		}

		attr = attrs.get("mailRoutingAddress");
		if(attr != null) {
			try {
				value = attr.get();
				record.setMailRouting((String)value);
			} catch (Exception e) {
				;
			}
		}

		attr = attrs.get("mailAlternateAddress");
		if(attr != null) {
			try {
				value = attr.get();
				record.setMailAlternate((String)value);
			} catch (Exception e) {
				;
			}
		}

		attr = attrs.get("cornelleduemailaux");
		if(attr != null) {
			try {
				value = attr.get();
				record.setMailAux((String)value);
			} catch (Exception e) {
				;
			}
		}
		
		
		return record;
	}

}
