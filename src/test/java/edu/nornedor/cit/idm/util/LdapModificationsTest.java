/*
 * Checks how LdapModifications turns a blank, null or empty value into exactly one
 * ModificationItem. The outcome depends on whether the attribute already exists and on the boolean
 * passed to setModification. Each case builds a fresh LdapModifications over a case-insensitive
 * BasicAttributes, since the true argument ignores case, and reads the packed item through only.
 */
package edu.nornedor.cit.idm.util;

import java.util.Collections;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Assert;
import org.junit.Test;

/** The blank-value branches of LdapModifications.setModification must reach packModifications. */
public class LdapModificationsTest {

	/**
	 * Fails unless exactly one item was packed, so a branch that packs nothing, or packs two
	 * items, is caught here.
	 */
	static ModificationItem only(LdapModifications m) {
		ModificationItem[] items = m.packModifications();
		Assert.assertEquals(1, items.length);
		return items[0];
	}

	@Test
	public void blankValuesForAnExistingAttributeRemoveOrBlankIt() throws Exception {
		LdapModifications m = new LdapModifications(new BasicAttributes("mail", "old@example.com", true));
		// With the flag true, an empty value on an existing mail attribute must pack a removal of
		// the whole attribute.
		m.setModification("mail", "", true);
		Assert.assertEquals(DirContext.REMOVE_ATTRIBUTE, only(m).getModificationOp());

		m = new LdapModifications(new BasicAttributes("mail", "old@example.com", true));
		// With the flag false, a lone space on an existing attribute must pack a replace to the
		// empty string, not a removal.
		m.setModification("mail", " ", false);
		ModificationItem item = only(m);
		Assert.assertEquals(DirContext.REPLACE_ATTRIBUTE, item.getModificationOp());
		Assert.assertEquals("", item.getAttribute().get());
	}

	@Test
	public void absentRequiredAttributeIsAddedEmpty() throws Exception {
		LdapModifications m = new LdapModifications(new BasicAttributes(true));
		// The cast selects the String overload of setModification; the empty list below goes
		// through the list overload. For an absent attribute, both must pack an add.
		m.setModification("mail", (String) null, false);
		Assert.assertEquals(DirContext.ADD_ATTRIBUTE, only(m).getModificationOp());

		m = new LdapModifications(new BasicAttributes(true));
		m.setModification("cornelleduentitlements", Collections.<String>emptyList(), false);
		Assert.assertEquals(DirContext.ADD_ATTRIBUTE, only(m).getModificationOp());
	}
}
