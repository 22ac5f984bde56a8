package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import edu.nornedor.cit.idm.data.SecurityAnswerInfo;

/** SecurityQuestionsDB on the Oracle stand-in: answers written (to_date text) and read (to_char). */
public class SecurityQuestionsDBOnStandinTest {
	@Test
	public void answersWrittenAreReadBack() throws Exception {
		SecurityQuestionsDB db = new SecurityQuestionsDB();
		db.setUrl("jdbc:standin:mem:idm-securityquestions");
		db.setUser("netidmgr");
		db.setPassword("x");
		db.setEncryptionPwd("test-secret");
		assertEquals(5, db.lookupActiveQuestions().size());
		ArrayList<SecurityAnswerInfo> answers = new ArrayList<>();
		for (int id = 1; id <= 3; id++) {
			SecurityAnswerInfo a = new SecurityAnswerInfo();
			a.setNetId("sq101");
			a.setChallengeId(id);
			a.setChosenAnswer("answer " + id);
			answers.add(a);
		}
		db.validateAllAnswers(answers);
		db.writeAllAnswers(answers);
		assertTrue(db.hasSecurityQuestions("sq101"));
		SecurityAnswerInfo read = db.lookupAnswers("sq101").get(0);
		assertTrue(db.decryptResponse(read.getResponse()).startsWith("sq101:" + read.getChallengeId() + ":" + read.getTimeInMs() + ":answer"));
		db.deleteSecurityQuestions("sq101");
		assertFalse(db.hasSecurityQuestions("sq101"));
	}
}
