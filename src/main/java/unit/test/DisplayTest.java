/*
 * Runs Display's report methods against the settings in /unit-test.properties, building a fresh
 * Display for each test through getInstance. Failures surface as exceptions: displayByNetId
 * records them in a flag that it then asserts, and the other tests hand them to
 * unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.newnetid.Display;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DisplayTest extends TestCase
{
	@Test
	public void displayByNetId()
	{
		// Stays true only if no exception reaches the catch block, so the assert at the end fails
		// the test on any exception.
		boolean bResult = true;
		String	 sNetId = "tst02";

		try
		{
			Display d = getInstance();

			d.displayByNetId(sNetId);
		}

		catch( Exception e)
		{
			l.error(e);

			bResult = false;
		}

		Assert.assertTrue( bResult);
	}

	@Test
	public void prescanReport()
	{
		try
		{
			Display d = getInstance();

            String term = "2657";

            d.prescanReport( term);
		}

		catch( Exception e)
		{
			unexpectedException(e);
		}
	}

	@Test
	public void prescanReportForList()
	{
        String term      = "2559";
        List<String> emplids = Arrays.asList( new String[]{ "1234567"});

		try
		{
			Display d = getInstance();

            d.prescanReport( emplids, term);
		}

		catch( Exception e)
		{
			unexpectedException(e);
		}
	}

	@Test
	public void prescanApplidList()
	{
		try
		{
			Display d = getInstance();

            d.prescanApplidList();
		}

		catch( Exception e)
		{
			unexpectedException(e);
		}
	}

	private Display getInstance() throws Exception
	{
		return new Display("/unit-test.properties");
	}
}
