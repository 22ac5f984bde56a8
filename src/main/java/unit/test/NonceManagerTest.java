/*
 * Runs a fresh NonceManager through its token lifecycle: newToken issues a string and
 * attemptToUseToken redeems it. The tests expect unknown or expired tokens to throw
 * RecoverableException, and issued tokens to be distinct and 32 characters long. A live token
 * should be accepted up to three times, in any order. Each test collects its outcome in flags or a
 * boolean and asserts once after the try block, so a failure is logged before the assertion fails.
 */
package unit.test;

import edu.nornedor.cit.idm.util.NonceManager;
import edu.nornedor.cit.idm.util.RecoverableException;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit and manual tests for NonceManager.
 * <P>
 */
public class NonceManagerTest {



	@Test
	public void useWhileEmpty () {
		// The manager holds no tokens yet, so any string passed to attemptToUseToken counts as
		// unknown.
		NonceManager m = getInstance();
		// Two separate flags keep apart "nothing was thrown" and "the wrong exception type was
		// thrown"; both must stay false.
		boolean didntGetExpectedException = false;
		boolean gotUnexpectedException = false;
		try {
			m.attemptToUseToken("this isn't in there!");
			l.error("failed to throw!");
			didntGetExpectedException = true;
		} catch ( RecoverableException e ) {
			l.info("OK - got expected exception: " + e);
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
			gotUnexpectedException = true;
		}
		Assert.assertTrue(! didntGetExpectedException );
		Assert.assertTrue(! gotUnexpectedException );
	}

	@Test
	public void makeOneUseIt () {
		NonceManager m = getInstance();
		boolean worked = false;
		try {
			String mytoken = m.newToken();
			l.info("got token: " + mytoken);
			m.attemptToUseToken(mytoken);
			l.info("used it once!");
			// A second use is expected to succeed, so redeeming a token must not discard it right
			// away.
			m.attemptToUseToken(mytoken);
			l.info("used it twice!");
			// success
			worked = true;
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
		}
		Assert.assertTrue(worked);
	}

	@Test
	public void useExpired () {
		NonceManager m = getInstance();
		// A lifetime of -1 minutes makes each new token expired the moment it is issued, so the
		// first use must throw.
		m.setLifetimeMinutes(-1);
		boolean didntGetExpectedException = false;
		boolean gotUnexpectedException = false;
		try {
			String mytoken = m.newToken();
			l.info("Got token: " + mytoken);
			m.attemptToUseToken(mytoken);
			l.error("failed to throw!");
			didntGetExpectedException = true;
		} catch ( RecoverableException e ) {
			l.info("OK - got expected exception: " + e);
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
			gotUnexpectedException = true;
		}
		Assert.assertTrue(! didntGetExpectedException );
		Assert.assertTrue(! gotUnexpectedException );
	}

	@Test
	public void makeSeveralCheckUniqueUseSeveral () {
		NonceManager m = getInstance();
		boolean worked = false;
		int howmany = 5;
		ArrayList<String> mytokens = new ArrayList<String>();
		try {
			for ( int i = 0; i < howmany; i++ ) {
				mytokens.add(m.newToken());
				l.info("got token: " + mytokens.get(i));
				// Compares the newest token at index i with each earlier one; size()-1 leaves out
				// the token itself. For example, at i=2 the size is 3, so j runs over 0 and 1.
				for ( int j = 0; j < mytokens.size() - 1; j++ ) {
					if ( mytokens.get(i).equals(mytokens.get(j)) ) {
						throw new Exception("Duplicate token string! (i:" + i + ",j:" + j + ")");
					}
				}
			}
			for ( int i = 0; i < howmany; i++ ) {
				m.attemptToUseToken(mytokens.get(i));
				l.info(mytokens.get(i) + ": used it once!");
				m.attemptToUseToken(mytokens.get(i));
				l.info(mytokens.get(i) + ": used it twice!");
			}
			// A third pass over all five tokens expects each third use to be accepted as well.
			for ( int i = 0; i < howmany; i++ ) {
				m.attemptToUseToken(mytokens.get(i));
				l.info(mytokens.get(i) + ": used it three times!");
			}
			// success
			worked = true;
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
			worked = false;
		}
		Assert.assertTrue(worked);
	}

	@Test
	public void useSeveralBackwardsOrder () {
		NonceManager m = getInstance();
		boolean worked = false;
		int howmany = 5;
		ArrayList<String> mytokens = new ArrayList<String>();
		try {
			for ( int i = 0; i < howmany; i++ ) {
				mytokens.add(m.newToken());
				l.info("got token: " + mytokens.get(i));
				for ( int j = 0; j < mytokens.size() - 1; j++ ) {
					if ( mytokens.get(i).equals(mytokens.get(j)) ) {
						throw new Exception("Duplicate token string! (i:" + i + ",j:" + j + ")");
					}
				}
			}
			// Redeeming from the last issued to the first checks that tokens need not be used in
			// the order they were created.
			for ( int i = howmany-1; i >= 0; i-- ) {
				m.attemptToUseToken(mytokens.get(i));
				l.info(mytokens.get(i) + ": used it once!");
			}
			// success
			worked = true;
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
			worked = false;
		}
		Assert.assertTrue(worked);
	}
	
	
	@Test
	public void generateTokenString () {
		boolean worked = true;
		int howmany = 5;
		try {
			for ( int i = 0; i < howmany; i++ ) {
				String token = NonceManager.generateTokenString();
				l.info("Got token: " + token);
				// Any length other than 32 marks the run as failed, but the loop keeps checking
				// the remaining tokens.
				if ( token.length() != 32 ) { 
					l.error("Token wrong length!");
					worked = false;
				}
			}
		} catch ( Exception e ) {
			l.error("unexpected exception: " + e);
			worked = false;
		}
		Assert.assertTrue(worked);
	}
	
	
	
	
	// ---------------------------------------------
	// Support stuff:

	/** logger */
	private final Log l = LogFactory.getLog(getClass());

	
	/**
	 * @return instance to be used for testing
	 */
	private NonceManager getInstance () {
		// Each call returns a new manager, so tokens and lifetime settings never carry over
		// between tests.
		return new NonceManager();
	}
	

}
