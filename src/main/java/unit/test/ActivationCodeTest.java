/*
 * Exercises ActivationCodeDB methods for fixed net ids against the store configured in
 * getAcInstance. Each method gets its own client, calls the store inside try/catch, logs any
 * exception through l and then asserts a boolean flag, so a failure shows as a failed assertion,
 * not as a thrown exception. Only lookup, expireAllAcsForNetId and lookupAllForNetId carry @Test.
 * Several methods share net ids such as xy100 and xy106 while others create, expire, lock or
 * delete codes, so what one finds depends on what ran before.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.servers.ActivationCodeLockedException;
import edu.nornedor.cit.idm.servers.ActivationCodeNotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * test the activation code class out if only to find out how it works.
 */

public class ActivationCodeTest {
    /**
     * Exceptions and stack frames are always passed as the single message argument, never as a
     * separate throwable.
     */
    private final Log l = LogFactory.getLog(getClass());

        public ActivationCodeTest() {

        }

        /**
         * Passes when the call returns without throwing; the new expiry it returns is only logged,
         * and the code passed is an empty string, not null.
         */
        public void unExpireAndSetNewLifetime() {
            boolean bResult = false;
            String sNetId = "xy107";
            String sAc = "";
            ActivationCodeDB ac = getAcInstance();
                try {
                    Timestamp tsNewExpire = ac.unExpireAndSetNewLifetime(sNetId,sAc,2160);
                    l.info("New Expiration: " + tsNewExpire);
                    bResult = true;

                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        /**
         * bResult records only that existsAny returned; its answer is logged, so true and false
         * both pass.
         */
        public void existsAny() {
            boolean bResult = false;
            boolean bExists = true;
            String sNetId = "xy106";
            ActivationCodeDB ac = getAcInstance();
            bResult = false;
                try {
                    bExists = ac.existsAny(sNetId);
                    l.info(sNetId + " existsAny: " + bExists);
                    bResult = true;
                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        /**
         * Asks for a lifetime of 0; the returned expiry is logged, not checked, and only an
         * exception fails the test.
         */
        public void changeLifetime() {
            boolean bResult = false;
            String sNetId = "app13-xy100";
            String sAc = "ACCODE01";
            int iLifetime = 0;
            ActivationCodeDB ac = getAcInstance();
                try {
                    Timestamp tsNewExpire = ac.changeLifetime(sNetId,sAc,iLifetime);
                    l.info("New Expiration: " + tsNewExpire);
                    bResult = true;
                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        /**
         * Here the flag is the return value itself, so a false answer fails just like an
         * exception.
         */
        public void exists() {
            boolean bResult = false;
            String sNetId = "xy101";
            String sAc = "ACCODE02";
            ActivationCodeDB ac = getAcInstance();
            bResult = false;
                try {
                    bResult = ac.exists(sNetId,sAc);
                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        public void lock() {
            boolean bResult = false;
            String sNetId = "app10-xy102";
            ActivationCodeDB ac = getAcInstance();
                try {
                    // Up to six attempts with a fixed code: a not-found on one attempt is
                    // swallowed so the loop goes on. The first ActivationCodeLockedException
                    // leaves the loop through the outer catch and is the only way bResult becomes
                    // true; if all six attempts end quietly, or any other exception is thrown, the
                    // assertion fails.
                    for(int i =0; i< 6; i++) {
                        try {
                            ac.useAc(sNetId,"zzzzzzz");
                        }catch(ActivationCodeNotFoundException e) {
                        }
                    }
                }catch(ActivationCodeLockedException acle) {
                    bResult = true;
                }catch(Exception e) {
                        l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        public void isLocked() {
            boolean bResult = false;
           String sNetId = "xy103";
           ActivationCodeDB ac = getAcInstance();
               try {
                      // Only logs the lock state; either answer passes.
                      boolean bLocked = ac.isLocked(sNetId);
                      l.info("Is : " + sNetId + " locked: "+ bLocked);
                      bResult = true;
               }catch(Exception e) {
                    l.info(e);
               }
               Assert.assertTrue(bResult);
        }

        public void createAndLock() {
            boolean bResult = false;
            String sNetId = "xy103";
            String sAc = null;
            int iLifeTimeHours = 1;
            ActivationCodeDB ac = getAcInstance();
            try {
                // Phase one: a fresh entry must be created for xy103 before the wrong-code
                // attempts.
                ActivationCodeInfo aci = ac.createEntry(sNetId,iLifeTimeHours);
                l.info("New AC: " + aci.getActivationCode() );
                bResult = true;
            }catch(Exception e) {l.info(e);}

            Assert.assertTrue(bResult);
            bResult = false;
	        try {
	            // Phase two: five wrong-code attempts must each return or throw not-found; a
	            // locked exception here falls to the generic catch and fails this assertion.
	            for(int i =0; i< 5; i++) {
	                try {
	                    ac.useAc(sNetId,"zzzzzzz");
	                }catch(ActivationCodeNotFoundException e) {
	                }
	            }
	            bResult = true;
	        }catch(Exception e) {
	                l.info(e);
	        }
	        Assert.assertTrue(bResult);

	        bResult = false;
	        try {
	            // Phase three: the sixth attempt must throw ActivationCodeLockedException, so
	            // together the phases pass only if locking happens on the sixth attempt, not
	            // sooner.
	            ac.useAc(sNetId,"zzzzzzz");
	        }catch(ActivationCodeLockedException acle) {
                bResult = true;
            }catch(Exception e) {
                 l.info(e);
            }
	        Assert.assertTrue(bResult);
        }

    	public void onImport() {
    	    String sNetId = "xy104";
    	    String sAc = "";
    	    int iLifeTimeHours = 2160;
    	    ActivationCodeDB ac = getAcInstance();
    	    try {
    	        ac.persistentConnect();
    	        // persistentClose sits in finally so it runs even when importEntry throws, but a
    	        // failing persistentConnect skips it because the inner try is never entered. No
    	        // assertion follows; errors are only logged at error level.
    	        try {
    	            ac.importEntry(sNetId,sAc,iLifeTimeHours);
    	        } finally {
    	            ac.persistentClose();
    	        }
    	    }catch(Exception e) {l.error(e);}
    	}


        /**
         * Passes when the most recent code for xy100 comes back and dumps; a null result would
         * make dump throw NullPointerException, which the catch turns into a failed assertion.
         */
        @Test
        public void lookup() {
            boolean bResult = false;
            String sNetId = "xy100";
            ActivationCodeDB ac = getAcInstance();
                try {
                    ActivationCodeInfo aci = ac.lookupActivationCodeMostRecent(sNetId);
                    aci.dump();
                    bResult = true;
                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }


        /**
         * Lists the codes before and after expiring them all; the dumps are informational, and the
         * check is the final most-recent lookup.
         */
        @Test
        public void expireAllAcsForNetId() {
            boolean bResult = false;
            String sNetId = "xy100";
            ActivationCodeDB ac = getAcInstance();
            try {
                ArrayList<ActivationCodeInfo> aci = ac.lookupActivationCodeAll(sNetId);
                l.info(" -- before -- (" + aci.size() + ")");
                for(ActivationCodeInfo thisAc: aci) {
                    thisAc.dump();
                }

                // nuke'em...
                ac.expireAllAcsForNetId(sNetId);
                l.info(" -- after --");

                // double-check with a lookup...
                aci = ac.lookupActivationCodeAll(sNetId);
                for(ActivationCodeInfo thisAc: aci) {
                    thisAc.dump();
                }
                // Success is this lookup throwing ActivationCodeNotFoundException; if it returns a
                // code bResult stays false, and any other exception skips this inner catch and
                // reaches dumpError.
                try {
                    ac.lookupActivationCodeMostRecent(sNetId);
                    l.info("failed test - got back an unexpired AC.");
                }catch(ActivationCodeNotFoundException acnfe) {
                    // we expect this.  test successful
                    bResult = true;
                }

            }catch(Exception e) {
                dumpError(e);
            }
            Assert.assertTrue(bResult);
        }

        /**
         * Logs the exception and at most its first five stack frames; Math.min keeps a shorter
         * trace, even an empty one, from being read past its end.
         */
        private void dumpError(Exception e) {
            l.error(e);
            StackTraceElement[] trace= e.getStackTrace();
            for(int i=0;i< Math.min(5, trace.length);i++) {
                l.error(trace[i]);
            }
        }

        /**
         * Passes when createEntry returns an entry; only its code is logged, and a null entry
         * would fail through the NullPointerException on getActivationCode.
         */
        public void create() {
            boolean bResult = false;
            String sNetId = "app16-xy100";
            int iLifeTimeHours = 720;
            ActivationCodeDB ac = getAcInstance();
		    	try {
		    	    ActivationCodeInfo aci = ac.createEntry(sNetId,iLifeTimeHours);
		    	    l.info("New AC: " + aci.getActivationCode() );
		    	    bResult = true;
		    	}catch(Exception e) {
		    	    l.info(e);
		    	}
		    	Assert.assertTrue(bResult);
        }

        /**
         * Read-only counterpart of the first half of expireAllAcsForNetId: lists and dumps every
         * code for xy100 and passes unless something throws.
         */
        @Test
        public void lookupAllForNetId() {
            boolean bResult = false;
            String sNetId = "xy100";
            ActivationCodeDB ac = getAcInstance();
            try {
                ArrayList<ActivationCodeInfo> aci = ac.lookupActivationCodeAll(sNetId);
                l.info(" -- before -- (" + aci.size() + ")");
                for(ActivationCodeInfo thisAc: aci) {
                    thisAc.dump();
                }
                bResult = true;
            }catch(Exception ex) {
                l.error(ex);
                bResult = false;
            }
            Assert.assertTrue(bResult);
        }



	        /**
	         * Three phases, each resetting bResult and asserting before the next: createEntry,
	         * then existsEx, then useAc; the first failed assertion ends the method.
	         */
	        public void createVerifyUseCombo() {
	    		boolean bResult = false;
	    		String sNetId = "xy106";
	    		int iLifeTimeHours = 1;
	    		ActivationCodeDB ac = getAcInstance();
	    		String sAc = null;

	    		try {
	    		    ActivationCodeInfo aci = ac.createEntry(sNetId,iLifeTimeHours);
	    		    l.info("New AC: " + aci.getActivationCode() );
	    		    bResult = true;
	    		}catch(Exception e) {
	    		    l.info(e);
	    		}
	    		Assert.assertTrue(bResult);
	    		bResult = false;
	    		try {
	    			bResult = ac.existsEx(sNetId,sAc);  // feed null for a throw-away AC

	    		}catch(Exception e) {
	    			l.info(e);
	    		}
	    		Assert.assertTrue(bResult);
	    		bResult = false;
	    		try {
	    		      ac.useAc(sNetId,sAc);
	    		      bResult = true;
	    		}catch(Exception e) {
	    			l.info(e);
	    		}
	    		Assert.assertTrue(bResult);

	    	}

        /**
         * Removes every code for xy106, a net id also used by existsAny, createVerifyUseCombo,
         * useAc and resetLocked; passes when no exception is thrown.
         */
        public void deleteAcs() {
	    	boolean bResult = false;
	    	String sNetId = "xy106";
	    	ActivationCodeDB ac = getAcInstance();
	    	try {
	    		ac.deleteAllAcsForNetId(sNetId);
	    		bResult = true;
	    	}catch(Exception e) {
	    		l.info(e);
	    	}
	    	Assert.assertTrue(bResult);
        }

        public void useAc() {
        	boolean bResult = false;
        	String sNetId = "xy106";
        	String sAc = "";
        	ActivationCodeDB ac = getAcInstance();

        	try {
        		// Passes only if useAc returns normally for the empty code string; a not-found or
        		// locked exception fails it.
        		ac.useAc(sNetId, sAc);
        		bResult = true;
        	}catch(Exception e) {
        		l.info(e);
        	}
        	Assert.assertTrue(bResult);
        }

        public void resetLocked() {
            boolean bResult = false;
            String sNetId = "xy106";
            ActivationCodeDB ac = getAcInstance();
            try {
                // Passes when resetLocked returns without throwing; the lock state is not read
                // back.
                ac.resetLocked(sNetId);
                bResult = true;
            }catch(Exception e) {
                l.info(e);
            }
            Assert.assertTrue(bResult);
        }

        /**
         * creates an AC and logs the sms message built for it.
         */
        public void bigFix() {
            boolean bResult = false;
            String sNetId = "xy105";
            int iLifeTimeHours = 36;
            ActivationCodeDB ac = getAcInstance();
                try {
                    ActivationCodeInfo aci = ac.createEntry(sNetId,iLifeTimeHours);
                    String sAc = aci.getActivationCode();
                    Timestamp tsExpires = aci.getExpireTime();
                    final Messages m = new Messages();
                    // The message is built from the new code and the expiry timestamp createEntry
                    // returned, then only logged; an exception from either step fails the
                    // assertion.
                    String sSms = m.getSmsMessage(sAc,tsExpires);
                    l.info(sSms);
                    bResult = true;
                }catch(Exception e) {
                    l.info(e);
                }
                Assert.assertTrue(bResult);
        }

        /**
         * Loads Config on every call and copies the URL, admin id, admin password and encryption
         * password into a new ActivationCodeDB through its setters, so no two callers share a
         * client object.
         */
        public ActivationCodeDB getAcInstance() {
        		Config c = new Config("/unit-test.properties");

        		String sUrl = c.getAcUrl();
	        	String sAdminId = c.getAcAdminId();
	        	String sPwd = c.getAcAdminPwd();
	        	String sEncPwd = c.getEncryptionPwd();
        		ActivationCodeDB ac = new ActivationCodeDB();

	        	ac.setUrl(sUrl);
	        	ac.setUser(sAdminId);
	        	ac.setPassword(sPwd);
	        	ac.setEncryptionPwd(sEncPwd);

	        	return ac;
        }

}
