/*
 * Tests how Address decides whether it is a United States address, how it stores street lines, and
 * when it counts as valid. Each test builds a new Address, using put for named fields such as City
 * or Country and addAddrLine for street lines, then checks the results. The cases show the rule: a
 * US address needs both City and State, while a non-US one needs a Country and at least a first
 * street line. Errors caught in isUnitedStatesAddress go to unexpectedException, which logs the
 * stack trace through logDetailedErrorInfo before failing.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class AddressTest {

	// for writing messages to the logfile while testing
	private final Log l = LogFactory.getLog(this.getClass());

	@Test
    public void isUnitedStatesAddress() {
		try{

			Address a;

			a = new Address();
			// An Address with neither Country nor Country Code set is still treated as a US
			// address.
			Assert.assertTrue(a.isUnitedStatesAddress());
			a = new Address(); a.put("Country", "USA");            Assert.assertTrue(a.isUnitedStatesAddress());
			a = new Address(); a.put("Country Code", "USA");       Assert.assertTrue(a.isUnitedStatesAddress());
			a = new Address(); a.put("Country Code", "US");        Assert.assertTrue(a.isUnitedStatesAddress());
			a = new Address(); a.put("Country", "United States");  Assert.assertTrue(a.isUnitedStatesAddress());
			a = new Address(); a.put("Country", "United States of America");  Assert.assertTrue(a.isUnitedStatesAddress());

			// A non-US code under either key makes the result false.
			a = new Address(); a.put("Country Code", "CHN");       Assert.assertTrue(!a.isUnitedStatesAddress());
			a = new Address(); a.put("Country", "China");          Assert.assertTrue(!a.isUnitedStatesAddress());


		}catch(Exception e){
			unexpectedException(e);
		}
    }
		
	@Test
    public void addressLines() {

		// this is a domestic address
		Address foo = new Address();
		foo.addAddrLine("line 1");
		foo.addAddrLine("line 2");
		foo.put("City", "ithaca");
		foo.put("State", "ny");
		foo.put("Postal Code", "14850");

		// test that the addrlines end up where they are expected to be
		Assert.assertEquals("line 1", foo.getAddr1());
		Assert.assertEquals("line 2", foo.getAddr2());

		// ask for one that didn't exist
		Assert.assertEquals("", foo.getAddrLineNumber(3));
		
		// Every line is followed by a newline, including the last one.
		Assert.assertEquals("line 1\nline 2\n",foo.getAddrLinesAsString());
		
	}
	
	
	@Test
	public void domesticRequiresCityState(){
		Address foo = new Address();
		foo.addAddrLine("line 1");
		foo.addAddrLine("line 2");
		foo.put("City", "ithaca");
		foo.put("State", "ny");
		foo.put("Postal Code", "14850");

		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());

		// empty out the city
		foo.put("City", "");
		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		// Emptying City alone is enough to make the address invalid, even though it is still
		// treated as US.
		Assert.assertEquals(false,foo.isValid());
		
		// empty out the state
		foo.put("State", "");
		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		Assert.assertEquals(false,foo.isValid());
		
		// put the city back
		foo.put("City", "ithaca");
		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		// With City back but State still empty, the address is still invalid, so both fields are
		// needed.
		Assert.assertEquals(false,foo.isValid());

		// put the state back
		foo.put("State", "ny");
		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());
		
		
	}

	
	@Test
	public void internationalDoesntRequireCityState(){
		Address foo = new Address();
		foo.addAddrLine("line 1");
		foo.addAddrLine("line 2");
		foo.put("Country", "China");

		Assert.assertEquals(false,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());

		foo.put("Country", "");
		// An empty Country counts as US, and this address has no City or State, so it becomes
		// invalid.
		Assert.assertEquals(true,foo.isUnitedStatesAddress());
		Assert.assertEquals(false,foo.isValid());
		

		foo.put("Country", "China");
		
		// putting in a city or a state shouldn't make an international address domestic nor change the validity
		foo.put("City", "ithaca");
		Assert.assertEquals(false,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());
		foo.put("State", "ny");
		Assert.assertEquals(false,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());
		
		
	}
	
	
	@Test
	public void internationalStillNeedsAddrLine1(){
		Address foo = new Address();
		foo.put("Country", "China");

		Assert.assertEquals(false,foo.isUnitedStatesAddress());
		// With no street lines, a non-US address is invalid. Adding one line below is enough to
		// make it valid.
		Assert.assertEquals(false,foo.isValid());

		foo.addAddrLine("line 1");
		Assert.assertEquals(false,foo.isUnitedStatesAddress());
		Assert.assertEquals(true,foo.isValid());
		
		
	}

	

	
	//////////////////////////////////////////////////////////////////////////////////////////
	// functions for handling failures
	//////////////////////////////////////////////////////////////////////////////////////////
    private void unexpectedException(Exception e){
    	// The stack trace is logged first because the failure message holds only the exception's
    	// string form.
    	logDetailedErrorInfo(e);
        Assert.fail("unexpected exception: " + e);
    }

    private void logDetailedErrorInfo(Exception e){
    	// Logs the exception at error level, then one line per stack frame prefixed with " -- ".
    	l.error(e + " (details follow)");
    	StackTraceElement[] trace = e.getStackTrace(); 
    	for (int i=0; i < trace.length; i++){
    		l.error(" -- " + trace[i]);
    	}
    }

 
}
