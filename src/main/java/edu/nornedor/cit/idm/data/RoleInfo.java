package edu.nornedor.cit.idm.data;

/*
  This simple class is designed to hold the different parts of a role
  It is not intended to be externally available
 */
class RoleInfo {
    public String affiliation = "";
    public String ou = "";
    public String position = "";
    public String orgRefid = "";
    
    /**
     * Arguments are stored as given, so a null argument replaces the empty-string default. All
     * fields are public and can change after construction.
     */
    public RoleInfo(String affiliation, String ou, String position, String orgRefid) {
        this.affiliation = affiliation;
        this.ou = ou;
        this.position = position;
        this.orgRefid = orgRefid;
    }


}
