/*
 * Holds a zip code with its state code, state full name and city; zipcode and city go through the
 * inherited noNullAndTrim, while the state fields are stored as given.
 */
package edu.nornedor.cit.idm.data;

public class ZipCodeInfo extends Info {
	private String zipcode = "";
	private String stateCode = "";
	private String stateFullName = "";
	private String city = "";
	
	public String getZipcode() {
		return zipcode;
	}
	public void setZipcode(String zipcode) {
		this.zipcode = noNullAndTrim(zipcode);
	}
	public String getStateCode() {
		return stateCode;
	}
	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}
	public String getStateFullName() {
		return stateFullName;
	}
	public void setStateFullName(String stateFullName) {
		this.stateFullName = stateFullName;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = noNullAndTrim(city);
	}
	
	/**
	 * Passes one labelled line per field to l.info, in field order.
	 */
	public void dump(){
		l.info("zipcode: "+ zipcode);
		l.info("stateCode: "+ stateCode);
		l.info("stateFullName: "+ stateFullName);
		l.info("city: "+ city);
	}
}
