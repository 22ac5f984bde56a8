package edu.nornedor.cit.idm.data;

/**
 * An organizational unit (a department of an IT service group): its code and name.
 */
public class OrganizationalUnit {

	private String code = "";
	private String name = "";

	public void setCode(String code) {
		this.code = code;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return code + " (" + name + ")";
	}
}
