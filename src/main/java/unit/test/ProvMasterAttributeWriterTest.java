package unit.test;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.fimtest.ProvMasterAttributeWriter;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class ProvMasterAttributeWriterTest extends TestCase {

	/** Tests both mail routing and primary proxy address writes, then restores
	 * the original values.
	 */
	@Test
	public void smokeTest() {
		try {
			String netid = "abc123";
			// currently set up to always change both, no smarter than that...
			ProvMasterAttributeWriter obj = getInstance();
			obj.setNetid(netid);
		
			
			String stringThatWillBeAStream;
			InputStream stream;
			
			// The timestamp makes every run write a value that differs from the stored one, so the
			// assertion shows that this write actually happened.
			long now = new Date().getTime();
			String mailRoutingToWrite = "abc123test" + now + "@example.com";
			
			// The input is name,value lines separated by newlines, and the first line is blank.
			stringThatWillBeAStream = "\n" + //blank first line; 
					"mailrouting" + "," + mailRoutingToWrite + "\n"
			+ "primaryProxy" + "," + "N";
			
			// The original values are read before any write so they can be put back at the end.
			ProvisioningRecord recOrig = obj.getIdm().getProvisioningRecord(netid);
			String origMailRouting = recOrig.getMailRouting();
			String origPrimaryProxyType = obj.getIdm().getPrimaryProxyAddressType(netid);
			
			l.info(netid + ": original mail routing: " + origMailRouting);
			l.info(netid + ": original primary proxy type : " + origPrimaryProxyType);
			try {

			stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			obj.setInputStream(stream);
			obj.process();
			
			ProvisioningRecord recAfter = obj.getIdm().getProvisioningRecord(netid);
			Assert.assertEquals(mailRoutingToWrite, recAfter.getMailRouting());
			Assert.assertEquals("N", obj.getIdm().getPrimaryProxyAddressType(netid));
			
			//Test that you can blank stuff out with the actual tool (not via the internal API) too...
			stringThatWillBeAStream = "\nmailrouting,\nprimaryProxy,C";
			stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			obj.setInputStream(stream);
			obj.process();
			
			ProvisioningRecord recAfterAfter = obj.getIdm().getProvisioningRecord(netid);
			Assert.assertEquals("", recAfterAfter.getMailRouting());
			Assert.assertEquals("C", obj.getIdm().getPrimaryProxyAddressType(netid));
			
			} finally {
			//put mr and prim proxy type back to original settings via the API
			obj.getIdm().writeProvisioningRecord(recOrig);
			obj.getIdm().setPrimaryProxyAddressType(netid, origPrimaryProxyType);
			}
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	//standard helpers
	
	private ProvMasterAttributeWriter getInstance() {
		ProvMasterAttributeWriter obj = null;
		try {
			LoadProperties l = new LoadProperties();
			l.setPropertiesFileName("unit-test.properties");
			obj = new ProvMasterAttributeWriter(l.getProperties());
		} catch (Exception e) {
			unexpectedException(e);
		}
		return obj;
	}
}
