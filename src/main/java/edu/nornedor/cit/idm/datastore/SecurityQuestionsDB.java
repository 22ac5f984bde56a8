/*
 * Checks, stores and reads back a netid's three security-question answers, and compares a typed
 * answer with a stored one. validateAllAnswers is meant to run before writeAllAnswers, which sends
 * each answer through writeAnswer. writeAnswer packs netid, challenge id, time and answer into one
 * colon-joined string and encrypts it with the shared Encryption instance. lookupAnswers returns
 * rows with the response still encrypted, and decryptResponse opens it with the same instance. So
 * the password given to setEncryptionPwd must be the same for writing and reading.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.SecurityAnswerInfo;
import edu.nornedor.cit.idm.data.SecurityQuestionInfo;
import edu.nornedor.cit.idm.servers.Encryption;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * Stores and reads the encrypted answers to a netid's security questions.
 * Each answer is combined with the netid, challenge id and time into a single
 * String, which is encrypted before it is written.
 */
public class SecurityQuestionsDB extends IdMgtDBConnection {

	private final String TWO_SPACES = "  ";
	private final String SINGLE_SPACE = " ";

	/**
	 * The one Encryption object used by both writeAnswer and decryptResponse; it gets its password
	 * only through setEncryptionPwd.
	 */
	private Encryption enc = null;

	private String encryptionPwd = "";

	public SecurityQuestionsDB() {
		this.enc = new Encryption();
	}

	// Requires exactly 3 answers for the same netid, each with a challenge id and a distinct non-blank answer.
	public void validateAllAnswers(ArrayList<SecurityAnswerInfo> alSai) throws Exception {

		// Any count other than 3 fails here, including an empty list.
		int iSize = alSai.size();
		if (iSize != 3) {
			throw new Exception("Must have 3 answers");
		}

		int iIndex = 0;
		String sNetIdPrev = "";
		String sChosenAnswer = "";
		String sChosenAnswer01 = "";
		String sChosenAnswerPrev = "";

		for (SecurityAnswerInfo sai : alSai) {

			String sNetId = sai.getNetId();
			if (sNetId.length() == 0) {
				throw new Exception("NetID not present in response.");
			}

			int iChallengeId = sai.getChallengeId();
			if (iChallengeId == 0) {
				throw new Exception("Invalid Challenge ID.");
			}

			sChosenAnswer = sai.getChosenAnswer();
			if (sChosenAnswer.length() == 0) {
				throw new Exception("Answer can not be blank.");
			}

			// The first answer is kept so the last one can be compared with it after the loop.
			if (iIndex == 0) {
				// Set comparison value
				sChosenAnswer01 = sChosenAnswer;
			}
			else {
				// After set comparison value, compare to in all other challenges
				if (!(sNetIdPrev.equals(sNetId))) {
					throw new Exception("NetID is not the same for all responses.");
				}

				// Comparing neighbours covers pairs 1-2 and 2-3, and the check after the loop
				// covers 3-1, so all three pairs are checked for size 3. The check ignores case,
				// so "Blue" and "blue" count as the same answer.
				if (sChosenAnswerPrev.equalsIgnoreCase(sChosenAnswer)) {
					throw new Exception("Each answer must be different.");
				}
			}

			sNetIdPrev = sNetId;
			sChosenAnswerPrev = sChosenAnswer;

			iIndex++;
		}

		// After look at all other answers, must also not equal 1st answer
		if (sChosenAnswer01.equalsIgnoreCase(sChosenAnswer)) {
			throw new Exception("Each answer must be different.");
		}

		return;
	}

	/**
	 * If any write throws, persistentClose still runs in the finally block, and answers written
	 * before the failure stay written.
	 */
	public void writeAllAnswers(ArrayList<SecurityAnswerInfo> alSai) throws Exception {

		try {
			persistentConnect();
			for (SecurityAnswerInfo sai : alSai) {
				this.writeAnswer(sai);
			}
		}
		finally {
			persistentClose();
		}
	}

