/*
 * Runs the feed processor on two data files in turn, building a new ProcessPSFeed for each with
 * the same properties file; it passes unless either run throws.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessPSFeed;

import org.junit.Test;

public class ProcessPSFeedTest {
	@Test
	public void testProcess() {
		ProcessPSFeed p = new ProcessPSFeed("/Users/tu107/2.dat", "/Users/tu107/Provisioning.properties");
		p.process();
		p = new ProcessPSFeed("/Users/tu107/50.dat", "/Users/tu107/Provisioning.properties");
		p.process();
	}
}
