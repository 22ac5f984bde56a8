/*
 * Carries a person's employee ID, preferred full name, a four-line postal address and a new netID
 * as delivered by the data mart. It relies on Info for the logger l and for the noNullAndTrim
 * helper, which every setter except setNewNetid applies before storing. isValidPostalAddress
 * decides from the stored strings whether the address is usable, and dump writes each field to the
 * info log.
 */
package edu.nornedor.cit.idm.data;

/**
 * Information provided by the data mart service
 */
public class CrDataMartInfo extends Info {

    private String empId = "";
    private String prefFullName = "";
    private String addr1 = "";
    private String addr2 = "";
    private String addr3 = "";
    private String addr4 = "";
    private String city = "";
    private String state = "";
    private String postal = "";
    private String country = "";
    private String newNetid = "";
    
    public CrDataMartInfo() {
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String s) {
        empId = noNullAndTrim(s);
    }

    public String getPrefFullName() {
        return prefFullName;
    }

    public void setPrefFullName(String s) {
        prefFullName = noNullAndTrim(s);
    }

    public String getAddr1() {
        return addr1;
    }

    public void setAddr1(String s) {
        addr1 = noNullAndTrim(s);
    }

    public String getAddr2() {
        return addr2;
    }

    public void setAddr2(String s) {
        addr2 = noNullAndTrim(s);
    }

    public String getAddr3() {
        return addr3;
    }

    public void setAddr3(String s) {
        addr3 = noNullAndTrim(s);
    }

    public String getAddr4() {
        return addr4;
    }

    public void setAddr4(String s) {
        addr4 = noNullAndTrim(s);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String s) {
        city = noNullAndTrim(s);
    }

    public String getState() {
        return state;
    }

    public void setState(String s) {
        state = noNullAndTrim(s);
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String s) {
        postal = noNullAndTrim(s);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String s) {
        country = noNullAndTrim(s);
    }

    /**
     * @return true if a sufficiently complete address is available
     */
    public boolean isValidPostalAddress() {
        // Requires at least one non-empty address line, a non-empty city, and a non-empty state or
        // country; the postal code and the name play no part. For example, addr3 "x", city "y" and
        // country "z" with no state gives true, while the same values with an empty city give
        // false.
        boolean bReturn = false;
        // At least one address line, a city, and a state or country
        if( (addr1.length() > 0 ||addr2.length() > 0 ||addr3.length() > 0 ||addr4.length() > 0)
                && city.length()>0 && (state.length()>0 || country.length()>0)) {
            bReturn = true;
        }
        
        return bReturn;
    }

    public String getNewNetid() {
        return newNetid;
    }

    /**
     * Stores the argument as given, without the noNullAndTrim step the other setters use.
     */
    public void setNewNetid(String newNetid) {
        this.newNetid = newNetid;
    }

    /**
     * Logs one line per field at info level, newNetid included.
     */
    public void dump() {
        l.info("EmpId: "+empId );
        l.info("Preferred full name: "+prefFullName );
        l.info("Addr1: "+addr1 );
        l.info("Addr2: "+addr2 );
        l.info("Addr3: "+addr3 );
        l.info("Addr4: "+addr4 );
        l.info("City: "+city );
        l.info("State: "+state );
        l.info("Potal: "+postal );
        l.info("Country: "+country );
        l.info("new netid: "+newNetid );
    }
}
