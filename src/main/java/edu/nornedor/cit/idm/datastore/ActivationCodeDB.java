/*
 * Stores, looks up and expires activation codes per netid in the activation_code table, and counts
 * failed attempts per netid in activation_retry so that a netid can be locked out. Codes are
 * encrypted with the shared Encryption instance before insert and decrypted on read, so every
 * method that matches a given code reads all rows for the netid and compares plaintexts in Java
 * rather than in SQL. Most public methods open the connection themselves and close it in finally;
 * importEntry, existsEx, onRetry and checkActivationRetry use the already open connection. The
 * encryption password must be set through setProperties or setEncryptionPwd before any code is
 * encrypted or decrypted.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.servers.ActivationCodeExpiredException;
import edu.nornedor.cit.idm.servers.ActivationCodeLockedException;
import edu.nornedor.cit.idm.servers.ActivationCodeNotFoundException;
import edu.nornedor.cit.idm.servers.Encryption;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

public class ActivationCodeDB extends IdMgtDBConnection
{
	/**
	 * Kept so it can be read back; the Encryption instance gets its own copy in setEncryptionPwd.
	 */
	private String encryptionPwd;
	private Encryption enc = null;
	/**
	 * Length of the retry window used by isLocked and onRetry: a failed attempt older than this no
	 * longer counts toward a lockout.
	 */
	private int iResetTimeInHours = 24;

	
	public ActivationCodeDB()
	{
		// Created here, before any setter runs, so setEncryptionPwd always has an instance to
		// forward the password to.
		enc = new Encryption();
	}
	
	
	/**
	 * Reads the password from the "encryption.password" key after the base class has taken its own
	 * settings.
	 */
	public void setProperties(Properties properties) {
		super.setProperties(properties);
		this.setEncryptionPwd(properties.getProperty("encryption.password"));
	}

	
	/**
	 * Sets a new expiry on the first row whose decrypted code equals sAc, whether or not that code
	 * has already expired, and returns the new expiry; throws ActivationCodeNotFoundException when
	 * no row matches.
	 */
	public Timestamp unExpireAndSetNewLifetime(String sNetId, String sAc, int iNewLifetimeHours) throws Exception
	{
		boolean bUpdated = false;
		long lTimeMillis = System.currentTimeMillis();
		// The cast to long comes before the multiplication: for 720 hours the product is
		// 2,592,000,000 ms, which would overflow int (max 2,147,483,647).
		long lExpireTime = lTimeMillis + ((long) iNewLifetimeHours * 3600 * 1000);
		Timestamp tsExpiresNew = new Timestamp(lExpireTime);
		String sSql = "select netid, ac, expires from activation_code where netid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			// The result set must be updatable for updateTimestamp and updateRow to write the new
			// expiry back in place.
			ps = connection.prepareStatement(sSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
		
			while ( rs.next() )
			{
				String sEncAc = rs.getString(2);
				String sDecAc = enc.decrypt(sEncAc);
				
				if ( sAc.equals(sDecAc) )
				{
					rs.updateTimestamp(3, tsExpiresNew);
					rs.updateRow();
					bUpdated = true;
					// Only the first matching row is changed; any later duplicates keep their old
					// expiry.
					break;
				}
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		if ( !bUpdated )
		{
			throw new ActivationCodeNotFoundException();
		}

		return tsExpiresNew;
	}

	/**
	 * Like unExpireAndSetNewLifetime, but refuses an expired code: a matching row whose expiry is
	 * at or before now raises ActivationCodeExpiredException; the finally block still closes the
	 * statement and result set.
	 */
	public Timestamp changeLifetime(String sNetId, String sAc, int iNewLifetimeHours) throws Exception
	{
		boolean bUpdated = false;
		long lTimeMillis = System.currentTimeMillis();
		long lExpireTime = lTimeMillis + ((long) iNewLifetimeHours * 3600 * 1000);
		Timestamp tsExpiresNew = new Timestamp(lExpireTime);
		String sSql = "select netid, ac, expires from activation_code where netid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
		
			while ( rs.next() )
			{
				String sEncAc = rs.getString(2);
				String sDecAc = enc.decrypt(sEncAc);
				
				if ( sAc.equals(sDecAc) )
				{
					Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());
					Timestamp tsExpires = rs.getTimestamp(3);
					
					if ( tsCurrent.before(tsExpires) )
					{
						rs.updateTimestamp(3, tsExpiresNew);
						rs.updateRow();
						bUpdated = true;
					}
					else
					{
						throw new ActivationCodeExpiredException();
					}

					break;
				}
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		if ( !bUpdated )
		{
			throw new ActivationCodeNotFoundException();
		}

		return tsExpiresNew;
	}

	/**
	 * Returns every code for the netid, newest first, including expired ones, with each code
	 * decrypted; an empty result raises ActivationCodeNotFoundException instead of returning an
	 * empty list.
	 */
	public ArrayList<ActivationCodeInfo> lookupActivationCodeAll(String sNetId) 
			throws Exception
	{
		boolean bFound = false;
		String sSql = "select netid, ac, created, expires from activation_code where netid=? order by created desc";
		ArrayList<ActivationCodeInfo> alAci = new ArrayList<ActivationCodeInfo> ();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				ActivationCodeInfo aci = new ActivationCodeInfo();
				
				aci.setNetId(rs.getString(1));
	
				String sEncAc = rs.getString(2);
				String sAc = enc.decrypt(sEncAc);
				aci.setActivationCode(sAc);
				
				aci.setCreateTime(rs.getTimestamp(3));
				aci.setExpireTime(rs.getTimestamp(4));
				alAci.add(aci);
				bFound = true;
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		if ( !bFound )
		{
			throw new ActivationCodeNotFoundException();
		}
		
		return alAci;
	}
	

	public ActivationCodeInfo lookupActivationCodeMostRecent(String sNetId) 
			throws ActivationCodeNotFoundException, Exception
	{
		ActivationCodeInfo aci = new ActivationCodeInfo();
		String sAc = null;
		// Expiry is compared with the database clock (systimestamp), not the JVM clock. The
		// subquery picks the latest creation time among unexpired rows, so an older unexpired code
		// is returned only if it shares that creation time.
		String sSql = "select netid, ac, created, expires from activation_code a where a.netid=? AND a.expires > systimestamp AND a.created = (select max(created) from activation_code where netid=? AND expires > systimestamp)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			ps.setString(2, sNetId);
			rs = ps.executeQuery();
		
			// Only the first row is read; if two unexpired codes have the same newest creation
			// time, which one comes back depends on the database's row order.
			if ( rs.next() )
			{
				aci.setNetId(rs.getString(1));
				String sEncAc = rs.getString(2);
				sAc = enc.decrypt(sEncAc);
				aci.setActivationCode(sAc);
				aci.setCreateTime(rs.getTimestamp(3));
				aci.setExpireTime(rs.getTimestamp(4));
			}
			else
			{
				throw new ActivationCodeNotFoundException();
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
			
		return aci;
	}
	
	
	/**
	 * Generates a fresh random code and stores it through importEntry, which needs the open
	 * connection made here.
	 */
	public ActivationCodeInfo createEntry(String sNetId, int iLifeTimeHours) 
		throws Exception
	{
		ActivationCodeInfo aci = null;
		String sAc = generateNew();

		try
		{
			connect();

			aci = importEntry(sNetId, sAc, iLifeTimeHours);
		}
		finally
		{
			close();
		}
			
		return aci;
	}

	public ActivationCodeInfo createEntry(String sNetId, Affiliation affil)  throws Exception
	{
		int lifetimeHours = affil.getAclifetime();
		return createEntry(sNetId, lifetimeHours);
	}

	
	/**
	 * Requires an open connection. The returned info holds the plaintext code, while the row
	 * stores only its encrypted form.
	 */
	public ActivationCodeInfo importEntry(String sNetId, String sAc, int iLifeTimeHours) 
		throws Exception
	{
		String sEncAc = enc.encrypt(sAc);
		long lTimeMillis = System.currentTimeMillis();
		long lExpireTime = lTimeMillis + ((long) iLifeTimeHours * 3600 * 1000);
		Timestamp tsCreate = new Timestamp(lTimeMillis);
		Timestamp tsExpires = new Timestamp(lExpireTime);
		String sFields = "netid, ac, created, expires";
		String sValues = "?, ?, ?, ?";
		String sSql = new StringBuilder("insert into activation_code(")
                .append(sFields).append(") values(").append(sValues).append(")").toString();
		PreparedStatement ps = null;
		
		try
		{
			// Run before the insert so that the netid always has a retry row with a zeroed
			// counter; issuing a new code therefore also clears any lockout.
			checkActivationRetry(sNetId);
			
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			ps.setString(2, sEncAc);
			ps.setTimestamp(3, tsCreate);
			ps.setTimestamp(4, tsExpires);
			ps.executeUpdate();
		}
		finally
		{
			if ( ps != null )
			{
				ps.close();
			}
		}

		ActivationCodeInfo aci = new ActivationCodeInfo();
		aci.setActivationCode(sAc);
		aci.setNetId(sNetId);
		aci.setCreateTime(tsCreate);
		aci.setExpireTime(tsExpires);
		
		return aci;
	}
	

	/**
	 * existsAny verifies if the given netid has an unexpired activation code in the database.
	 * 
	 * It does not verify if the code the user may have entered is correct.
	 * If the netid only has expired codes, it throws ActivationCodeExpiredException.
	 * 
	 * @param sNetId - the netid to check for
	 * @return true if the netid has an unexpired code in the database, false otherwise.
	 */
	public boolean existsAny(String sNetId) throws Exception
	{
		// Set when at least one expired row has been seen; only matters if no unexpired row is
		// found.
		boolean bReturn = false;
		boolean bExpired = false;
		String sSql = "select netid, expires from activation_code where netid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());
				Timestamp tsExpires = rs.getTimestamp(2);
				
				// The loop stops at the first unexpired code; a netid with no rows at all returns
				// false without throwing.
				if ( tsCurrent.before(tsExpires) )
				{
					bReturn = true;
					break;
				}

				bExpired = true;
			}
			
			if ( !bReturn && bExpired )
			{
				throw new ActivationCodeExpiredException();
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		return bReturn;
	}

	
	/**
	 * exists verifies if the given netid/code combo exists in the database.
	 * 
	 * @param sNetId - the netid to check for
	 * @param sAc - the activation code to check for
	 * @return true if the netid has the given unexpired code and a retry entry, false otherwise.
	 */
	public boolean exists(String sNetId, String sAc) throws Exception
	{
		// Opens and closes the connection around existsEx, which relies on the caller having
		// connected.
		boolean bReturn = false;
		
		try
		{
			connect();
			bReturn = existsEx(sNetId, sAc);
		}
		finally
		{
			close();
		}
		
		return bReturn;
	}

	
	
	/**
	 * existsEx verifies if the given netid/code combo exists in the database.
	 * 
	 * @param sNetId - the netid to check for
	 * @param sAc - the activation code to check for
	 * @return true if the netid has the given unexpired code and a retry entry, false otherwise.
	 */
	public boolean existsEx(String sNetId, String sAc) throws Exception
	{
		// Requires an open connection. Both a matching unexpired code and an activation_retry row
		// for the netid are needed for true.
		boolean bReturn = false;
		boolean bIsInAcTable = false;
		boolean bIsInRetryTable = false;
		String sSql = "select netid, ac, expires from activation_code where netid=?";
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		try
		{	
			ps1 = connection.prepareStatement(sSql);
			ps1.setString(1, sNetId);
			rs1 = ps1.executeQuery();

			while ( rs1.next() )
			{
				String sEncAc = rs1.getString(2);
				String sDecAc = enc.decrypt(sEncAc);
				
				if ( sAc.equals(sDecAc) )
				{
					Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());
					Timestamp tsExpires = rs1.getTimestamp(3);
					
					if ( tsCurrent.before(tsExpires) )
					{
						bIsInAcTable = true;
						break;
					}
				}
			}
			
			// Closed early, and set to null so the finally block does not close it again.
			rs1.close();
			rs1 = null;
		
			// The retry table is queried only when the code matched, so a second statement is
			// prepared only in that case.
			if ( bIsInAcTable )
			{
				sSql = "select netid, ac_retries, ac_last_retry from activation_retry where netid=?";
				ps2 = connection.prepareStatement(sSql);
				ps2.setString(1, sNetId);
				rs2 = ps2.executeQuery();
				
				if ( rs2.next() )
				{
					bIsInRetryTable = true;
				}
			}
		}
		finally
		{
			if ( rs1 != null )
			{
				rs1.close();
			}

			if ( rs2 != null )
			{
				rs2.close();
			}
			
			if ( ps1 != null )
			{
				ps1.close();
			}
			
			if ( ps2 != null )
			{
				ps2.close();
			}
		}
		
		if ( bIsInAcTable && bIsInRetryTable )
		{
			bReturn = true;
		}
		
		return bReturn;
	}

	
	/**
	 * Returns normally only when the netid is not locked and sAc matches an unexpired code; the
	 * code row is not changed. A netid without a retry row fails in isLocked with
	 * NotFoundException before any code is checked.
	 */
	public void useAc(String sNetId, String sAc) throws Exception
	{
		if ( isLocked(sNetId) )
		{
			throw new ActivationCodeLockedException();
		}
		
		boolean bFound = false;
		Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());
		String sSql = "select netid, ac, created, expires from activation_code where netid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();

			while ( rs.next() )
			{
				String sEncAc = rs.getString(2);
				String sDecAc = enc.decrypt(sEncAc);
				
				// A matching but expired code raises ActivationCodeExpiredException and does not
				// count as a failed attempt.
				if ( sAc.equals(sDecAc) )
				{
					bFound = true;
					Timestamp tsExpires = rs.getTimestamp(4);
					
					if ( !tsCurrent.before(tsExpires) )
					{
						throw new ActivationCodeExpiredException();
					}
					
					break;
				}
			}
			
			if ( !bFound )
			{
				// A wrong code is recorded as a failed attempt first; if that attempt is the sixth
				// within the window, onRetry throws ActivationCodeLockedException, which then
				// replaces the not-found exception.
				onRetry(sNetId, tsCurrent);
				throw new ActivationCodeNotFoundException();
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
	}
		

	/**
	 * Locked means more than five failed attempts with the latest inside the reset window.
	 * Example: 6 attempts, the last one 3 hours ago, is locked; the same count with the last one
	 * 25 hours ago is not. A null last-attempt time never locks.
	 */
	public boolean isLocked(String sNetId) throws Exception
	{
		boolean bLocked = false;
		long lCurrentTimeMillis = System.currentTimeMillis();
		Timestamp tsCurrent = new Timestamp(lCurrentTimeMillis);
		String sSql = "select netid, ac_retries, ac_last_retry from activation_retry where netid=?";		
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			connect();
			
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
	
			if ( rs.next() )
			{
				int iAcRetries = rs.getInt(2);
				Timestamp tsLastRetry = rs.getTimestamp(3);
				
				if ( tsLastRetry != null )
				{
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in int for the default
					// window.
					long lTime24HoursAgo = tsCurrent.getTime() - (iResetTimeInHours * 60 * 60 * 1000);
					Timestamp ts24HoursAgo = new Timestamp(lTime24HoursAgo);
					
					if ( tsLastRetry.after(ts24HoursAgo) && iAcRetries > 5 )
					{
						bLocked = true;
					}
				}
			}
			else
			{
				// Every netid is expected to have a retry row, created by checkActivationRetry
				// when a code is issued.
				throw new NotFoundException("No entry for " + sNetId + " in retry table");
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		return bLocked;
	}
	
	
	/**
	 * Requires an open connection. Adds one failed attempt, or starts over at 1 when the previous
	 * attempt lies outside the reset window, stores the count with tsCurrent as the last attempt,
	 * and throws ActivationCodeLockedException once the count exceeds 5.
	 */
	private void onRetry(String sNetId, Timestamp tsCurrent) throws Exception
	{
		String sSql = "select netid, ac_retries, ac_last_retry from activation_retry where netid=?";		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = connection.prepareStatement(sSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				int iAcRetries = rs.getInt(2);
				iAcRetries += 1;
				Timestamp tsLastRetry = rs.getTimestamp(3);
				
				if ( tsLastRetry != null )
				{
					long lTime24HoursAgo = tsCurrent.getTime() - (iResetTimeInHours * 60 * 60 * 1000);
					Timestamp ts24HoursAgo = new Timestamp(lTime24HoursAgo);
					
					// Example: stored count 5 with the last attempt 30 hours ago becomes 1 instead
					// of 6.
					if ( tsLastRetry.before(ts24HoursAgo) )
					{
						iAcRetries = 1;
					}
				}
					
				rs.updateInt(2, iAcRetries);
				rs.updateTimestamp(3, tsCurrent);
				// The new count and time are written before the lock exception is thrown, so the
				// attempt that locks the netid is itself recorded.
				rs.updateRow();
					
				if ( iAcRetries > 5 )
				{
					throw new ActivationCodeLockedException();
				}
			}
			else
			{
				throw new NotFoundException("No entry for " + sNetId + " in retry table");
			}
		}
		finally
		{
			if ( rs != null )
			{
				rs.close();
			}

			if ( ps != null )
			{
				ps.close();
			}
		}
	}

	
	/**
	 * Clears the lockout by zeroing the counter and nulling the last-attempt time, which isLocked
	 * treats as unlocked.
	 */
	public void resetLocked(String sNetId) throws Exception
	{
		String sSql = "select netid, ac_retries, ac_last_retry from activation_retry where netid=?";		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			connect();
			
			ps = connection.prepareStatement(sSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				rs.updateInt(2, 0);
				rs.updateTimestamp(3, null);
				rs.updateRow();
			}
			else
			{
				throw new NotFoundException("No entry for " + sNetId + " in retry table");
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
	}

	
	/**
	 * Requires an open connection. Zeroes the counter of an existing retry row, or inserts one
	 * with a zero counter and no last-attempt time.
	 */
	private void checkActivationRetry(String sNetId) throws Exception
	{
		String sSql1 = "select netid, ac_retries, ac_last_retry from activation_retry where netid=?";
		String sSql2 = "insert into activation_retry(netid, ac_retries) values(?,?)";
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		
		try
		{
			ps1 = connection.prepareStatement(sSql1, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps1.setString(1, sNetId);
			rs = ps1.executeQuery();
			
			if ( rs.next() )
			{
				rs.updateInt(2, 0);
				rs.updateTimestamp(3, null);
				rs.updateRow();
			}
			else
			{
				ps2 = connection.prepareStatement(sSql2);
				ps2.setString(1, sNetId);
				ps2.setInt(2, 0);
				ps2.executeUpdate();
			}
		}
		finally
		{
			// The nested finally blocks make each close run even if an earlier close throws.
			try
			{
				if ( ps1 != null )
				{
					ps1.close();
				}
			}
			finally
			{
				try
				{
					if ( rs != null )
					{
						rs.close();
					}
				}
				finally
				{
					if ( ps2 != null )
					{
						ps2.close();
					}
				}
			}
		}
	}
	
	
	/**
	 * Produces an 8-character code from letters and digits, excluding the characters that are easy
	 * to confuse. Each draw is a value from 0 to 126, so the letter and digit checks below only
	 * ever accept ASCII characters.
	 */
	public static String generateNew()
	{
		// INCLUDE: lower case, upper case, numerals
		// EXCLUDE: gloqILO01
		// Repeats until the code contains at least one character of each class
		
		int length = 8;

		// Character codes of the excluded characters listed above.
		int iZero = 0x30;
		int iOne = 0x31;
		int iUCI = 0x49;
		int iUCL = 0x4C;
		int iUCO = 0x4F;
		int iLCg = 0x67;
		int iLCl = 0x6C;
		int iLCo = 0x6F;
		int iLCq = 0x71;

		StringBuffer buf = new StringBuffer();
		Random randGen = new SecureRandom();
		char randChar = ' ';
		boolean useChar = false;
		int digitUsed = 0;
		int lcUsed = 0;
		int ucUsed = 0;
		
		// The three counters are 0/1 flags, so a sum of 3 means a lowercase letter, an uppercase
		// letter and a digit have all appeared; otherwise the whole code is drawn again.
		while ( digitUsed + lcUsed + ucUsed < 3 )
		{
			buf.setLength(0);
			digitUsed = 0;
			lcUsed = 0;
			ucUsed = 0;
			
			for (int i = 0; i < length; i++)
			{
				randChar = (char) randGen.nextInt(0x7f);
				useChar = false;
				
				// Rejected characters are redrawn in place, so the code always reaches exactly 8
				// characters.
				while (useChar == false)
				{
					if ( Character.isLowerCase(randChar) && 
							randChar != iLCg &&
							randChar != iLCl &&
							randChar != iLCo &&
							randChar != iLCq )
					{
						useChar = true;
						lcUsed = 1;
					}
					else if ( Character.isUpperCase(randChar) && 
							randChar != iUCI &&
							randChar != iUCL &&
							randChar != iUCO )
					{
						useChar = true;
						ucUsed = 1;
					}
					else if ( Character.isDigit(randChar) && 
							randChar != iZero &&
							randChar != iOne )
					{
						useChar = true;
						digitUsed = 1;
					}
					else
					{
						randChar = (char) randGen.nextInt(0x7f);
					}
				}
				
				buf.append(randChar);
			}
		}
			
		return buf.toString();
	}

	
	/**
	 * Sets the expiry of every still-valid code for the netid to the database's current time, so
	 * later checks treat them as expired; codes that have already expired keep their expiry.
	 */
	public void expireAllAcsForNetId(String sNetId) throws Exception
	{
		PreparedStatement ps = null;
		try
		{
			connect();
			String query = "update activation_code set expires = systimestamp where netid=? and expires > systimestamp";
			ps = connection.prepareStatement(query);
			ps.setString(1, sNetId);
			ps.executeQuery();
		}
		finally
		{
			closeAllForWrite(ps);
		}
	}

	
	/**
	 * Removes both the codes and the retry row; afterwards isLocked, useAc and resetLocked fail
	 * with NotFoundException for this netid until a new code is issued.
	 */
	public void deleteAllAcsForNetId(String sNetId) throws Exception
	{
		try
		{
			connect();
			whackAllAcsForNetId(sNetId);
		}
		finally
		{
			close();
		}
	}

	/**
	 * Requires an open connection; the codes are deleted before the retry row.
	 */
	private void whackAllAcsForNetId(String sNetId) throws Exception
	{
		String sSql1 = "delete from activation_code where netid=?";
		String sSql2 = "delete from activation_retry where netid=?";
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		
		try
		{
			ps1 = connection.prepareStatement(sSql1);
			ps1.setString(1, sNetId);
			ps1.executeUpdate();
			
			ps2 = connection.prepareStatement(sSql2);
			ps2.setString(1, sNetId);
			ps2.executeUpdate();
		}
		finally
		{
			if ( ps1 != null )
			{
				ps1.close();
			}
			
			if ( ps2 != null )
			{
				ps2.close();
			}
		}
	}
	

	
	public String getEncryptionPwd()
	{
		return encryptionPwd;
	}


	/**
	 * Forwards the password to the Encryption instance, which does the actual encrypting and
	 * decrypting.
	 */
	public void setEncryptionPwd(String sEncryptionPwd) 
	{
		encryptionPwd = sEncryptionPwd;
		enc.setEncryptionPwd(encryptionPwd);
	}
	
	
}
