/*
 * Runs the bulk provisioner's main entry point with a properties resource and a second argument;
 * the private helper builds an instance from the same properties.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.BulkCmailProvisioner;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Test;

public class BulkCmailProvisionerTest extends TestCase {

	@Test
	public void runManually() {
		String[] args = {"/unit-test.properties", "fileOfNetids.txt"};
		BulkCmailProvisioner.main(args);
	}
	

	/* helpers */
	

	private BulkCmailProvisioner getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		return new BulkCmailProvisioner(c.getProperties());
	}
	

}
