/*
 * Runs the directory-changes batch job once from an external properties file; with no assertions
 * it passes unless process() throws.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessDirectoryChanges;

import org.junit.Test;

public class ProcessDirectoryChangesTest {
	@Test
	public void testProcess() {
		ProcessDirectoryChanges p = new ProcessDirectoryChanges("/Users/tu107/ProcessDirectoryChanges.properties");
		p.process();
	}
}