	public void writeAnswer(SecurityAnswerInfo sai) throws Exception {

		Date dt = new Date();
		// The same formatted text fills the date_entered column through to_date with a matching
		// pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
		String sDateTime = sdf.format(dt);

		// Parsing the formatted time back drops the milliseconds
		Date dtWithNoMs = sdf.parse(sDateTime);
		// Both the encrypted time and the date_entered column are now whole seconds. lookupAnswers
		// reads the column back into timeInMs at the same precision.
		long lHacked = dtWithNoMs.getTime();
		String sTimeWithNoMs = Long.toString(lHacked);

		// Make into a single string and encrypt
		String sResponse;

		String sNetId = sai.getNetId();

		int iChallengeId = sai.getChallengeId();
		String sChallengeId = Integer.toString(iChallengeId);

		String sChosenAnswer = sai.getChosenAnswer();

		// Example: netid "ab12", challenge 4, time 1700000000000 and answer "red" give
		// "ab12:4:1700000000000:red". The answer comes last, so a colon inside it does not shift
		// the fields before it.
		sResponse = sNetId
				+ ":" +
				sChallengeId
				+ ":" +
				sTimeWithNoMs
				+ ":" +
				sChosenAnswer;

		String sResponseEncrypted = enc.encrypt(sResponse);

		String sSql = "insert into netid_response(netid, challenge_id, response, date_entered) "
				+
				"values(?, ?, ?, to_date('"
				+
				sDateTime + "','MON dd YYYY hh24:mi:ss'))";

		PreparedStatement ps = null;

		try {
			this.connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);
			ps.setInt(2, iChallengeId);
			ps.setString(3, sResponseEncrypted);
			ps.executeUpdate();
		} finally {
			this.closeAllForWrite(ps);
		}

	}

	public String decryptResponse(String sResponse) throws Exception {

		String sDecrypted = enc.decrypt(sResponse);

		return sDecrypted;
	}

	public ArrayList<SecurityAnswerInfo> lookupAnswers(String sNetId) throws Exception {

		ArrayList<SecurityAnswerInfo> alSai = new ArrayList<SecurityAnswerInfo>();

		boolean bFound = false;

		// Only answers whose challenge_id matches a netid_challenge row are returned. The to_char
		// pattern, with its comma, must match the sdf pattern below.
		String sSql = "select netid_response.netid, netid_response.challenge_id, "
				+
				"netid_challenge.description, netid_response.response, "
				+
				"to_char(netid_response.date_entered,'MON dd YYYY, hh24:mi:ss') "
				+
				"from netid_challenge inner join netid_response on netid_challenge.id = netid_response.challenge_id "
				+
				" where netid_response.netid=?";

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, HH:mm:ss");

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			this.connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);
			rs = ps.executeQuery();

			while(rs.next()){
				bFound = true;

				SecurityAnswerInfo sai = new SecurityAnswerInfo();
				sai.setNetId(rs.getString(1));
				sai.setChallengeId(rs.getInt(2));
				sai.setChallengeDescription(rs.getString(3));
				sai.setResponse(rs.getString(4));
	    		String sDateTime = rs.getString(5);

	    		Date dt = sdf.parse(sDateTime);
	    		sai.setTimeInMs(dt.getTime());

	    		alSai.add(sai);
			}

			// With no rows this throws NotFoundException instead of returning an empty list.
			if (!bFound) {
				throw new NotFoundException("No security answers for " + sNetId);
			}
		} finally {
			this.closeAllForQuery(ps, rs);
		}

		return alSai;
	}

	public boolean hasSecurityQuestions(String sNetId) throws Exception {

		int iNumQuestions = 0;
		boolean bReturn = false;

		String sSql;

		sSql = "SELECT netid, challenge_id from netid_response WHERE netid=?";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			this.connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);
			rs = ps.executeQuery();

			while(rs.next()){
				iNumQuestions++;
			}

			// This is true only when there are exactly three rows. Two rows, or four, give false.
			if (iNumQuestions == 3) {
				bReturn = true;
			}

			return bReturn;

		} finally {
			this.closeAllForQuery(ps, rs);
		}

	}

	public void deleteSecurityQuestions(String sNetId) throws Exception {

		String sSql = "DELETE from netid_response WHERE netid=?";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			this.connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);

			ps.executeUpdate();

		} finally {
			this.closeAllForQuery(ps, rs);
		}

	}

	public ArrayList<SecurityQuestionInfo> lookupActiveQuestions() throws Exception {

		ArrayList<SecurityQuestionInfo> alSqi = new ArrayList<SecurityQuestionInfo>();

		// This lists every active challenge, in whatever order the database returns them.
		String sSql = "SELECT id, description from netid_challenge WHERE " + "active='Y'";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			this.connect();
			ps = connection.prepareStatement(sSql);
			rs = ps.executeQuery();

			while(rs.next()){

				SecurityQuestionInfo sqi = new SecurityQuestionInfo();
				sqi.setId(rs.getInt(1));
				sqi.setDescription(rs.getString(2));

				alSqi.add(sqi);
			}

		} finally {
			this.closeAllForQuery(ps, rs);
		}

		return alSqi;
	}

	// Compares two answers after removing extra spaces, ignoring case and accents.
	public boolean areAnswersEquivalent(String sAnswer1, String sAnswer2) throws Exception {

		boolean bReturn = false;

		Collator usCollator = null;
		int iCompare = -1;

		// Example: "  Blue   Sky " and "blue sky" become "Blue Sky" and "blue sky". At primary
		// strength they compare as 0, so the method returns true.
		String sAnswer1Removed = removeAllExtraSpaces(sAnswer1);
		String sAnswer2Removed = removeAllExtraSpaces(sAnswer2);

		// The collator comes from the default locale, so what counts as equal can depend on where
		// the code runs.
		usCollator = Collator.getInstance();
		// Primary strength: only base letter differences count
		usCollator.setStrength(Collator.PRIMARY);

		// Accent and case differences are OK
		iCompare = usCollator.compare(sAnswer1Removed, sAnswer2Removed);

		if (iCompare == 0) {
			bReturn = true;
		}

		return bReturn;
	}

	// Remove leading blanks, trailing blanks and replace multiple embedded blanks with a single blank
	private String removeAllExtraSpaces(String sChosenAnswer) throws Exception {

		String sChosenAnswerRemoved;

		// Replace leading and trailing blanks
		sChosenAnswerRemoved = sChosenAnswer.trim();

		// Replace multiple spaces with single space
		for (;sChosenAnswerRemoved.contains(TWO_SPACES);) {
			sChosenAnswerRemoved = sChosenAnswerRemoved.replace(TWO_SPACES, SINGLE_SPACE);
		}

		return sChosenAnswerRemoved;
	}

	public String getEncryptionPwd() {
		return encryptionPwd;
	}

	/**
	 * The value is stored here and also passed to the Encryption instance, so calls made
	 * afterwards use it.
	 */
	public void setEncryptionPwd(String encryptionPwd) {
		this.encryptionPwd = encryptionPwd;
		this.enc.setEncryptionPwd(encryptionPwd);
	}

}
