package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.UnrecognizedBPTypeException;

/** ChangesDB (package cu_provisioning_changes) on the Oracle stand-in. */
public class ChangesDBOnStandinTest {
	@Test
	public void queuedChangesAreReadAndProcessed() throws Exception {
		ChangesDB db = new ChangesDB("WC");
		db.setUrl("jdbc:standin:mem:idm-changes");
		db.setUser("netidmgr");
		db.setPassword("x");
		ProvisioningChange change = new ProvisioningChange();
		change.setEmplID("1000401");
		change.setSource("M");
		db.tryToAddChange(change);
		WDChange hire = new WDChange();
		hire.setEmplID("1000402");
		hire.setBusinessProcessType("Hire");
		hire.setWorkdayEventWid("wid-1");
		hire.setDateCompleted(new Date());
		hire.setSource("W");
		db.tryToAddChange(hire);
		WDChange unknown = new WDChange();
		unknown.setEmplID("1000403");
		unknown.setBusinessProcessType("No Such Process");
		unknown.setDateCompleted(new Date());
		try {
			db.tryToAddChange(unknown);
			fail("unknown business process queued");
		} catch (UnrecognizedBPTypeException expected) {
		}

		assertEquals(2, db.getChanges().size());
		assertEquals("Hire", db.getWDChanges().get(1).getBusinessProcessType());
		db.rescindChangeByWid("wid-1");
		try {
			db.rescindChangeByWid("wid-1");
			fail("rescinded twice");
		} catch (NotFoundException expected) {
		}
		db.tryToSetChangesProcessedForEmplid("1000401");
		db.tryToSetChangesProcessedForEmplid("1000401");
		assertEquals(0, db.getChanges().size());
	}
}
