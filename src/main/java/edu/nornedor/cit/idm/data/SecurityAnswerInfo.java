/*
 * Carries one security-question record for a netId: the challenge id and description, the
 * response, the chosen answer and a time in milliseconds. String setters route values through
 * noNullAndTrim from Info, while the id and time are stored as given and default to zero. dump
 * logs the record through Info's logger l.
 */
package edu.nornedor.cit.idm.data;

public class SecurityAnswerInfo extends Info {
	
	private String netId = "";
	private int challengeId;
	private String challengeDescription = "";
	private String response = "";
	private String chosenAnswer = "";
	private long timeInMs;

	
	public String getNetId() {
		return netId;
	}

	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}

	public int getChallengeId() {
		return challengeId;
	}

	public void setChallengeId(int challengeId) {
		this.challengeId = challengeId;
	}

	public String getChallengeDescription() {
		return challengeDescription;
	}

	public void setChallengeDescription(String challengeDescription) {
		this.challengeDescription = noNullAndTrim(challengeDescription);
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = noNullAndTrim(response);
	}

	public String getChosenAnswer() {
		return chosenAnswer;
	}

	public void setChosenAnswer(String chosenAnswer) {
		this.chosenAnswer = noNullAndTrim(chosenAnswer);
	}

	public long getTimeInMs() {
		return timeInMs;
	}

	public void setTimeInMs(long timeInMs) {
		this.timeInMs = timeInMs;
	}

	/**
	 * Both answer fields log as four asterisks when non-empty and as nothing when empty, so the
	 * log reveals only whether an answer was present, never its length.
	 */
	public void dump() {
		l.info("netId: " + netId);
		l.info("challengeId: " + challengeId);
		l.info("challengeDescription: " + challengeDescription);
		// answers are masked so they never end up in the log
		l.info("response: " + (response != null && response.length() > 0 ? "****" : ""));
		l.info("timeInMs: " + timeInMs);
		l.info("chosenAnswer: " + (chosenAnswer != null && chosenAnswer.length() > 0 ? "****" : ""));
	}
}
