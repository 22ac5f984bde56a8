package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.fimtest.SunoneAttributeWriter;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class SunoneAttributeWriterTest extends TestCase {

	@Test
	public void smokeTest() {
		try {
			String netid = "usr59";
			SunoneAttributeWriter obj = getInstance();
			// mimic the input incoming from the FIM, which configures this as 'netid'
			obj.setNetid(netid);
			
			// use some increment that should change with each test run, and try a non-trivial value
			long now = new Date().getTime();
			// The millisecond timestamp makes the address differ on each run, so the assertion
			// below cannot pass on a value left by an earlier run.
			String mailRoutingToWrite = "usr59test"+now+"@example.com";
			String stringThatWillBeAStream = "\nmailRoutingAddress,"+mailRoutingToWrite;
			// save aside a backup of the original attrs so we can clean up on success
			PersonInfo attrsOrig = obj.getDs().lookupSunOneAttributesByNetid(netid);
			// Read before any write so the value can be put back at the end.
			String origMailRouting = attrsOrig.get("mailRoutingAddress");
			l.info(netid + ": original mail routing: "+origMailRouting);
			try {
			// feed the object a stream of csv text input
			InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			obj.setInputStream(stream);
			// tell it to read the stream and write the attributes
			obj.process();
			
			// now see if they were actually written
			PersonInfo attrsAfter = obj.getDs().lookupSunOneAttributesByNetid(netid);
			// should now be the intended mailRoutingToWrite
			Assert.assertEquals(mailRoutingToWrite, attrsAfter.get("mailRoutingAddress"));
			// an empty value should result in the SOA storing "", the SOAP equivalent of null
			stringThatWillBeAStream = "\nmailRoutingAddress,\n";
			// Second pass reuses the same writer with a new stream holding an empty value for the
			// same attribute.
			stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			obj.setInputStream(stream);
			obj.process();
			PersonInfo attrsAfterAfter = obj.getDs().lookupSunOneAttributesByNetid(netid);
			// The restore below runs in a finally block, so it happens even if an assertion fails
			// or a call throws.
			Assert.assertEquals("", attrsAfterAfter.get("mailRoutingAddress"));
			
			} finally {
				// restore whatever mailRoutingAddress it was before
				obj.getDs().setSingleAttr(netid, "mailRoutingAddress", origMailRouting);
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	private SunoneAttributeWriter getInstance() {
		SunoneAttributeWriter obj = null;
		try {
			LoadProperties loader = new LoadProperties();
			loader.setPropertiesFileName("unit-test.properties");

			obj = new SunoneAttributeWriter(loader.getProperties());
		}
		catch (Exception e) {
			unexpectedException(e);
		}
		return obj;
	}

}
