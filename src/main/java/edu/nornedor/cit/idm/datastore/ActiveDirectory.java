/*
 * Manages users, groups and permits in an Active Directory over LDAP, on top of the connection,
 * search and update helpers inherited from LdapDB. Entries are found either by userPrincipalName
 * (netid plus the configured UPN suffix) or by cn. Many public methods are thin wrappers that turn
 * a permit or reference-group cn into a DN and then call one group-membership method. Password
 * changes and account activation both write userAccountControl and unicodePwd and map known LDAP
 * error messages to specific exceptions. The addRole, backOutAddRole and password methods
 * implement the Provisionable and PasswordSyncable contracts. A lazily built map from affiliate
 * permits to affiliations is cached on the instance.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.adws.ADWS;
import edu.nornedor.cit.idm.adws.ADWSSoap;
import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.PasswordSyncable;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.ActiveDirectoryPasswordRejectedException;
import edu.nornedor.cit.idm.servers.CurrentPasswordException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.PasswordRejectedException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Escaper;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.AuthenticationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveDirectory extends LdapDB implements Provisionable, PasswordSyncable {

	/**
	 * Logger named after the runtime class, so subclasses log under their own names.
	 */
	protected final Log l = LogFactory.getLog(getClass()); 

	/**
	 * Base setup shared by every constructor: modifications are not logged and LDAP referrals are
	 * not followed, so searches stay on the configured server.
	 */
	public ActiveDirectory() {
		super();
		setLoggingModifications(false);
		this.setFollowLdapReferrals(false);
	}
	
	/**
	 * Calls this() first so the logging and referral settings are in place before the connection
	 * values are copied from the config. Any failure while starting the affiliation factory is
	 * rethrown as BadConfigException, so a half-configured instance is never returned.
	 */
	public ActiveDirectory(Config config) throws BadConfigException {
		this();
		setUrl(config.getAdUrl());
		setBindId(config.getAdBindId());
		setBindPwd(config.getAdPwd());
		setBase(config.getAdBase());
		setUpnSuffix(config.getAdUpnSuffix());
		
        try {
            Affiliation.lazyInitAffiliationFactoryFromProperties(config.getProperties());
        } catch (Exception e) {
            throw new BadConfigException("failed to initialize affiliation factory: "+e);
        }
		
	}
	
    public ActiveDirectory(Properties props) throws BadConfigException {
        this(new Config(props));
    }

    /**
     * Copies the sorted TreeSet from lookupMembersOfPermitByCn, so the list comes back in
     * ascending lower-case order.
     */
    public ArrayList<String> lookupNetIdsByPermit(String sPermitCn) throws NotFoundException, Exception {
        Set<String> intermediate = lookupMembersOfPermitByCn(sPermitCn);
        return new ArrayList<String>(intermediate);
    }
    
    /**
     * Builds the permit DN directly from its cn under the legacy permits OU instead of searching
     * for it, then lists the direct members.
     */
    public Set<String> lookupMembersOfPermitByCn(String permitCn) throws NotFoundException, Exception {
           String groupDn = permitCnToDn(permitCn);
           return this.lookupMembersOfGroupByFullDn(groupDn);
    }

    public Set<String> lookupMembersOfRefGroupByCn(String refGroupCn) throws NotFoundException, Exception {
        String refGroupDn = refGroupCnToDn(refGroupCn);
        return this.lookupMembersOfGroupByFullDn(refGroupDn);
    }

    /**
     * For a cn that needs no escaping, "p1" with base "DC=x,DC=y" gives
     * "CN=p1,OU=permits,OU=legacy,DC=x,DC=y". The cn is passed through escapeForDn so commas or
     * other DN-special characters cannot split the name.
     */
    final public String permitCnToDn(String permitCn) {
        return "CN=" + escapeForDn(permitCn) + ",OU=permits,OU=legacy,"+getBase();
     }
    
    /**
     * Same construction as permitCnToDn, but the OU path comes from RefGroupUtils.refGroupBase.
     */
    final public String refGroupCnToDn(String refGroupCn) {
        return "CN=" + escapeForDn(refGroupCn) + "," + RefGroupUtils.refGroupBase + "," + getBase();
    }

    /**
     * Case-insensitive regex that keeps everything between the leading "cn=" and the first comma,
     * so "CN=ab12,OU=x,DC=y" gives "ab12". A string with no comma after the cn does not match, and
     * replaceFirst then returns it unchanged.
     */
    final public String netidDnToCn(String netidDn) {
        String netid = netidDn.replaceFirst("(?i)^cn=([^,]+),.*$", "$1");
        return netid;
    }

    /**
     * Resolves the cn anywhere under the base through the overridden lookupDnByCn, so a missing cn
     * surfaces as ActiveDirectoryAccountNotFoundException before any member search runs.
     */
    public Set<String> lookupMembersOfGroupByCn(String cn) throws NotFoundException, Exception {
        String dn = this.lookupDnByCn(cn);
        return lookupMembersOfGroupByFullDn(dn);
    }

    /** Returns the lower-cased cns of all entries that are direct members of the given group. */
    public Set<String> lookupMembersOfGroupByFullDn(String groupDn) throws NotFoundException, Exception {
        // TreeSet keeps the result sorted and removes duplicates after lower-casing.
        Set<String> netids = new TreeSet<String>();
        // Checking that the DN exists first makes a missing group throw NotFoundException; without
        // this check a missing group and an empty group would both return an empty set.
        boolean bExists = distinguishedNameExists(groupDn);
        if (!bExists) {
            throw new NotFoundException("group not found: "+groupDn);
        }
        // The filter does not restrict objectClass, so nested groups that are direct members are
        // returned along with users.
        String sFilter = "memberOf="+Escaper.escapeForFilter(groupDn);
        String[] attrIDs = {"cn"};
        SearchControls sc = new SearchControls();
        sc.setReturningAttributes(attrIDs);
        sc.setReturningObjFlag(true);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Paged search, so groups larger than one server page are still fully listed.
        List<SearchResult> results = pagedSearch(sFilter, sc);
        for (SearchResult sr : results) {
            Attribute cnAttr = sr.getAttributes().get("cn");                
            if (cnAttr != null) {
                netids.add(((String)cnAttr.get()).toLowerCase());
            } 
        }
        return netids;
    }

    /**
     * Sets the password before enabling, so the account is never active with its old password.
     * Only values other than "512" are rewritten, then info is set to "0".
     */
    public void setPwdAndCheckActivationForDocAccount(String sDn, String sUac, String sPwd) throws Exception {
        setPwd(sPwd, sDn);
        if (!sUac.equalsIgnoreCase("512")) {
            setUserAccountControl("512", sDn);
        }
        setInfo("0", sDn);
    }

    /**
     * REPLACE_ATTRIBUTE overwrites every existing info value with the single given string.
     */
    public void setInfo(String sInfo, String sDn) throws Exception {
        Attribute attrUac = new BasicAttribute("info", sInfo);
        ModificationItem miUac = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrUac);
        ModificationItem[] miArray = {miUac};
        update(sDn, miArray); 
    }

    public ArrayList<ActiveDirectoryInfo> lookupDocAccountsAllByNetId(String sNetId) throws Exception {
        // Wildcards on both sides of "<netid>-doc", so for netid "ab1" both "ab1-doc" and
        // "xab1-doc2" match.
        String sFilter = "sAMAccountName=*"+Escaper.escapeForFilter(sNetId)+"-doc*";
        ArrayList<ActiveDirectoryInfo> alAdi = new ArrayList<ActiveDirectoryInfo>();
        
        // Both OUs are searched and their results are added to the same list, so one netid can
        // yield several accounts.
        String sFullBase = "ou=DOC," + getBase();
        NamingEnumeration<SearchResult> neAttrs01 = search(sFullBase, sFilter);
        onDocSearchResults(neAttrs01, alAdi);

        sFullBase = "ou=DelegatedObjects," + getBase();
        NamingEnumeration<SearchResult> neAttrs02 = search(sFullBase, sFilter);
        onDocSearchResults(neAttrs02, alAdi);

        // An empty combined result is reported as ActiveDirectoryAccountNotFoundException, never
        // as an empty list.
        if (alAdi.size()<1) {
            String sAccountNotFound = "No DoC account found in Active Directory for " + sNetId;
            throw new ActiveDirectoryAccountNotFoundException(sAccountNotFound);
        }
        return alAdi;
    }

    /**
     * Appends one ActiveDirectoryInfo per search result to alAdi in place and returns that same
     * list.
     */
    private ArrayList<ActiveDirectoryInfo> onDocSearchResults(NamingEnumeration<SearchResult> neAttrs, ArrayList<ActiveDirectoryInfo> alAdi) throws Exception {
        ActiveDirectoryInfo adi = null;
        while (neAttrs.hasMoreElements()) {
            adi = new ActiveDirectoryInfo();
            SearchResult sr = neAttrs.next();           
            mapResults(sr, adi);
            alAdi.add(adi);
        }
        return alAdi;
    }

    /**
     * Verifies the current password by binding as the app id's UPN on a separate, short-lived
     * LdapDB. The new password is then written through this instance's own binding.
     */
    public void changePasswordForAppId(String sAppId, String sPwdCurrent, String sPwdNew) throws Exception {
           LdapDB dsAdAsUpn = new LdapDB();
           dsAdAsUpn.setUrls(this.getUrl());

           dsAdAsUpn.setBindPwd(sPwdCurrent);
           dsAdAsUpn.setSearchBase(getBase());
           String sUpn = sAppId + "@" + getUpnSuffix();
           dsAdAsUpn.setBindId(sUpn);
           
           try {
               // A failed bind means the current password is wrong and becomes
               // CurrentPasswordException; the temporary connection is closed in every case.
               dsAdAsUpn.ping();
               l.info("Connected as " + sAppId);
           } 
           catch (AuthenticationException ae) {
               l.error(ae);
               throw new CurrentPasswordException();
           }
           finally {
               dsAdAsUpn.close();
           }
           // Runs only after a successful bind; setPassword still refuses the change if the
           // account is disabled.
           this.setPassword(sAppId, sPwdNew);         
           
    }

    /**
     * Searches the main OU first and then the legacy service ids OU. In each, only the first
     * result is mapped, and any further matches are ignored.
     */
    public ActiveDirectoryInfo getAdInfo(String sNetId) throws Exception {
        NamingEnumeration<SearchResult> neAttrs1 = null;
        NamingEnumeration<SearchResult> neAttrs2 = null;
        NamingEnumeration<SearchResult> neAttrs3 = null;
        
        String sFilter = "cn=" + Escaper.escapeForFilter(sNetId);
        ActiveDirectoryInfo adi = new ActiveDirectoryInfo();
        String sFullBase = "ou=cuniv,"+getBase();
        neAttrs1 = search(sFullBase, sFilter);

        if (neAttrs1.hasMoreElements()) {
            SearchResult sr = (SearchResult) neAttrs1.next();
            mapResults(sr, adi);
            return adi;
        }
        // fall back to the legacy service ids
        sFullBase = "ou=serviceids,ou=legacy,"+getBase();
        neAttrs3 = search(sFullBase, sFilter);
        if (neAttrs3.hasMoreElements()) {
            SearchResult sr = (SearchResult) neAttrs3.next();
            mapResults(sr, adi);
            return adi;
        }
        // Reached only when neither OU returned a result.
        String sAccountNotFound = "No account found in Active Directory for NetID: " + sNetId;
        ActiveDirectoryAccountNotFoundException adanfe = new ActiveDirectoryAccountNotFoundException(sAccountNotFound);
        throw adanfe;
    }
    
    /**
     * Lookup the group membership and return the set of user cns (possibly of all groups
     * if group nesting is used).
     */
    public Set<String> lookupGroupMembershipIncludingNestedGroups(String outerGroupName) throws NotFoundException, Exception {
        // Result set of user cns, lower-cased by lookupMembersOfGroupByFullDn.
        Set<String> memberCns = new TreeSet<String>();
        
        
        /* Lookup all the users that are (1) directly members of the group, or (2) are members due to group nesting
         * For example, if  we looked up group "g1" 
         *   someone in  g1 
         *   someone in g2,
         *   where g2 itself is a member of g1
         * this method would look-up and return both of the above users.
         */
        
        /* the groups we have already looked up. */
        Set<String> groupCnsAlreadyLookedUp = new TreeSet<String>();
        
        
        /* we newly learn of the groups we need to look up (by checking the nested groups) in each iteration. Anything in this 
         * list needs to be made part of the list before the next iteration above
         */
        Set<String> needToAddTheseGroupsToTheToLookupList = new TreeSet<String>();

        /* anything added to this list will be looked up in the next iteration */
        Set<String> groupCnsNeedToLookUp = new TreeSet<String>();
        
        /* add the outermost group name to the "to be looked-up" set */
        groupCnsNeedToLookUp.add(outerGroupName);
              
        /* while we have more groups to look up than we've found... */
        while (groupCnsNeedToLookUp.size() > groupCnsAlreadyLookedUp.size()) {
            
            // Collects newly discovered groups apart from groupCnsNeedToLookUp, so that set is not
            // modified while the for loop is iterating it.
            needToAddTheseGroupsToTheToLookupList.clear();
            
            /* for each group we need to look-up (in this iteration) */
            for (String lookupThisGroupCn : groupCnsNeedToLookUp) {
                /* if we haven't looked this group up yet */
                if (!groupCnsAlreadyLookedUp.contains(lookupThisGroupCn)) {
                    /* we should look this group up */
                    String lookupThisGroupDn = lookupDnByCn(lookupThisGroupCn);
                    // Nested group cns come back lower-cased, so the TreeSets collapse duplicates
                    // and a group cycle (g1 in g2, g2 in g1) is looked up only once, which lets
                    // the while loop end.
                    needToAddTheseGroupsToTheToLookupList.addAll(lookupGroupCnsThatAreImmediateMembersOfThisGroupDn(lookupThisGroupDn));
                    // Direct members include member groups as well as users, so group cns also
                    // land in memberCns.
                    memberCns.addAll(lookupMembersOfGroupByFullDn(lookupThisGroupDn));
                    // Marking the group as done is what eventually makes the two set sizes equal
                    // and stops the loop.
                    groupCnsAlreadyLookedUp.add(lookupThisGroupCn);
                }
            }
            // New groups are merged only after the pass, so they are handled in the next iteration
            // of the while loop.
            groupCnsNeedToLookUp.addAll(needToAddTheseGroupsToTheToLookupList);
        }
        
        l.debug("nested group lookup of "+outerGroupName+" found "+memberCns.size()+" users in "+groupCnsAlreadyLookedUp.size()+" groups.");
        return memberCns;
    }

    /**
     * Reads the user's direct memberOf DNs, then keeps only those matching the employee
     * reference-group pattern.
     */
    public Set<String> lookupEmployeeRefGroupDnsByNetid(String netid) throws NotFoundException, Exception {
        return filterGroupDnsIntoEmployeeRefGroupDnsOnly(lookupGroupDnsByNetid(netid));
    }    
    
    /**
     * Examine a list of group DNs, and return just the set of groups that match the
     * employee reference group pattern.
     */
    public static Set<String> filterGroupDnsIntoEmployeeRefGroupDnsOnly(Iterable<String> manyGroupDns) {
      // String.matches must cover the whole DN, case-insensitively. For example
      // "cn=rg.x.staff,ou=g" and "cn=rg.x.employee.a,ou=g" match, while "cn=rg.x.student,ou=g"
      // does not. The greedy ".*" means the last dot-separated segment before a comma decides.
      String emplRefGroupRegex = "(?i)cn=rg\\..*\\.(employee\\..*|employee|staff|academic|faculty|retiree|emeritus|outbound|pre-arrival),.*";

      Set<String> employeeRefGroupDns = new TreeSet<String>();
      for (String groupDn : manyGroupDns) {
          if (groupDn.matches(emplRefGroupRegex)) {
              employeeRefGroupDns.add(groupDn);
          }
      }
      return employeeRefGroupDns;

    }
    
    /**
     * Resolves the user DN once, then removes it from each matching employee reference group. A
     * removal of a membership the user no longer has is only logged as a warning by
     * removeNetidDnFromGroupDn.
     */
    public void removeAllEmployeeRefGroupsByNetid(String netid) throws ActiveDirectoryAccountNotFoundException, Exception {
        String netidDn = this.lookupDnByNetid(netid);
        Set<String> emplRefGroupDns = this.lookupEmployeeRefGroupDnsByNetid(netid);
        for (String groupDn : emplRefGroupDns) {
            l.info("removing netid "+netid+" from employee reference group: "+groupDn);
            this.removeNetidDnFromGroupDn(netidDn, groupDn);
        }
    }

    
    /**
     * Return the DNs of the groups the user is directly a member of.
     * @return empty set if user was a member of no groups, otherwise, the values will be lower-cased group dns.
     */
    public Set<String> lookupGroupDnsByNetid(String netid) throws NotFoundException, Exception {
        // The returned DNs are lower-cased, which is the form
        // filterGroupDnsIntoEmployeeRefGroupDnsOnly and removeNetidDnFromGroupDn receive from this
        // path.
        Set<String> groupDns = new TreeSet<String>();
        String filter = "userPrincipalName" + "="+Escaper.escapeForFilter(netid+"@" + upnSuffix);
        String[] attrsToReturn = {"memberOf"}; 
        SearchResult sr = searchReturnSingleResult(filter, attrsToReturn);

        // A user in no groups has no memberOf attribute at all, which is why null leads to an
        // empty set rather than an error.
        Attribute memberOfAttr = sr.getAttributes().get("memberOf");
        if (memberOfAttr != null) {
            NamingEnumeration memberOfValues = memberOfAttr.getAll();
            while (memberOfValues.hasMore()) {
                String groupDn = (String) memberOfValues.next();
                if (groupDn != null) {
                    groupDns.add(groupDn.toLowerCase());
                }
            }
            return groupDns;
        } else {
            // the netid is not a member of any groups
            return groupDns;
        }
    }
    
    /**
     * Like the method name, this method only returns the cns of groups that are IMMEDIATE members of the
     * specified group.
     */
    public Set<String> lookupGroupCnsThatAreImmediateMembersOfThisGroupDn(String groupDn) throws Exception {
        Set<String> immediateMemberCns = new TreeSet<String>();
        // Unlike lookupMembersOfGroupByFullDn, this restricts results to objectClass=group, so
        // only nested groups are returned, with their cns lower-cased.
        String sFilter = "(& (memberOf="+Escaper.escapeForFilter(groupDn)+") (objectClass=group) )";
        String[] attrIDs = { "cn" };
        // Uses the non-paged search, so results are limited to what one search response returns.
        NamingEnumeration<SearchResult> results = search(sFilter, attrIDs);
        
        while (results.hasMoreElements()) {
            SearchResult sr = results.next();
            Attribute cnAttr = sr.getAttributes().get("cn");                
            if (cnAttr != null) {
                immediateMemberCns.add(((String)cnAttr.get()).toLowerCase());
            }           
        }
        return immediateMemberCns;
    }
    
    /**
     * REPLACE writes the whole userAccountControl value, so any other flag bits are replaced by
     * "512", which changePwdAndCheckActivation treats as the normal value.
     */
    public void enableEntry(String sNetId) throws Exception {
        String sDn = lookupDnByNetid(sNetId);
        setUserAccountControl("512", sDn);
    }
    
    public void disableEntryDoc(String sDn) throws Exception
    {
        // Writes "2", which is only the UF_ACCOUNTDISABLE bit; like the other writes, it replaces
        // all other flags.
        setUserAccountControl("2", sDn);        
    }

    public void resetEntryDoc(String sDn) throws Exception
    {
        setUserAccountControl("1", sDn);
    }
    
    /**
     * Same write as disableEntryDoc, but the DN is first resolved from the netid by UPN.
     */
    public void disableEntry(String sNetId) throws Exception {
        String sDn = lookupDnByNetid(sNetId);
        setUserAccountControl("2", sDn);        
    }

    public void createEntryAppId(String sAppId, String sFirstName, String sLastName) throws Exception {
        // App ids are always created under the applicantids OU. The case-insensitive
        // BasicAttributes lets later puts of the same name in another case replace the value.
        String sDn = "cn=" + escapeForDn(sAppId) +",ou=applicantids,ou=cuniv," +getBase();
        Attributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "user");
        attrs.put("cn", sAppId);
        attrs.put("sAMAccountName", sAppId);
        attrs.put("givenName", sFirstName);
        attrs.put("sn", sLastName);
        attrs.put("displayName", sFirstName + " " + sLastName);
        attrs.put("userPrincipalName", sAppId + "@" + upnSuffix);
        // New accounts are created with userAccountControl "2" (UF_ACCOUNTDISABLE), so they stay
        // disabled until a password flow enables them.
        String sUac = Integer.toString(this.UF_ACCOUNTDISABLE);
        attrs.put("userAccountControl", sUac);
        
        // An existing entry with this DN is treated as success, so repeated calls are harmless;
        // attributes of the existing entry are not updated.
        try {
            create(sDn, attrs);
        }
        catch (NameAlreadyBoundException nabe) {
            // already created
        }
    }
    
    public void createEntryNetId(String sNetId, String sFirstName, String sLastName) throws Exception {
        // Netid accounts start in the staging OU; a later lookup by UPN searches the whole base,
        // so it still finds them there.
        String sDn = "cn=" + escapeForDn(sNetId) +",ou=staging,ou=netids,ou=cuniv," +getBase();
        Attributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "user");
        attrs.put("cn", sNetId);
        attrs.put("sAMAccountName", sNetId);
        attrs.put("givenName", sFirstName);
        attrs.put("sn", sLastName);
        attrs.put("displayName", sFirstName + " " + sLastName);
        attrs.put("userPrincipalName", sNetId + "@" + upnSuffix);
        String sUac = Integer.toString(this.UF_ACCOUNTDISABLE);
        attrs.put("userAccountControl", sUac);
        
        try {
            create(sDn, attrs);
        }
        catch (NameAlreadyBoundException nabe) {
            // already created
        }
    }

    public void createEntryGroup(String sGroup, String sDesc, String sDisplayName, String sBase) throws Exception {
        // sBase is an OU path relative to the configured base, so the DN becomes
        // "cn=<group>,<sBase>,<base>".
        String sDn = "cn=" + escapeForDn(sGroup) +"," +sBase+ "," +getBase();
        Attributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "Group");
        attrs.put("sAMAccountName", sGroup);
        attrs.put("description", sDesc);
        attrs.put("displayName", sDisplayName);
        attrs.put("name", sGroup);
        
        try {
            create(sDn, attrs);
        }
        catch (NameAlreadyBoundException nabe) {
            // already created
        }
    }

    /**
     * Deletes whatever entry has this cn anywhere under the base, not only netid accounts.
     */
    public void deleteEntry(String sNetId) throws Exception {
        deleteEntryAnyBase(sNetId);
    }

    public void deleteRefGroupByCn(String refGroupCn) throws Exception {
        String sDn = refGroupCnToDn(refGroupCn);                 
        delete(sDn);
    }
    

    public void deleteLegacyPermitByCn(String legacyPermitCn) throws Exception {
           String sDn = permitCnToDn(legacyPermitCn);
           delete(sDn);
    }

    /**
     * lookupDnByCn throws before delete if the cn is missing, and MultipleRecordsException if it
     * is ambiguous, so nothing is deleted in either case.
     */
    public void deleteEntryAnyBase(String cn) throws Exception {
        String sDn = lookupDnByCn(cn);
        delete(sDn);
    }
    
    /**
     * Only the not-found exception is turned into false; other lookup failures, such as
     * MultipleRecordsException, propagate.
     */
    public boolean accountExist(String sNetId) throws Exception {
        boolean bReturn = false;
        
        try {
            @SuppressWarnings("unused")
            String sDn = lookupDnByNetid(sNetId);
            bReturn = true;
        } catch (ActiveDirectoryAccountNotFoundException adanfe) {
            bReturn = false;
        }
        return bReturn;
    }
    
    /**
     * Checks only the fixed legacy permit DN; a group with the same cn elsewhere does not count.
     */
    public boolean permitExist(String sPermit) throws Exception {
           String dn = permitCnToDn(sPermit);
           boolean bExists = distinguishedNameExists(dn);          
           return bExists;
    }

    public boolean refGroupExists(String refGroupCn) throws Exception {
        String dn = this.refGroupCnToDn(refGroupCn);
        return this.distinguishedNameExists(dn);
    }
    
    /**
     * Searches by cn and objectClass=group across the base; only NotFoundException becomes false.
     */
    public boolean groupExist(String sGroup) throws Exception {
        String filter = "(& (cn="+Escaper.escapeForFilter(sGroup)+") (objectClass=group) )";
        String[] attrsToReturn = {"cn"};        
        try {
            @SuppressWarnings("unused")
            SearchResult sr = searchReturnSingleResult(filter, attrsToReturn);          
            return true;
        } catch (NotFoundException nfe) {
            return false;
        }           
    }
    
    /** Like addNetidToPermitByCn, but only logs a warning when something is not found. */
    public void addNetIdToPermit(String sNetId, String sPermit) throws Exception {
        try {
            addNetidToPermitByCn(sNetId, sPermit);
        }
        catch (NotFoundException nfe) {
            l.warn("while attempting to add netid ["+sNetId+"] to permit ["+sPermit+"]: "+nfe);
        }
    }

    /**
     * The permit DN is built, not searched, so a missing permit only shows up when the update
     * fails, as NotFoundException.
     */
    public void addNetidToPermitByCn(String netid, String permitCn) throws NotFoundException, Exception {
        addNetidToGroupByGroupDn(netid, permitCnToDn(permitCn));            
    }

    // modelled on the above, this adds the given netid to the reference group with the given cn.
    public void addNetidToRefGroup(String netid, String refGroupCn) throws NotFoundException, Exception {
        addNetidToGroupByGroupDn(netid, refGroupCnToDn(refGroupCn));
    }

    /**
     * One LdapContext serves both lookups and the update, and is closed in finally even if a
     * lookup throws.
     */
    public void addGroupToGroup(String toBeMember, String ofThis) throws ActiveDirectoryAccountNotFoundException, Exception {
        LdapContext context = null;
        try {
            context = getLdapContext();
            
            String  toBeMemberDn = lookupDnByCn(toBeMember, context);
            String  ofThisDn = lookupDnByCn(ofThis, context);
            
            addNetidDnToGroupDn(toBeMemberDn, ofThisDn, context);
            
        } finally {
            this.close(context);
        }  
    }

    /**
     * Returns the dn for the given cn.
     */
    @Override
    public String lookupDnByCn(String cn) throws ActiveDirectoryAccountNotFoundException, Exception {
        // Narrows the parent's NotFoundException to the AD-specific subclass that accountExist and
        // addRole catch.
        try {
            return super.lookupDnByCn(cn);
        } catch (NotFoundException nfe) {
            throw new ActiveDirectoryAccountNotFoundException("CN not found in AD: "+cn);
        }
    }
    
    /**
     * Public wrapper that opens its own context, delegates to the private overload and always
     * closes the context.
     */
    public String lookupDnByNetid(String netid) throws ActiveDirectoryAccountNotFoundException, Exception {
        LdapContext context = null;
        try {
            context = this.getLdapContext();  
            return lookupDnByNetid(netid, context);
        } finally {
            this.close(context);
        }           
    }

    private String lookupDnByNetid(String netid, LdapContext context) throws ActiveDirectoryAccountNotFoundException, Exception {
        // The netid is joined to the UPN suffix before escaping, so for netid "ab1" the filter is
        // userPrincipalName=ab1@<suffix>.
        String filter = "userPrincipalName" + "="+Escaper.escapeForFilter(netid+"@" + upnSuffix);             
        String[] attrsToReturn = {"dn"};
        SearchControls sc = new SearchControls();
        sc.setReturningAttributes(attrsToReturn);
        sc.setReturningObjFlag(true);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {  
            NamingEnumeration<SearchResult> results = context.search(getBase(), filter, sc);
            if (results.hasMoreElements()) {
                SearchResult sr = results.next();
                // safety check:
                if (results.hasMoreElements()) {
                    // A UPN that matches more than one entry is an error rather than silently
                    // taking the first match.
                    throw new MultipleRecordsException("More than the expected one search result found for: "+filter);
                }
                return sr.getNameInNamespace();  
            }
        } catch (NameNotFoundException nnfe) {
            // treated as not found below
        }
        throw new ActiveDirectoryAccountNotFoundException("Account not found in AD for NetID: " + netid);
    }

    /**
     * Same as the netid overload but matches on cn, using the caller's context so several lookups
     * can share one connection.
     */
    private String lookupDnByCn(String cn, LdapContext context) throws ActiveDirectoryAccountNotFoundException, Exception {
        String filter = "cn" + "="+Escaper.escapeForFilter(cn);
        String[] attrsToReturn = {"dn"};
        SearchControls sc = new SearchControls();
        sc.setReturningAttributes(attrsToReturn);
        sc.setReturningObjFlag(true);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {  
            NamingEnumeration<SearchResult> results = context.search(getBase(), filter, sc);
            if (results.hasMoreElements()) {
                SearchResult sr = results.next();
                // safety check:
                if (results.hasMoreElements()) {
                    throw new MultipleRecordsException("More than the expected one search result found for: "+filter);
                }
                return sr.getNameInNamespace();  
            }
        } catch (NameNotFoundException nnfe) {
            // treated as not found below
        }
        throw new ActiveDirectoryAccountNotFoundException("Account not found in AD: " + cn);
    }
    
    public String getDnForCn(String cn) throws ActiveDirectoryAccountNotFoundException, Exception {
        return lookupDnByCn(cn);
    }

    /**
     * Resolves the user by UPN and updates the group on the same context; the group DN is used as
     * given and not checked beforehand.
     */
    public void addNetidToGroupByGroupDn(String netid, String fullGroupDn) throws NotFoundException, Exception {
        LdapContext context = null;
        try {
            context = getLdapContext();
            
            String netidDn = lookupDnByNetid(netid, context);
            
            addNetidDnToGroupDn(netidDn, fullGroupDn, context);
            
        } finally {
            this.close(context);
        }    
    }
    
    /**
     * Adds one member value. NameAlreadyBoundException means the DN is already present and is
     * logged, not thrown; NameNotFoundException is rethrown as NotFoundException. This public form
     * uses update without a context.
     */
    public void addNetidDnToGroupDn(String toBeAddedDn, String toThisGroupDn) throws NotFoundException, Exception {
        Attribute attrMember = new BasicAttribute("member", toBeAddedDn);
        ModificationItem miUac = new ModificationItem(DirContext.ADD_ATTRIBUTE, attrMember);
        ModificationItem[] miArray = {miUac};
        try {
         update(toThisGroupDn, miArray); 
        } catch (NameAlreadyBoundException nabe) {
            l.info("Already a member of group, not adding... ("+toBeAddedDn+","+toThisGroupDn+")");
        } catch (NameNotFoundException nnfe) {
            throw new NotFoundException("AD account not found while adding to group ("+toBeAddedDn+","+toThisGroupDn+").");
        }
    }
    
    /**
     * Context-sharing twin of the public method, with the same outcomes.
     */
    private void addNetidDnToGroupDn(String toBeAddedDn, String toThisGroupDn, LdapContext context) throws NotFoundException, Exception {
        Attribute attrMember = new BasicAttribute("member", toBeAddedDn);
        ModificationItem miUac = new ModificationItem(DirContext.ADD_ATTRIBUTE, attrMember);
        ModificationItem[] miArray = {miUac};
        try {
         update(toThisGroupDn, miArray, context); 
        } catch (NameAlreadyBoundException nabe) {
            l.info("Already a member of group, not adding... ("+toBeAddedDn+","+toThisGroupDn+")");
        } catch (NameNotFoundException nnfe) {
            throw new NotFoundException("AD account not found while adding to group ("+toBeAddedDn+","+toThisGroupDn+").");
        }
    }

    /**
     * REMOVE_ATTRIBUTE with one value deletes just that member. OperationNotSupportedException is
     * logged as a warning, so removing a non-member does not fail.
     */
    public void removeNetidDnFromGroupDn(String toBeRemovedDn, String fromThisGroupDn) throws NotFoundException, Exception {
        Attribute attrMember = new BasicAttribute("member", toBeRemovedDn);
        ModificationItem miUac = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrMember);
        ModificationItem[] miArray = {miUac};
        try {
            update(fromThisGroupDn, miArray);
        } catch (OperationNotSupportedException onse) {
            l.warn("while removing user from group ("+toBeRemovedDn+","+fromThisGroupDn+"); it likely means that the user was already not in the group: "+onse);
        } catch (NameNotFoundException nnfe) {
            throw new NotFoundException("AD group not found while adding to group ("+toBeRemovedDn+","+fromThisGroupDn+").");
        }
    }

    /**
     * Context-sharing twin of the public remove, with the same exception handling.
     */
    private void removeNetidDnFromGroupDn(String toBeRemovedDn, String fromThisGroupDn, LdapContext context) throws NotFoundException, Exception {        
        Attribute attrMember = new BasicAttribute("member", toBeRemovedDn);
        ModificationItem miUac = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrMember);
        ModificationItem[] miArray = {miUac};
        try {
            update(fromThisGroupDn, miArray, context);
        } catch (OperationNotSupportedException onse) {
            l.warn("while removing user from group ("+toBeRemovedDn+","+fromThisGroupDn+"); it likely means that the user was already not in the group: "+onse);
        } catch (NameNotFoundException nnfe) {
            throw new NotFoundException("AD group not found while adding to group ("+toBeRemovedDn+","+fromThisGroupDn+").");
        }
    }

    /**
     * Both the user (by UPN) and the group (by cn) are resolved on one context before the add.
     */
    public void addNetIdToGroup(String sNetId, String sGroup) throws Exception {
        LdapContext context = null;
        try {
            context = getLdapContext();

            String netidDn = lookupDnByNetid(sNetId, context);

            String fullGroupDn = lookupDnByCn(sGroup, context);

            addNetidDnToGroupDn(netidDn, fullGroupDn, context);

        } finally {
            this.close(context);
        }
    }
    
    /**
     * Like addNetIdToPermit, a NotFoundException is logged and swallowed.
     */
    public void removeNetIdFromPermit(String sNetId, String sPermit) throws Exception {
        try {
            removeNetidFromPermitByCn(sNetId, sPermit);
        }
        catch (NotFoundException nfe) {
            l.warn("while attempting to remove ["+sNetId+"] from permit ["+sPermit+"]: "+nfe);
        }
    }
    
    public void removeNetidFromPermitByCn(String netid, String permitCn) throws Exception {
        String sDnPermit = permitCnToDn(permitCn);
        removeNetidFromGroupByGroupDn(netid, sDnPermit);
    }
    
    /** Removes the specified netid from the reference group specified by its CN */
    public void removeNetidFromRefGroup(String netid, String refGroupCn) throws Exception {
        String groupDn = this.refGroupCnToDn(refGroupCn);
        this.removeNetidFromGroupByGroupDn(netid, groupDn);
    }

    /**
     * Resolves the group by cn with the public lookupDnByCn, which opens its own connection, then
     * removes on a second context.
     */
    public void removeNetIdFromGroup(String sNetid, String g) throws Exception {
        String sGroupDn = this.lookupDnByCn(g);
        this.removeNetidFromGroupByGroupDn(sNetid, sGroupDn);
    }
    
    /**
     * Resolves the user on the same context that performs the removal; the context is closed in
     * finally.
     */
    public void removeNetidFromGroupByGroupDn(String netid, String fullGroupDn) throws ActiveDirectoryAccountNotFoundException, NotFoundException, Exception {
        LdapContext context = null;
        try {
            context = this.getLdapContext();
            
            String sDnNetId = lookupDnByNetid(netid, context);

            removeNetidDnFromGroupDn(sDnNetId, fullGroupDn, context);
            
        }
        finally {
         this.close(context);  
        }
    }
    
    /**
     * Takes the first entry matching the UPN and returns the cn part of each memberOf DN, in the
     * order the directory returned them and without changing case.
     */
    public ArrayList<String> listGroupsByNetId(String sNetId) throws Exception {

        ArrayList<String> alGroups = new ArrayList<String>();

        String[] attrIDs = {"memberOf"};
        String filter = "userPrincipalName"+"="+Escaper.escapeForFilter(sNetId+"@"+upnSuffix );
        NamingEnumeration<SearchResult> result = this.search(filter, attrIDs );
        if (result.hasMoreElements()) {
            SearchResult sr = result.next();
            mapGroups(sr, alGroups);
            return alGroups;
        }
        else {
                String sAccountNotFound = "No account found in Active Directory for NetID: " + sNetId;
                ActiveDirectoryAccountNotFoundException adanfe = new ActiveDirectoryAccountNotFoundException(sAccountNotFound);
                throw adanfe;                
        }        
    }
    
    /** Adds the cn part of each memberOf dn to alGroups. */
    private void mapGroups(SearchResult sr, ArrayList<String> alGroups) throws Exception {
        // When the memberOf attribute is absent, alGroups is left unchanged, so a user in no
        // groups gives an empty list.
        Attributes attrs = null;
        Attribute attr = null;
        if (sr != null) {
            attrs = sr.getAttributes();
            
            attr = attrs.get("memberOf");           
            if (attr != null) {
                String sUgh = null;
                String sParsed = null;
                int iComma = -1;
                NamingEnumeration memberOfValues = attr.getAll();
                while (memberOfValues.hasMore()) {
                    sUgh = (String)memberOfValues.next();
                    if (sUgh != null) {
                        iComma = sUgh.indexOf(','); 
                        // Skips the first three characters and cuts at the first comma, so
                        // "CN=grp1,OU=x" gives "grp1". A value with no comma makes indexOf return
                        // -1, and substring then throws StringIndexOutOfBoundsException.
                        sParsed = sUgh.substring(3, iComma);
                        alGroups.add(sParsed);
                    }
                }
            }
        }
    }
    
    /**
     * Resolves the permit by cn anywhere under the base, not through the fixed legacy permit DN.
     */
    public boolean isPermitAssigned(String sNetId, String sPermit) throws Exception {
           return this.isGroupMemberByCN(sNetId, sPermit);
    }

    /**
     * Members are lower-cased, so netID must be passed in lower case for contains to match.
     */
    public boolean isGroupMemberByCN(String netID, String groupCN) throws Exception {
        Set<String> members = this.lookupMembersOfGroupByCn(groupCN);
        return members.contains(netID);
    }
    
    /**
     * Copies each attribute that is present into adi. The DN is set only when userAccountControl
     * is present, so an entry without it leaves getDn unset.
     */
    private void mapResults(SearchResult sr, ActiveDirectoryInfo adi) throws Exception {
        Attributes attrs = sr.getAttributes();
        Attribute attr = attrs.get("userAccountControl");        
        if (attr != null) {
            adi.setDn(sr.getNameInNamespace());
            adi.setUac((String) attr.get());     
        }
        attr = attrs.get("givenName");
        if (attr != null) {
            adi.setFirstName((String) attr.get());
        }
        attr = attrs.get("sn");
        if (attr != null) {
            adi.setLastName((String) attr.get());
        }
        attr = attrs.get("cn");
        if (attr != null) {
            adi.setCn((String) attr.get());
        }
        attr = attrs.get("sAMAccountName");
        if (attr != null) {
            adi.setsAMAccountName((String) attr.get());
        }
        attr = attrs.get("displayName");        
        if (attr != null) {
            adi.setDisplayName((String) attr.get());
        }
        attr = attrs.get("userPrincipalName");        
        if (attr != null) {
            adi.setUpn((String) attr.get());
        }
        attr = attrs.get("info");        
        if (attr != null) {
            adi.setInfo((String) attr.get());
        }
        attr = attrs.get("submissionContLength");        
        if (attr != null) {
            adi.setSubmissionContLength((String) attr.get());
        }
        attr = attrs.get("pwdLastSet");        
        if (attr != null) {
            // pwdLastSet and accountExpires arrive as decimal strings of AD intervals; a
            // non-numeric value makes Long.parseLong throw NumberFormatException.
            String sPwdLastChange = (String) attr.get();
            Date dt = convertAdTimeStampToJavaDate(sPwdLastChange);
            adi.setPwdLastChange(dt);
        }
        attr = attrs.get("accountExpires");
        if (attr != null) {
            String sAccountExpires = (String) attr.get();
            Date dt = convertAdTimeStampToJavaDate(sAccountExpires);
            adi.setAccountExpires(dt);
        }
    }

    
    public final String attrUserAccountControl = "userAccountControl";
    
    public final String attrSamAccountName = "sAMAccountName";
    public final String attrPwdLastSet = "pwdLastSet";
    public final String attrUnicodePwd = "unicodePwd";
    public final String attrUserPrincipalName = "userPrincipalName";
    public final String attrSubmissionContLength = "submissionContLength";
    public final String attrInfo = "info";
    public final String attrName = "name";
    public final String attrAccountExpires = "accountExpires";
    public final String attrDistinguishedName = "distinguishedName";
    
    /**
     * Replaces the whole userAccountControl value with sNewValue as a string.
     */
    private void setUserAccountControl(String sNewValue, String sDn) throws Exception {
        Attribute attrUac = new BasicAttribute(this.attrUserAccountControl, sNewValue);
        ModificationItem miUac = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrUac);
        ModificationItem[] miArray = {miUac};
        update(sDn, miArray);        
    }
    
    /**
     * Bit mask tested in uacToEnabled and written as "2" when new accounts are created.
     */
    private int UF_ACCOUNTDISABLE  =  0x0002;

    
    /** AD expects the new password in double quotes, encoded as UTF-16LE. */
    private byte[] stringToQuotedUnicodeEncodedPassword(String sPwd) throws UnsupportedEncodingException {
        // For "ab", this encodes the 4 characters "\"ab\"" as UTF-16LE, giving 8 bytes.
        String newQuotedPassword = "\"" + sPwd + "\"";
        byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
        return newUnicodePassword;         
    }
    
    
    /**
     * Maps an AuthenticationException or two known LDAP message fragments to specific exceptions.
     * If nothing matches, it returns normally and the caller rethrows the original exception.
     */
    private void throwSpecificExceptionIfYouKnowWhatItMeans(Exception ex) throws Exception {
        if (ex instanceof AuthenticationException) {
            throw new CurrentPasswordException();                          
        }
        String sMsg = ex.getMessage();
        
        // Matched by substring against the server's message text, so any change in that text makes
        // this fall through to the generic rethrow.
        if (sMsg.contains("LDAP: error code 53 - 0000052D:")) {
            l.debug(sMsg);
            throw new ActiveDirectoryPasswordRejectedException();
        }
        else if (sMsg.contains("LDAP: error code 19 - 00000056:")) {
            l.debug(sMsg);
            throw new CurrentPasswordException();
        }        
    }
    
    /**
     * REPLACE on unicodePwd sets the password without the old one, using the service account's
     * rights.
     */
    private void setPwd(String sPwd, String sDn) throws Exception {

        byte[] newUnicodePassword = stringToQuotedUnicodeEncodedPassword(sPwd);

        try {
            Attribute attrPwd = new BasicAttribute("unicodePwd", newUnicodePassword);
            ModificationItem miPwd = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrPwd);
            ModificationItem[] miArray = {miPwd};
            update(sDn, miArray);        

        }
        catch (Exception ex) {            
            throwSpecificExceptionIfYouKnowWhatItMeans(ex);
            throw ex;
        }
    }


    /**
     * A REMOVE of the old value followed by an ADD of the new one in a single modify request makes
     * the directory check the old password. A wrong old password is then mapped to
     * CurrentPasswordException by throwSpecificExceptionIfYouKnowWhatItMeans.
     */
    private void changePwd(String sDn, String oldPwd, String newPwd) throws CurrentPasswordException, ActiveDirectoryPasswordRejectedException, Exception {
              
        byte[] oldUnicodePwd = stringToQuotedUnicodeEncodedPassword(oldPwd);
        byte[] newUnicodePwd = stringToQuotedUnicodeEncodedPassword(newPwd);
        
        try {
            Attribute attrPwdOld = new BasicAttribute("unicodePwd", oldUnicodePwd);
            ModificationItem miPwdOld = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrPwdOld);
            
            Attribute attrPwdNew = new BasicAttribute("unicodePwd", newUnicodePwd);
            ModificationItem miPwdNew = new ModificationItem(DirContext.ADD_ATTRIBUTE,attrPwdNew); 
            
            ModificationItem[] miArray = {miPwdOld, miPwdNew};
            update(sDn, miArray);
        }
        
        catch (Exception ex) {           
            throwSpecificExceptionIfYouKnowWhatItMeans(ex);
            throw ex;
        }
    }
    
    /**
     * Looks up the DN and current userAccountControl first, changes the password, and only then
     * rewrites the account control to "512". A rejected change therefore leaves a disabled account
     * disabled.
     */
    public void changePwdAndCheckActivation(String sNetId, String oldPwd, String newPwd) throws CurrentPasswordException, ActiveDirectoryPasswordRejectedException, Exception {                 
        ActiveDirectoryInfo adi = this.getAdInfo(sNetId);  
        String sUac = adi.getUac();
        String sDn = adi.getDn();
        
        this.changePwd(sDn, oldPwd, newPwd);
        
        boolean wasUacNormal = (sUac.equalsIgnoreCase("512"));
        if (!wasUacNormal) {
            this.setUserAccountControl("512", sDn);
        }    
    }

    /**
     * Same as changePwdAndCheckActivation but resets without the old password. This is the path
     * that can enable a disabled account, which setPassword refuses.
     */
    public void setPwdAndCheckActivation(String sNetId, String sPwd) throws Exception
    {
               
        ActiveDirectoryInfo adi = this.getAdInfo(sNetId);  
        String sUac = adi.getUac();
        String sDn = adi.getDn();

        setPwd(sPwd, sDn);

        if (!sUac.equalsIgnoreCase("512")) {
            setUserAccountControl("512", sDn);
        }                
    }
    
    
    
    /**
     * Runs the ranged query from the configured base.
     */
    public Set<String> rangedAttributesOfOneRecordQuery(String filterWhichShouldReturnOneRecord, String attributeName) throws Exception {
        return rangedAttributesOfOneRecordQuery(this.getBase(), filterWhichShouldReturnOneRecord, attributeName);
    }
    
    /**
     * Reads a multi-valued attribute too large for one response by asking for consecutive ranges.
     * With a pageSize of 1000, the requests are "member;range=0-999", then
     * "member;range=1000-1999", and so on, until the server returns an attribute id ending in "*"
     * such as "member;range=2000-*". Values are collected into a HashSet, so duplicates collapse.
     */
    public Set<String> rangedAttributesOfOneRecordQuery(String useThisBase, String filterWhichShouldReturnOneRecord, String attributeName) throws NotFoundException, Exception {
        Set<String> allResults = new HashSet<String>();
        int pageNum = 0;
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningObjFlag(true);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // A one-element array reused on each pass; only its element is replaced with the current
        // range name.
        String[] searchAttrNames = { "placeholder" };
        int startAt = 0;
        String lastAttrId = "";
        // AD marks the last page of a ranged attribute with a "*" as the range end
        do {
            pageNum++;
            String rangedAttrName = attributeName + ";range=" + startAt + "-" + (startAt + pageSize - 1);
            searchAttrNames[0] = rangedAttrName;

            NamingEnumeration<SearchResult> results = search(useThisBase,
                    filterWhichShouldReturnOneRecord, searchAttrNames);
            // The filter must match exactly one entry on every page: none throws NotFoundException
            // and more than one throws IllegalStateException.
            if (!results.hasMore()) {
                throw new NotFoundException("No matching records found.");
            }
            SearchResult sr = results.next();
            if (results.hasMoreElements()) {
                throw new IllegalStateException(this.getClass() + " - expected one ldap searchresult, but received more than one; panicking!");
            }

            Attributes attrs = sr.getAttributes();
            // An entry with no values comes back with no attributes; the set collected so far is
            // returned, which is empty on the first page.
            if (attrs.size() == 0) {
                // there are no members of this group. The ldap returned us a single search result
                // that returned no values.
                return allResults;
            }
            if (attrs.size() > 1) {
                throw new IllegalStateException(this.getClass() + " - expected one ldap attribute, but received more than one; panicking!");
            }
            Attribute attr = (Attribute) attrs.getAll().next();
            // The returned id carries the range the server actually sent, and its ending is the
            // loop's stop test.
            lastAttrId = attr.getID();

            NamingEnumeration<?> valuesInThisAttribute = attr.getAll();
            while (valuesInThisAttribute.hasMore()) {
                allResults.add((String) valuesInThisAttribute.next());
            }

            if (pageNum > 10) {
                l.debug("pageNum:" + pageNum + " allResults.size():" + allResults.size());
            }

            // Advances by pageSize whatever the server returned.
            startAt = startAt + pageSize;
        } while (!lastAttrId.endsWith("*"));
        return allResults;     
    }
    
    /** Converts an AD timestamp (100ns intervals since 1601-01-01) to a java Date. */
    public Date convertAdTimeStampToJavaDate(String sAdTs){
        // Milliseconds between the AD epoch and the Java epoch, subtracted after the intervals are
        // scaled down. For example, 116444736000000000 intervals / 10000 = 11644473600000 ms, and
        // adding -11644473600000 gives 0, the Java epoch.
        long lAdJavaDifferenceMs = -11644473600000L;
        int iIntervalsPerMillisecond = 10000;
        // Integer division drops sub-millisecond precision, and a non-numeric string throws
        // NumberFormatException.
        long lAdTs = Long.parseLong(sAdTs);
        long lAdMs = lAdTs / iIntervalsPerMillisecond;
        long lJavaMs = lAdMs + lAdJavaDifferenceMs;
        Date dt = new Date(lJavaMs);
        return dt;
    }
    
    /**
     * Asks the ADWS SOAP service for the last logon time instead of LDAP. A null or empty reply
     * gives a null Timestamp, and a SOAP fault becomes NotFoundException.
     */
    public Timestamp lookupLastLoginTimeStamp(String sNetId) throws Exception {
        
        Timestamp tsLastLogin = null;
        
        ADWS j2WsProxy = new ADWS(); 
        ADWSSoap adWss = j2WsProxy.getADWSSoap();
        try 
        {            
            String sLastLogon = adWss.getCADLastLogon(sNetId);
            if (sLastLogon != null) {
                if (sLastLogon.length() > 0) 
                {
                    //  "01/22/2008 11:53:11"
                    String sDateFormat = "MM/dd/yyyy HH:mm:ss";
                    // SimpleDateFormat uses the JVM's default time zone, so the reply is read as
                    // local time.
                    SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat);
                    Date d = sdf.parse(sLastLogon);
                    tsLastLogin = new Timestamp(d.getTime());                
                }
                else {
                    sLastLogon = null;
                }
            }
        } 
        catch(SOAPFaultException sfe) 
        {
            throw new NotFoundException(sfe.getMessage());
        }
        return tsLastLogin;
    }

    
    public void writeAccountExpiresNever(String sDn) throws Exception {
        // Long.MAX_VALUE as a string is the value hasExpirationDate treats as "never expires".
        Attribute attrAe = new BasicAttribute(attrAccountExpires, "9223372036854775807");
        ModificationItem miAe = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrAe);
        ModificationItem[] miArray = {miAe};
        update(sDn, miArray);        
        
    }
    
    /**
     * Converts the same Long.MAX_VALUE through convertAdTimeStampToJavaDate and returns true when
     * dt is earlier than it. A date read from an account set to "never" is equal, so it gives
     * false.
     */
    public boolean hasExpirationDate(Date dt) throws Exception {
        boolean bHasExpirationDate = false;
        String sMagic = "9223372036854775807";
        Date dtExpiresNever = convertAdTimeStampToJavaDate(sMagic);
        bHasExpirationDate = dt.before(dtExpiresNever); 
        return bHasExpirationDate;
    }

    /**
     * Set from config; used to build every UPN filter and userPrincipalName value, so lookups by
     * netid depend on it being set.
     */
    private String upnSuffix;
    public String getUpnSuffix() {
        return upnSuffix;
    }
    
    public void setUpnSuffix(String upnSuffix) {
        this.upnSuffix = upnSuffix;
    }

    /**
     * Builds a PersonInfo for the netid holding each affiliation whose mapped permit the user is
     * already a member of, plus a flag when the user is in the deny group.
     */
    public PersonInfo lookupAffiliationsByNetid(String netid) throws NotFoundException, Exception {
        PersonInfo info = new PersonInfo();
        info.put("Netid", netid);
        
        // The permit-to-affiliation map is built only on the first call and kept in the field, so
        // later changes to the affiliation factory are not seen by this instance.
        if (permitGivesWhichAffiliation == null) {
            List<Affiliation> allAffiliations = Affiliation.getAffiliationFactory().listAllTypes();
            permitGivesWhichAffiliation = new HashMap<String, Affiliation>();
            
            for (Affiliation thisAffiliation : allAffiliations) {
                // Only affiliations whose primary affiliation equals "affiliate" (ignoring case)
                // are mapped, and an affiliation with no permits is skipped.
                if (thisAffiliation.getCornellEduPrimaryAffiliation().equalsIgnoreCase("affiliate")) {
                    List<String> thisAffiliationsPermits = thisAffiliation.getPermits();
                    if (thisAffiliationsPermits == null) {
                        continue;
                    }
                    
                    // for each permit used by this affiliate
                    for (String thisPermit : thisAffiliationsPermits) {
                        // Lower-casing the key lets it match the lower-cased group cns from
                        // listGroupsByNetId.
                        thisPermit = thisPermit.toLowerCase();
                        
                        // only permits with the cu.affiliate. prefix are mapped
                        if (thisPermit.startsWith("cu.affiliate.")) {
                            // this permit maps to this Affiliation
                            if (permitGivesWhichAffiliation.containsKey(thisPermit)) {
                                
                                // there's already an affiliate in our map...
                                // let's prioritize the non-retired affiliate stuff
                                if (permitGivesWhichAffiliation.get(thisPermit).getType().contains("retire")) {
                                    // the existing thing in the map was retired, so this one will take priority 
                                    permitGivesWhichAffiliation.put(thisPermit, thisAffiliation);                                    
                                } else {
                                    // the existing thing in the map wasn't retired, which means that this new thing
                                    // should NOT replace whatever is in the map.
                                    if (!thisAffiliation.getType().contains("retire")) {
                                       // hmmm... a conflict between two non-retired things!
                                       l.warn("conflict between two non-retired affiliations with the same permit ["+thisPermit+"]...which to choose? ignored new ["+thisAffiliation+"] in favor of keeping existing ["+permitGivesWhichAffiliation.get(thisPermit)+"]");
                                    }                                   
                                }
                            } else {
                                // no conflicts, just add it
                                permitGivesWhichAffiliation.put(thisPermit, thisAffiliation);
                            }
                        }
                    }
                }                
            }
        }
        
        
        // Group cns from memberOf are lower-cased into a set so the lookup below is
        // case-insensitive.
        List<String> alreadyInPermitsList = this.listGroupsByNetId(netid);
        Set<String> alreadyInPermits = new HashSet<String>();
        for (String alreadyInThisPermit : alreadyInPermitsList) {
            alreadyInPermits.add(alreadyInThisPermit.toLowerCase());
        }

        // An affiliation mapped from several permits the user holds is passed to addAffiliation
        // once per such permit.
        for (Map.Entry<String, Affiliation> thisPair : permitGivesWhichAffiliation.entrySet()) {
            if (alreadyInPermits.contains(thisPair.getKey())) {
                info.addAffiliation(thisPair.getValue());
            }
        }
                
        /* check to see if the user is in the ADFS deny group */
        if (alreadyInPermitsList.contains("CIT-IDM-DeprovisionStaging")) {
            l.info(info+" (is in deny adfs group)");
            info.putBoolean("In ADFS-deny group", true);
        }
        return info;
    }

    /**
     * Lazily filled cache of lower-cased affiliate permit to Affiliation, shared by all calls on
     * this instance.
     */
    private Map<String, Affiliation> permitGivesWhichAffiliation = null;

    // remove all permits that are related to this affiliation,
    // except those that correspond to the user's other affiliations.
    public void removePermitsForRoleUnlessExistingRolesNeedThem(PersonInfo pi, Affiliation roleToRemove, String netidMakingThisRequest) throws Exception {
        String netid = pi.getNetid();
        // Returns quietly for a netid with no AD account, so role removal can run for users never
        // provisioned here.
        if (!this.accountExist(netid)) {
            l.warn(this.getClass()+".removePermitsForRoleUnlessOtherRolesNeedThem(): was called for nonexisting account: ["+pi+"]; skipping...");   
            return;
        }
        List<String> alreadyInPermitsList = this.listGroupsByNetId(netid);
        Set<String> alreadyInPermits = new HashSet<String>();
        for (String alreadyInThisPermit : alreadyInPermitsList) {
            alreadyInPermits.add(alreadyInThisPermit.toLowerCase());
        }
        
        // Permits still required by the affiliations in pi; any permit in this set is kept even if
        // the role being removed also grants it.
        Set<String> centrallyManagedPermitsHeNeeds = pi.getCentrallyManagedPermitsShouldBeInBasedOnAffiliations();
        
        // Used only in the log message explaining why a permit was kept.
        String hisOtherRoles = "";
        for (Affiliation thisAffil : pi.getAffiliations()) {
            hisOtherRoles+=thisAffil.getType()+"; ";
        }
        
        // for each permit that would be de-provisioned by this role
        for (String mightRemoveThisPermit : roleToRemove.getPermits()) {
            
            // normalize the case for comparison with what's already returned by LDAP.
            mightRemoveThisPermit = mightRemoveThisPermit.toLowerCase();

            // Permits the user is not in are skipped with a log line, so no remove request is sent
            // for them.
            if (alreadyInPermits.contains(mightRemoveThisPermit)) {
                // this is a permit the user is already in.
                
                // need to check if another role needs this permit. if so, don't remove it!
                if (centrallyManagedPermitsHeNeeds.contains(mightRemoveThisPermit)) {
                    l.info(pi+"not removing from permit ["+mightRemoveThisPermit+"] because one of user's other roles needs it (other roles: "+hisOtherRoles+")");
                } else {
                    // A missing netid or permit during the removal is only logged by
                    // removeNetIdFromPermit.
                    this.removeNetIdFromPermit(netid, mightRemoveThisPermit);
                    l.info(pi+"remove from permit: "+mightRemoveThisPermit);
                }
                
            } else {
                l.info(pi+"already not in permit ["+mightRemoveThisPermit+"], so not removing from it");
            }
        }
    }
    
    // adds any centrally-managed permits the user's affiliations call for but that are missing.
    public void checkAndMaybeAddCentrallyManagedPermits(PersonInfo pi, Set<String> alreadyInPermitsLowerCase) throws Exception {
        
        String netid = pi.getNetid();
        
        // Every permit the user's affiliations need is compared, lower-cased, against
        // alreadyInPermitsLowerCase, and any missing one is added; the set passed in should
        // therefore hold lower-cased cns.
        Set<String> permitsForDataOfRecordRoles = pi.getCentrallyManagedPermitsShouldBeInBasedOnAffiliations();
        
        // verify that the user has all the appropriate permits/groups for all his roles
        for (String thisOtherAffiliationPermit : permitsForDataOfRecordRoles) {
            if (!alreadyInPermitsLowerCase.contains(thisOtherAffiliationPermit.toLowerCase())) {
                // the user is missing one of his permits
                l.warn(pi+"detected that user is missing one of the centrally-managed permits for one of " +
                        " his other data-of-record affiliations: "+ thisOtherAffiliationPermit +
                        " ; adding it");
                addNetIdToPermit(netid, thisOtherAffiliationPermit);
            }
        }    
    }
    
    /**
     * Convenience form that first reads the user's current groups from AD and lower-cases them.
     */
    public void checkAndMaybeAddCentrallyManagedPermits(PersonInfo pi) throws Exception {
        
        String netid = pi.getNetid();
        
        List<String> alreadyInPermitsList = this.listGroupsByNetId(netid);
        Set<String> alreadyInPermits = new HashSet<String>();
        for (String alreadyInThisPermit : alreadyInPermitsList) {
            alreadyInPermits.add(alreadyInThisPermit.toLowerCase());
        }
        checkAndMaybeAddCentrallyManagedPermits(pi, alreadyInPermits);
    }

    
    /**
     * Checks membership by cn first, so a user not in the deny group causes no update; a
     * NotFoundException on either step is only logged.
     */
    public void removeFromAdfsDeny(String netid) throws Exception {
        try {
            if (isGroupMemberByCN(netid, "CIT-IDM-DeprovisionStaging")) {
                removeNetIdFromGroup(netid, "CIT-IDM-DeprovisionStaging");                                
            }            
        } catch (NotFoundException nfe) {
            this.l.debug("While removing "+netid+" from ADFS deny group. I think it just means he wasn't in the group, and we can ignore it: "+nfe);
        }
    }
    
    @Override
    public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException, NotProvisionableException, Exception {

        String netid = pi.getNetid();
        boolean existsInAd = false;
        boolean accountIsActive = false;

        // if does not exist, create entry in active directory              
        try {
            ActiveDirectoryInfo adi = getAdInfo(netid);
            existsInAd = true;
            // uacToEnabled parses the value with new Integer, so a missing or non-numeric
            // userAccountControl throws here.
            accountIsActive = this.uacToEnabled(adi.getUac());
        }
        catch (ActiveDirectoryAccountNotFoundException adanfe) {
        }

        if (!existsInAd) {

            // The first and last names come from the preferred-name map; the new entry is disabled
            // because createEntryNetId writes UF_ACCOUNTDISABLE.
            this.createEntryNetId(netid, pi.getPreferredName().get("First"), pi.getPreferredName().get("Last"));
            l.info(pi + "AD created");
        } else if (accountIsActive) {
            l.info(pi + "AD already exists and is active");
        } else {
            l.warn(pi + "AD exists but is disabled. Will be enabled when the user sets/changes password.");
        }
        // A freshly created account has no memberOf, so this list is empty in that case.
        List<String> alreadyInPermitsList = this.listGroupsByNetId(netid);
        Set<String> alreadyInPermits = new HashSet<String>();
        for (String alreadyInThisPermit : alreadyInPermitsList) {
            alreadyInPermits.add(alreadyInThisPermit.toLowerCase());
        }

        // make sure they've got all the permits of the new role
        List<String> permitsForNewRole = roleToAdd.getPermits();
        // A role with a null or empty permit list adds nothing here, but the centrally managed
        // check below still runs.
        if (permitsForNewRole != null && permitsForNewRole.size() > 0) {
            for (String thisPermit : permitsForNewRole) {
                if (alreadyInPermits.contains(thisPermit.toLowerCase())) {
                    l.info(pi + "already in AD legacy permit: " + thisPermit);
                } else {
                    this.addNetIdToPermit(netid, thisPermit);
                    l.info(pi + "added to AD legacy permit: " + thisPermit);
                    // Records the permit so the centrally managed check below does not try to add
                    // it again.
                    alreadyInPermits.add(thisPermit);
                }
            }
        }
        
        checkAndMaybeAddCentrallyManagedPermits(pi, alreadyInPermits);

        // if the account did not exist in ad before, then it exists in AD now.
        return !existsInAd;
    }

    @Override
    public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded, String netidMakingThisRequest) throws Exception {
        
        // deletes the AD entry
        this.deleteEntry(pi.getNetid());
        l.info(pi+"AD deleted");
        
    }
    
    @Override
    public boolean passwordCandidateMeetsRequirements(String passwordCandidateToCheck) {
        // AD's own password complexity requirements are not checked here
        return true;
    }

    @Override
    public void changePassword(String username, String currentPassword, String newPassword) throws CurrentPasswordException, PasswordRejectedException, Exception {
        // Delegates to setPassword, which resets the password through the service binding and
        // refuses disabled accounts.
        this.setPassword(username, newPassword);
    }

    /** Sets the password of an enabled account; a disabled one is refused (setPwdAndCheckActivation enables). */
    @Override
    public void setPassword(String netid, String newPassword) throws PasswordRejectedException, Exception {
        // getAdInfo throws ActiveDirectoryAccountNotFoundException when neither searched OU holds
        // the netid.
        ActiveDirectoryInfo adi = this.getAdInfo(netid);
        if (!this.uacToEnabled(adi.getUac())) {
            throw new Exception("Active Directory account not active: " + netid);
        }
        // Uses the same reset path as setPwdAndCheckActivation but does not change
        // userAccountControl.
        setPwd(newPassword, adi.getDn());
    }
    
    /**
     * Tests only the disable bit. For example "512" gives 512 & 2 = 0, so enabled, while "514"
     * gives 514 & 2 = 2, so disabled. A null or non-numeric string throws NumberFormatException.
     */
    public boolean uacToEnabled(String uacString) {
        int uac = new Integer(uacString);
        if (((uac) & UF_ACCOUNTDISABLE) == 0) return true; // everything ok
        else return false;
    }

}
