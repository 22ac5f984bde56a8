/*
 * Exercises SecurityQuestionsDB in two ways: database calls on an instance that getInstance
 * configures from the unit-test properties, and comparisons of answer strings on a bare instance
 * with no settings applied. Each database test runs its call inside try and asserts a flag that is
 * set only after the call returns, so any exception is logged and becomes a failed assertion. The
 * comparison tests require areAnswersEquivalent to ignore letter case and surrounding spaces and
 * to treat every other difference as a mismatch.
 */
package unit.test;

import edu.nornedor.cit.idm.data.SecurityAnswerInfo;
import edu.nornedor.cit.idm.data.SecurityQuestionInfo;
import edu.nornedor.cit.idm.datastore.SecurityQuestionsDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class SecurityQuestionsTest extends TestCase
{
    private final Log l = LogFactory.getLog(getClass());


  public void lookupAnswers() {
      String sNetId = "ab123";
    SecurityQuestionsDB sq = getInstance();
    boolean bResult = false;
    try {
        // Each stored response is passed to decryptResponse and the result is logged; getInstance
        // has already set the encryption password on this same instance.
        ArrayList<SecurityAnswerInfo> alSai = sq.lookupAnswers(sNetId);
        int i = 5;
        for(SecurityAnswerInfo sai: alSai) {
            sai.dump();
            String sResponse = sai.getResponse();
            String sDecrypted = sq.decryptResponse(sResponse);
            l.info(sDecrypted);
            i++;
        }
        bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
    Assert.assertTrue(bResult);
  }

  public void lookupActiveQuestions() {
      SecurityQuestionsDB sq = getInstance();
      boolean bResult = false;
      try {
          ArrayList<SecurityQuestionInfo> alSqi = sq.lookupActiveQuestions();
          for(SecurityQuestionInfo sqi: alSqi) {
              sqi.dump();
          }
          bResult = true;
      } catch (Exception e) {
          l.error(e);
      }
      Assert.assertTrue(bResult);
  }

  @Test
  public void deleteSecurityQuestions() {
      boolean bResult = false;
      String sNetId = "ab123";
      SecurityQuestionsDB sq = getInstance();
      try {
          // Passes whenever the call does not throw; nothing is checked about what was removed,
          // and the call changes the configured database for this id.
          sq.deleteSecurityQuestions(sNetId);
          bResult = true;
      } catch (Exception e) {
          l.error(e);          
      }
      Assert.assertTrue(bResult);
  }

  @Test
  public void hasSecurityQuestions() {
      boolean bResult = false;
      String sNetId = "ab123";
      SecurityQuestionsDB sq = getInstance();

      try {
          // The returned value is only logged, so the test passes for either true or false.
          boolean bReturn = sq.hasSecurityQuestions(sNetId);
          l.info(sNetId + ": " + bReturn);
          bResult = true;
      } catch(Exception e) {
          l.error(e);
      }

      Assert.assertTrue(bResult);
  }

	@Test
	public void fuzzyMatchYes() {
		try {
			SecurityQuestionsDB sq = new SecurityQuestionsDB();
			// A failed assertion throws AssertionError, which the catch for Exception does not
			// intercept, so it fails the test directly; only other exceptions reach
			// unexpectedException.
			Assert.assertEquals(true, sq.areAnswersEquivalent("abcd", "abcd"));
			Assert.assertEquals(true, sq.areAnswersEquivalent("cat", "cat"));
			Assert.assertEquals(true, sq.areAnswersEquivalent("the quick brown fox jumped over the lazy dog", "The quick brown Fox jumped over the Lazy Dog"));
			// Leading spaces, trailing spaces and letter case must not matter, as with "Cat"
			// against "  CAT  ".
			Assert.assertEquals(true, sq.areAnswersEquivalent("  some answer", "some answer"));
			Assert.assertEquals(true, sq.areAnswersEquivalent("cat", "CAT"));
			Assert.assertEquals(true, sq.areAnswersEquivalent("Cat", "  CAT  "));
			Assert.assertEquals(true, sq.areAnswersEquivalent("123 Sesame St", "123 sesame st"));
						
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void fuzzyMatchNo() {
		try {
			SecurityQuestionsDB sq = new SecurityQuestionsDB();
			Assert.assertEquals(false, sq.areAnswersEquivalent("abcd", "efgh"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("cat", "dog"));
			// The same words in a different order must not match, so the comparison is on the
			// whole string and not on the set of words.
			Assert.assertEquals(false, sq.areAnswersEquivalent("the quick brown fox jumped over the lazy dog", "the lazy dog jumped over the quick brown fox"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("  some answer", "some entirely different answer"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("cat", "DOG"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("123 Mulberry St", "123 sesame st"));

			// test some substitutions
			Assert.assertEquals(false, sq.areAnswersEquivalent("123 Sesame St", "123 sesame street"));
			// A trailing period, a full word for an abbreviation, a dropped word or a swapped
			// punctuation mark all make answers differ, so no normalisation beyond case and outer
			// spaces is expected.
			Assert.assertEquals(false, sq.areAnswersEquivalent("123 Sesame St", "123 sesame st."));
			Assert.assertEquals(false, sq.areAnswersEquivalent("123 Sesame St", "123 sesame"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("whoa.", "whoa!"));

			// Nicknames and initials are not matched either: "Dan" differs from "Daniel" and "new
			// york" differs from "NY".
			Assert.assertEquals(false, sq.areAnswersEquivalent("Charles", "Charlie"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("Dan", "Daniel"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("Rosco P Coaltrain", "Rosco P. Coaltrain"));
			Assert.assertEquals(false, sq.areAnswersEquivalent("USA", "U. S. A."));
			Assert.assertEquals(false, sq.areAnswersEquivalent("new york", "NY"));
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	

  /**
   * Every call builds a new Config and a new instance; the URL, admin user, admin password and
   * encryption password all come from that Config.
   */
  public SecurityQuestionsDB getInstance() {
      Config c = new Config("/unit-test.properties");
      SecurityQuestionsDB sq = new SecurityQuestionsDB();
      sq.setUrl(c.getSqUrl());
      sq.setUser(c.getSqAdminId());
      sq.setPassword(c.getSqAdminPwd());
      sq.setEncryptionPwd(c.getEncryptionPwd());
      return sq;
  }

}
