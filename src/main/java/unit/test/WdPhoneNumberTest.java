/*
 * Checks how WdRaasWorkerData.addTypeFlagsTo classifies a phone record built from Device, Type,
 * Primary and sometimes Visible entries. Each case creates a fresh PhoneNumber, fills those keys,
 * runs addTypeFlagsTo on it, and then asserts one or two of the flag getters, so the getters are
 * only checked after that call. The expected results fit these rules: home is a primary HOME
 * Telephone or Mobile; campus and work are a primary WORK Telephone or Mobile; local is a visible,
 * non-primary WORK Telephone or Mobile; mobile is a non-primary HOME Mobile; fax is a WORK Fax.
 */
package unit.test;

import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.servers.WdRaasWorkerData;

import org.junit.Assert;
import org.junit.Test;

/**
 * Extends TestCase, but this file uses none of its members; every assertion goes through
 * org.junit.Assert directly.
 */
public class WdPhoneNumberTest extends TestCase {

	@Test
	public void isHome_not() {
        // Each case reassigns p to a new PhoneNumber, so no flag set by an earlier addTypeFlagsTo
        // call can carry into the next case.
        PhoneNumber p = null;

		// A HOME Telephone with Primary false is not home, even though its Type and Device match
		// the home cases in isHome_yes; Primary alone makes the difference.
		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Telephone");
		p.put("Type", "HOME");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());

		// The same holds for Mobile, and this non-primary HOME Mobile is exactly what isMobile_yes
		// expects to be mobile instead.
		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());

		// WORK numbers are never home, whether primary or not.
		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());

		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());

		// Device must be Telephone or Mobile for home, so a primary HOME Text-Enabled Cell or Fax
		// stays not home.
		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Text-Enabled Cell");
		p.put("Type", "HOME");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());

		p = new PhoneNumber();
		p.put("Number", "not-home");
		p.put("Device", "Fax");
		p.put("Type", "HOME");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isHome());
	}

	@Test
	public void isHome_yes() {
        PhoneNumber p = null;

		// Both home cases are primary HOME records and differ only in Device, so Telephone and
		// Mobile are treated alike.
		p = new PhoneNumber();
		p.put("Number", "home-telephone");
		p.put("Device", "Telephone");
		p.put("Type", "HOME");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isHome());

		p = new PhoneNumber();
		p.put("Number", "home-telephone");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isHome());
	}

	@Test
	public void isCampus_yes() {
        PhoneNumber p = null;

		// isCampus and isWork are asserted together, and they agree in every case here and in
		// isCampus_not, so for these inputs the two flags move in step.
		p = new PhoneNumber();
		p.put("Number", "campus-telephone");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isCampus());
		Assert.assertEquals(true, p.isWork());

		p = new PhoneNumber();
		p.put("Number", "campus-telephone");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isCampus());
		Assert.assertEquals(true, p.isWork());
	}

	@Test
	public void isCampus_not() {
        PhoneNumber p = null;

		// Primary false turns a WORK Telephone into neither campus nor work; the same record with
		// Visible true is what isLocal_yes expects to be local.
		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());

		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());

		// A primary HOME Mobile is home under isHome_yes, so it is neither campus nor work.
		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());

		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());

		// A primary WORK record is still not campus when the device is Text-Enabled Cell or Fax;
		// the Fax case is what isFax_yes expects to be fax.
		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Text-Enabled Cell");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());

		p = new PhoneNumber();
		p.put("Number", "not-campus");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isCampus());
		Assert.assertEquals(false, p.isWork());
	}

	@Test
	public void isLocal_yes() {
        PhoneNumber p = null;

		// Local needs all four conditions at once: WORK type, Primary false, Visible true, and a
		// Telephone or Mobile device. isLocal_no breaks one condition at a time.
		p = new PhoneNumber();
		p.put("Number", "local-telephone");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isLocal());

		p = new PhoneNumber();
		p.put("Number", "local-telephone");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isLocal());
	}

	@Test
	public void isLocal_no() {
        PhoneNumber p = null;

		// primary
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// primary
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not WORK
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Telephone");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not WORK
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not telephone or mobile
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Text-Enabled Cell");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not telephone or mobile
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not visible
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Visible", false);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());

		// not visible
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Visible", false);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isLocal());
	}

	@Test
	public void isMobile_yes() {
        PhoneNumber p = null;

		// isVisible is asserted alongside isMobile to show the two are independent: in the second
		// case isMobile stays true while isVisible follows the Visible entry to false.
		p = new PhoneNumber();
		p.put("Number", "local-telephone");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isMobile());
		Assert.assertEquals(true, p.isVisible());

		// ??? not sure if this should be true
		p = new PhoneNumber();
		p.put("Number", "local-telephone");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isMobile());
		Assert.assertEquals(false, p.isVisible());
	}

	@Test
	public void isMobile_no() {
        PhoneNumber p = null;

		// A primary HOME Mobile is classed as home under isHome_yes and not as mobile, so Primary
		// decides between the two.
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Mobile");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isMobile());

		// A non-primary WORK Mobile is local under isLocal_yes rather than mobile, so mobile is
		// limited to the HOME type.
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isMobile());

		// Device must be Mobile exactly; a Telephone or a Text-Enabled Cell on the same
		// non-primary HOME record is not mobile.
		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Telephone");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isMobile());

		p = new PhoneNumber();
		p.put("Number", "not-local");
		p.put("Device", "Text-Enabled Cell");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isMobile());
	}

	@Test
	public void isFax_yes() {
        PhoneNumber p = null;

		// The four cases cover every Primary and Visible combination on a WORK Fax, and all of
		// them expect isFax true, so neither entry affects fax.
		p = new PhoneNumber();
		p.put("Number", "fax-telephone");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		p.putBoolean("Visible", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isFax());

		// ??? not sure if this should be true
		p = new PhoneNumber();
		p.put("Number", "fax-telephone");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", true);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isFax());

		// ??? not sure if this should be true
		p = new PhoneNumber();
		p.put("Number", "fax-telephone");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Primary", true);
		p.putBoolean("Visible", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isFax());

		// ??? not sure if this should be true
		p = new PhoneNumber();
		p.put("Number", "fax-telephone");
		p.put("Device", "Fax");
		p.put("Type", "WORK");
		p.putBoolean("Primary", false);
		p.putBoolean("Visible", false);
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(true, p.isFax());
	}

	@Test
	public void isFax_no() {
        PhoneNumber p = null;

		// Type HOME keeps a Fax device from being fax whatever Primary is; the last two cases show
		// a WORK record also needs the Fax device.
		p = new PhoneNumber();
		p.put("Number", "not-fax");
		p.put("Device", "Fax");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", true); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isFax());

		p = new PhoneNumber();
		p.put("Number", "not-fax");
		p.put("Device", "Fax");
		p.put("Type", "HOME");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isFax());

		p = new PhoneNumber();
		p.put("Number", "not-fax");
		p.put("Device", "Telephone");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", false); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isFax());

		p = new PhoneNumber();
		p.put("Number", "not-fax");
		p.put("Device", "Mobile");
		p.put("Type", "WORK");
		p.putBoolean("Visible", true);
		p.putBoolean("Primary", true); // changes nothing
		WdRaasWorkerData.addTypeFlagsTo(p);
		Assert.assertEquals(false, p.isFax());
	}

}
