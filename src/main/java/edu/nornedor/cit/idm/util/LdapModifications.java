/*
 * Builds an array of JNDI modification items for one directory entry. For each requested change it
 * chooses add, replace or remove by looking at the entry's current attributes, which are passed to
 * the constructor. Callers queue changes through the mutators and then call packModifications to
 * get an exactly sized array. After that call, every mutator throws NamingException. Items sit in
 * a fixed array of 500, so queuing a 501st item throws ArrayIndexOutOfBoundsException.
 */
package edu.nornedor.cit.idm.util;

import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class LdapModifications {
		/**
		 * Used only to decide which operation to queue. It is not updated as items are queued, so
		 * two calls for the same attribute queue two items.
		 */
		private Attributes attrs;
		private int modCount = 0;
		private ModificationItem[] mods;
		private static final int defaultSize = 500;
		private boolean modsPacked;
		
		public LdapModifications(Attributes attributes) {
			attrs = attributes;
			modCount = 0;
			mods = new ModificationItem[defaultSize];
			modsPacked = false;
		}
		
		public int getModCount() {
			return modCount;
		}
		
		private void incrModCount() {
			modCount++;
		}
		
		/**
		 * Copies the first modCount items into a new array, which replaces the backing array and
		 * is returned; a later call returns another copy of the same items.
		 */
		public ModificationItem[] packModifications() {
			ModificationItem[] packedMods = new ModificationItem[modCount];
			System.arraycopy(mods, 0, packedMods, 0, modCount);
			mods = packedMods;
			modsPacked = true;
			return packedMods;
		}
		
		public void removeAttribute(String attributeName) throws NamingException {
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}
			Attribute attr = null;
	        
	        try {
	        	// Any exception from the lookup is treated as the attribute being absent, the same
	        	// as a null result; the other mutators follow the same rule.
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }

	        // only remove an attribute that currently exists
	        if (attr != null) {
	        	// A removal that names an attribute with no values deletes the whole attribute.
	        	mods[modCount] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attributeName));
	        	incrModCount();
	        }
		}
		
		public void addAttributeValue(String attributeName, String valueToAdd) throws NamingException {
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}
			Attribute attr = null;
	        
	        try {
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }
	        // The value is queued only if the current attribute lacks it; when the attribute is
	        // absent, the value is always added.
	        if (attr != null) {
	        	if (!attr.contains(valueToAdd)) {
	        		mods[modCount] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeName, valueToAdd));
	        		modCount++;
	        	}
	        }
	        else {
	        	mods[modCount] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeName, valueToAdd));
	        	modCount++;
	        }
		}
		
		public void clearAttributeValue(String attributeName) throws NamingException {
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}
			Attribute attr = null;
	        
	        try {
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }
	        if (attr != null) {
	        	// Replacing with a single empty string keeps the attribute present; for an absent
	        	// attribute nothing is queued.
	        	mods[modCount] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, ""));
	        	modCount++;
	        }
		}
		
		public void removeAttributeValue(String attributeName, String valueToRemove) throws NamingException {
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}
			Attribute attr = null;
	        
	        try {
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }
	        if (attr != null) {
	        	// Nothing is queued when either the attribute or that value is absent.
	        	if (attr.contains(valueToRemove)) {
	        		mods[modCount] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attributeName, valueToRemove));
	        		modCount++;
	        	}
	        }
		}
		
		public void setModification(String attributeName, String value) throws NamingException {
			setModification(attributeName, value, false);
		}
		
		/**
		 * Here blank means null or only whitespace. An existing attribute with a blank value is
		 * removed if optional, otherwise replaced with "". An existing attribute with a real value
		 * is replaced. An absent attribute with a non-empty value is added. An absent attribute
		 * with null or "" is added as "" unless optional, in which case nothing is queued. For
		 * example, ("mail", " ", true) on an absent attribute adds " ", because the absent branch
		 * does not trim.
		 */
		public void setModification(String attributeName, String value, boolean optional) throws NamingException {
			// do not allow any calls after the mod packaging has been
			// completed
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}

			Attribute attr = null;
	        
	        try {
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }
	        if (attr != null) {
	        	// the attribute already exists
	        	if (value == null || value.trim().length() == 0) {
	        		if (optional) {
	        			// delete the attribute
	        			mods[modCount++] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attributeName));
	        		}
	        		else {
	        			// set the blank value
	        			mods[modCount++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, ""));
	        		}
	        	}
	        	else {
	        		// set up the replacement attribute value
	        		mods[modCount] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, value));
	        		incrModCount();
	        	}
	        }
	        else {
	        	// the attribute doesn't currently exist

	        	// We need to add it
	        	if (value != null && value.length() > 0) {
	        		// ...and we have a real value
	        		mods[modCount] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeName, value));
	        		incrModCount();
	        	}
	        	else {
	        		// we don't have a real value - create the attribute
	        		// if it is not optional
	        		if (!optional) {
	        			mods[modCount++] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeName, ""));
	        		}
	        	}

	        }
		}
		
		/**
		 * values must not be null, since its size is read directly.
		 */
		public void setModification(String attributeName, List<String> values, boolean optional) throws NamingException {
			// do not allow any calls after the mod packaging has been
			// completed
			if (modsPacked) {
				throw new NamingException("Modifications already marked as completed for this object");
			}
			Attribute attr = null;
			
	        
	        try {
	        	attr = attrs.get(attributeName);
	        }
	        catch (Exception e) {
	        	attr = null;
	        }
	        // always create the 'new'/replacement attribute
			BasicAttribute newAttr = new BasicAttribute(attributeName);

			if (values.size() > 0) {
				// populate the new/replacement attribute
				for (Iterator<String> i = values.iterator(); i.hasNext(); ) {
					newAttr.add(i.next());
				}
			}
	        // For an existing attribute, an empty list removes the whole attribute whatever
	        // optional says, and a non-empty list replaces all its values.
	        if (attr != null) {
	        	// the attribute already exists
	        	if (newAttr.size() > 0) {
	        		// set up the replacement attribute value
	        		mods[modCount] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttr);
	        		incrModCount();
	        	}
	        	else {	        		
	        		//remove the attribute
	        		mods[modCount] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, newAttr);
	        		incrModCount();
	        	}
	        }
	        else {
	        	// the attribute doesn't currently exist

	        	// We need to add it
	        	if (values.size() > 0) {
	        		// ...and we have real values
	        		mods[modCount] = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttr);
	        		incrModCount();
	        	}
	        	else {
	        		// we don't have a real value - create the attribute
	        		// if it is not optional
	        		if (!optional) {
	        			newAttr.add("");
	        			mods[modCount++] = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttr);
	        		}
	        	}

	        }
		}
	}
