package edu.nornedor.cit.idm.data;

/**
 * One challenge (security question) that users may pick. The description passes through
 * noNullAndTrim from Info.
 */
public class SecurityQuestionInfo extends Info {

	private int id;
	private String description = "";

	public void setId(int id) {
		this.id = id;
	}
	public void setDescription(String description) {
		this.description = noNullAndTrim(description);
	}

	public void dump() {
		l.info("id: " + id);
		l.info("description: " + description);
	}
}
