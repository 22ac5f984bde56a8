package edu.nornedor.cit.idm.data;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/** The rules Entitlement carries for the syncer and ProvisioningMaster. */
public class EntitlementTest {

	static Entitlement ent(String netid, String name) {
		Entitlement e = new Entitlement();
		e.setNetID(netid);
		e.setEntitlement(name);
		return e;
	}

	@Test
	public void emailRelatedAreTheMailDeliveryEntitlements() {
		for (String s : new String[] { "cmail", "exchange", "mailforwarding" })
			Assert.assertTrue(s, ent("tst101", s).isEmailRelated());
		for (String s : new String[] { "box", "lync", "sharepoint", "" })
			Assert.assertFalse(s, ent("tst101", s).isEmailRelated());
	}

	@Test
	public void entitlementListDropsDuplicatesAndRefusesMixedNetids() throws Exception {
		Assert.assertEquals(Arrays.asList("cmail", "box"), Entitlement.getEntitlementList(
				Arrays.asList(ent("tst101", "cmail"), ent("TST101", "box"), ent("tst101", "cmail"))));
		try {
			Entitlement.getEntitlementList(Arrays.asList(ent("tst101", "cmail"), ent("tst102", "box")));
			Assert.fail("mixed netids accepted");
		} catch (Exception expected) {
		}
	}
}
