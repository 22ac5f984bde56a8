/*
 * Checks that PersonTypesDB, configured from unit-test.properties, fills an Affiliation whose
 * primary affiliation is "staff" with the expected entitlements and eduPerson affiliations. Each
 * test builds its own instance through getInstance and passes any exception to
 * unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.datastore.PersonTypesDB;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Assert;
import org.junit.Test;

public class PersonTypesDbTest extends TestCase {

  @Test
  public void loadCornellEntitlementsInto() {
    try {
      Affiliation staff = new Affiliation();
      staff.setCornellPrimaryAffiliation("staff");
      PersonTypesDB obj = getInstance();
      obj.loadCornellEntitlementsInto(staff);
      Assert.assertEquals(true, staff.getEntitlements().contains("exchange"));
      Assert.assertEquals(false, staff.getEntitlements().contains("cmail"));
    }
    catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void loadEduPersonAffiliationsInto() {
    try {
      Affiliation staff = new Affiliation();
      staff.setCornellPrimaryAffiliation("staff");
      PersonTypesDB obj = getInstance();
      obj.loadEduPersonAffiliationsInto(staff);
      l.info(staff.getEduPersonAffiliations());
      Assert.assertEquals(true, staff.getEduPersonAffiliations().contains("staff"));
      Assert.assertEquals(true, staff.getEduPersonAffiliations().contains("employee"));
      Assert.assertEquals(true, staff.getEduPersonAffiliations().contains("member"));
      Assert.assertEquals(false, staff.getEduPersonAffiliations().contains("alum"));
      // Besides the multi-valued set, the loader must also set the primary eduPerson affiliation
      // to the same value as the primary affiliation set above.
      Assert.assertEquals("staff", staff.getEduPersonPrimaryAffiliation());
    }
    catch (Exception e) {
      unexpectedException(e);
    }
  }
  
  
  /**
   * Returns a new instance with the test properties applied on every call, so the two tests share
   * no PersonTypesDB state.
   */
  private PersonTypesDB getInstance() throws Exception {
    PersonTypesDB obj = new PersonTypesDB();
    final Config c = new Config("/unit-test.properties");
    obj.setProperties(c.getProperties());
    return obj;
  }
  
  
}
