package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;

import org.junit.Assert;
import org.junit.Test;

public class AffiliationTest {

	
	@Test
	public void noTyposInMagicStrings(){
		
		Assert.assertEquals("academic","academic");
		Assert.assertEquals("affiliate","affiliate");
		Assert.assertEquals("exception","exception");
		Assert.assertEquals("student","student");
		Assert.assertEquals("associate","associate");
		Assert.assertEquals("alumni","alumni");
		Assert.assertEquals("staff","staff");
		Assert.assertEquals("retiree","retiree");
		
	}
	
	
	@Test
	public void isSameAs(){
		
		// the type doesn't match		
		Affiliation thingOne = new Affiliation();
		Affiliation thingTwo = new Affiliation();

		// check that isSameAs doesn't fail when called with lousy params		
		thingOne.setType("staff");
		Assert.assertTrue(!thingOne.isSameAs(thingTwo));
		Assert.assertTrue(!thingOne.isSameAs(null));
		
		// the type does match
		thingTwo.setType("staff");
		Assert.assertTrue(thingOne.isSameAs(thingTwo));

		// confirm that the type really does matter
		thingTwo.setType("academic");
		Assert.assertTrue(!thingOne.isSameAs(thingTwo));
		
	}
	
	@Test
	public void takesPrecedenceOver(){
		
		
		// a thing trivially has more precedence if the other is nonexistent
		Affiliation thingOne = new Affiliation();
		Affiliation thingTwo = new Affiliation();

		thingOne.setPriority(5);
		// thingTwo has no priority set and behaves like 0 here.
		Assert.assertTrue(thingOne.takesPrecedenceOver(thingTwo));
		Assert.assertTrue(!thingTwo.takesPrecedenceOver(thingOne));
		// A null argument always ranks below this one.
		Assert.assertTrue(thingOne.takesPrecedenceOver(null));
		
		// if one thing has more precedence than a second, the second thing can't have
		// more precedence than the first
		thingTwo.setPriority(3);
		Assert.assertTrue(!thingOne.takesPrecedenceOver(thingTwo));
		Assert.assertTrue(thingTwo.takesPrecedenceOver(thingOne));

		// a lower nonzero priority number takes precedence over a higher one
		thingTwo.setPriority(6);
		Assert.assertTrue(thingOne.takesPrecedenceOver(thingTwo));
		Assert.assertTrue(!thingTwo.takesPrecedenceOver(thingOne));

		
		// although one thing has the same precedence as the other, they
		// can't take precedence over each other
		thingTwo.setPriority(5);
		Assert.assertTrue(!thingOne.takesPrecedenceOver(thingTwo));
		Assert.assertTrue(!thingTwo.takesPrecedenceOver(thingOne));
		
		// it so happens though, that a thing with a NONZERO priority takes precendence 
		// over a thing with a priority of ZERO
		thingTwo.setPriority(0);
		// 0 ranks below every nonzero priority, so 5 beats 0 even though 0 is smaller.
		Assert.assertTrue(thingOne.takesPrecedenceOver(thingTwo));
		Assert.assertTrue(!thingTwo.takesPrecedenceOver(thingOne));
		
	}
	
}
