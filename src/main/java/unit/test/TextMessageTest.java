/*
 * Runs single TextMessageDB operations against a database whose URL, admin id and password come
 * from /unit-test.properties. Each test builds its own TextMessageDB through getTmInstance, makes
 * one call and sets a flag only if the call returns without throwing. Exceptions are caught and
 * logged, so a failure shows up as the closing assertTrue on a flag that is still false. Lookups
 * call dump on each result for inspection, and several tests use fixed UUIDs or netids, so they
 * rely on matching rows already being present.
 */
package unit.test;

import edu.nornedor.cit.idm.data.TextMessageHistoryInfo;
import edu.nornedor.cit.idm.data.TextMessageInfo;
import edu.nornedor.cit.idm.datastore.TextMessageDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;

public class TextMessageTest extends TestCase
{
	
	/**
	 * Passes if writeSmsSentNum returns for the fixed UUID with a count of 0, and fails on any
	 * exception.
	 */
	public void writeSmsSentNum()
	{
		String sUuid = "d46d5c95-66fb-4e46-a1d5-e30fcbe1338f";
		int iSent = 0;
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			tm.writeSmsSentNum(sUuid, iSent);
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
		
	}
	
	public void lookupByUuidAndWriteLastVisit()
	{
		String sUuid = "8b38a9ae-294d-4100-8298-ba4949f9fbb5";
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			// A null result makes dump throw a NullPointerException, which is caught here, so a
			// missing row also fails the test.
			TextMessageInfo tmi = tm.lookupByUuidAndWriteLastVisit(sUuid);
			tmi.dump();
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void lookupHistory()
	{
		String sNetId = "tst102";
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			// The history list is walked and each entry is dumped; an empty list still passes.
			ArrayList<TextMessageHistoryInfo> alTmi = tm.lookupHistory(sNetId);
			Iterator<TextMessageHistoryInfo> it = alTmi.iterator();
			while(it.hasNext())
			{
				TextMessageHistoryInfo tmhi = it.next();
				tmhi.dump();
			}
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
		
	}
	
	public void deleteAllHistory()
	{
		boolean bResult = false;
		String sNetId = "tst103";
		
		TextMessageDB tm = getTmInstance();
		try
		{
			tm.deleteAllHistory(sNetId);
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void createHistoryEntry()
	{
		String sNetId = "tst102";
		String sType = "SS";
		String sPhoneType = "ADTX";
		String sPhoneNum = "1-555-0199";
		String sNetIdMakingThisRequest = "tst103";
		
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			// Two different netids are passed: the first is the subject of the entry, and the last
			// is the one making the request.
			tm.createHistoryEntry(sNetId, sType, sPhoneType, sPhoneNum, sNetIdMakingThisRequest);
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void lookupEntryByNetId()
	{
		String sNetId = "tst104";
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			ArrayList<TextMessageInfo> alTmi = tm.lookupByNetId(sNetId);
			Iterator<TextMessageInfo> it = alTmi.iterator();
			while(it.hasNext())
			{
				TextMessageInfo tmi = it.next();
				tmi.dump();
			}
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
		
	}

	
	public void deleteEntryByUuid()
	{
		// This is the same UUID that lookupByUuidAndWriteLastVisit reads, so the two tests act on
		// one row.
		String sUuid = "8b38a9ae-294d-4100-8298-ba4949f9fbb5";
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		
		try
		{
			tm.deleteEntry(sUuid);
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
	
	}
	
	public void lookupEntryByUuid()
	{
		String sUuid = "d46d5c95-66fb-4e46-a1d5-e30fcbe1338f";
		boolean bResult = false;
		
		TextMessageDB tm = getTmInstance();
		try
		{
			TextMessageInfo tmi = tm.lookupByUuid(sUuid);
			tmi.dump();
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void createEntry()
	{
		// A random UUID is made for each run, and it is logged before the insert so the new entry
		// can be found later.
		UUID uuidRockOn = UUID.randomUUID();
		String sUuid = uuidRockOn.toString();
		String sNetId = "tst101";
		String sPhoneType = "TEXT";
		boolean bResult = false;
		
		log.info(sUuid);
		TextMessageDB tm = getTmInstance();
		try
		{
			tm.createEntry(sNetId, sUuid, sPhoneType);
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
		
	}
	
	public void lookupAllNoSmsSent()
	{
		boolean bResult = false;
		TextMessageDB tm = getTmInstance();
		try
		{
			// Only netids are returned, and each one is logged on its own line.
			ArrayList<String> alNetIds = tm.lookupAllNoSmsSent();
			Iterator<String> itNetIds = alNetIds.iterator();
			while(itNetIds.hasNext())
			{
				String sNetId = itNetIds.next();
				log.info(sNetId);
			}
			bResult = true;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		
		Assert.assertTrue(bResult);
		
	}
	
	
	public void manuallyCreateBunchOfTextMessageProvEntries()
	{
		// Extending the list creates one entry per netid, each with its own new UUID.
		List<String> netids = Arrays.asList(
						"tst101"
		);

		String sPhoneType = "ADTX";
		TextMessageDB tm = getTmInstance();
		try {
			int i = 0;
			for (String netid : netids)
			{
				UUID uuidRockOn = UUID.randomUUID();
				String sUuid = uuidRockOn.toString();

				// i is pre-incremented, so the log numbering starts at 1.
				log.info(++i + ": " + netid + " " + sUuid + " " + sPhoneType);
				tm.createEntry(netid, sUuid, sPhoneType);
			}
		} catch (Exception e) {
			// unexpectedException fails the test at once, so any netids after the first failure
			// are not processed.
			unexpectedException(e);
		}
	}

	
	/**
	 * Each call reads the config again and returns a new TextMessageDB, so no connection settings
	 * are shared between tests.
	 */
	public TextMessageDB getTmInstance()
	{
		Config c = new Config("/unit-test.properties");
		String sUrl = c.getTmdbUrl();
		String sAdminId = c.getTmdbAdminId();
		String sAdminPwd = c.getTmdbAdminPwd();
		TextMessageDB tm = new TextMessageDB();
		tm.setUrl(sUrl);
		tm.setUser(sAdminId);
		tm.setPassword(sAdminPwd);
		return tm;
	}
	
}
