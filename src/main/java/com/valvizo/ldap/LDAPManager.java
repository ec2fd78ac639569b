package com.valvizo.ldap;

import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.LDAPDataBean;
import com.valvizo.exception.AppException;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.AccountSearchRequest;
import com.valvizo.util.LDAPUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ValviZoUser;
import com.valvizo.value.LDAP;
import com.valvizo.value.QRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one configured directory: loadLdapSettings must run before any other call, since every
 * search goes through the connector it creates. Instances hold that connector and are not meant to
 * be shared across threads.
 */
public class LDAPManager
{
    /* Initialize variables */    
    private static final Logger log = LoggerFactory.getLogger(LDAPManager.class);
    private LDAPConnector ldapConnector = null;	
    private LDAP ldapSettings = null;

    public void loadLdapSettings(int key) throws DataAccessException
    {
        // Settings are read first so the connector never opens without them; a DataAccessException
        // here leaves the previous settings and connector in place.
        ldapSettings = new LDAPDataBean().getLDAP(key);
        ldapConnector = new LDAPConnector();
        ldapConnector.setLDAPSettings(ldapSettings);
    }

    public LDAP getLdapSettings() {
        return ldapSettings;
    }
    /**
     * The method to browse the directory entries below a DN.
     * @param currentDN	<b>String</b> The DN to browse; the base DNs are returned when empty.
     * @return    <b>List[LDAPEntry]</b> A list of directory entries.
     */
    public List<LDAPEntry> browseDirectory(String currentDN) throws NamingException, AppException
    {
        // An empty DN lists the naming contexts from the root DSE instead of searching, because
        // there is no parent entry to list children under.
        if(currentDN == null || currentDN.length() == 0) {
                return getBaseDNs();
        } else {
                // One-level scope, so only the immediate children of currentDN are returned.
                return searchDirectory(currentDN, "(objectclass=*)", false);
        }
    }
    
    public List<LDAPEntry> searchDirectory(String currentDN, String searchFilter, boolean subtreeSearch)
            throws NamingException, AppException
    {
        // Falls back to the configured base DN; this dereferences ldapSettings, so it fails before
        // the connector null check if settings were never loaded.
        if(currentDN == null || currentDN.length() == 0) {
        	currentDN = ldapSettings.getBaseDN();
        }
        if (ldapConnector != null) {
            try {
                /* Perform initial setup */
                ldapConnector.open();

                /* Perform the directory search */
                SearchControls sc = new SearchControls();
                // Limits are 10 seconds and 20,000 entries; exceeding either is reported by the
                // directory as an exception while the results are read.
                sc.setTimeLimit(10000);
                sc.setCountLimit(20000);
                sc.setSearchScope(subtreeSearch ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

                // Only reached when the configured base DN is itself null; an empty name searches
                // from the directory root.
                if (currentDN == null) {
                    currentDN = "";
                }

                List<LDAPEntry> searchResults = null;
                NamingEnumeration<SearchResult> ne = ldapConnector.search(currentDN, searchFilter, sc);

                /* Process the directory search results */
                searchResults = buildLDAPSearchResults(ne, currentDN);
                return searchResults;

            } finally {
                // Closed in finally so a failed search never leaves a bound connection open;
                // results are read fully before this runs.
                ldapConnector.close();
            }
        }
        // Null, not an empty list, means no settings were loaded; callers must tell the two apart.
        return null;
    }

    public List<LDAPEntry> getBaseDNs() throws NamingException, AppException
    {
        if (ldapConnector != null) {
            try {
                /* Perform initial setup*/
                ldapConnector.open();

                List<LDAPEntry> searchResults = null;
                // The empty name addresses the root DSE, whose namingContexts attribute lists each
                // top-level base DN.
                Attributes attrs = ldapConnector.getAttributes("", new String[] { "namingContexts" });
                searchResults = buildLDAPSearchResults(attrs);

                return searchResults;

            } finally {
               ldapConnector.close();
            }
        }

        return null;
    }

    /**
     * The method to get the LDAP attributes of an entry.
     * @param searchDN	<b>String</b> The DN of the entry whose attributes are read.
     * @return   <b>Map[String, List[Object]]</b> The attributes found as a key value pair.
     */
    public Map<String, List<Object>> getAttributes(String searchDN) throws NamingException, AppException
    {
        if (ldapConnector != null) {
            SearchControls sc;
            try {
                // Perform initial setup
                ldapConnector.open();

                // Perform the directory search
                sc = new SearchControls();
                sc.setTimeLimit(5000);
                sc.setCountLimit(1000);
                // Object scope reads only the named entry itself, so at most one result is
                // expected.
                sc.setSearchScope(SearchControls.OBJECT_SCOPE);

                if (searchDN == null) {
                    searchDN = "";
                }

                NamingEnumeration<SearchResult> ne = ldapConnector.search(searchDN, "(objectclass=*)", sc);

                // Process the directory search results
                if (ne.hasMoreElements()) {
                    SearchResult searchResult = ne.next();
                    return buildAttributeMap(searchResult.getAttributes());
                }
            } finally {
               ldapConnector.close();
            }
        }
        // Also reached when the entry matched nothing, so null covers both "no connector" and "no
        // entry".
        return null;
    }

    /**
     * This method will build a list of LDAPEntries from an enumerator of SearchResults.
     * @param enumeration   <b>NamingEnumeration[SearchResult]</b> enumeration of <code>SearchResult</code>s to walk.
     * @param targetContext <b>String</b> indicates the context where the search was performed (used for building the fully qualified name of the results).
     * @return A list of LDAPEntries.
     * @throws NamingException if an error occurred reading the search results.
     */
    private List<LDAPEntry> buildLDAPSearchResults(NamingEnumeration<SearchResult> enumeration, String targetContext) throws NamingException
    {
        List<LDAPEntry> searchResults = new ArrayList<LDAPEntry>();

        while(enumeration.hasMoreElements()) {
            SearchResult searchResult = enumeration.next();
            // getName is relative to targetContext, so the context is kept alongside it to form
            // the full DN.
            searchResults.add(new LDAPEntry(searchResult.getName(), targetContext));
        }

        return searchResults;
    }

    /**
     * This method will build a list of LDAPEntries from every value of the given attributes.
     * @param attrs 		<b>Attributes</b> Attributes whose elements to retrieve.
     * @return A list of LDAPEntries.
     * @throws NamingException if an error occurred reading the attributes.
     */
    private List<LDAPEntry> buildLDAPSearchResults(Attributes attrs) throws NamingException {

        List<LDAPEntry> searchResults = new ArrayList<LDAPEntry>();

        NamingEnumeration<String> ne = attrs.getIDs();
        while (ne.hasMoreElements()){
            String attrId = ne.next();
            Attribute attr = attrs.get(attrId);

            for(int attrIndex = 0; attrIndex < attr.size(); attrIndex++) {
                // Each value of namingContexts is already a full DN, so the context is empty; the
                // cast assumes string values.
                searchResults.add(new LDAPEntry((String) attr.get(attrIndex), ""));
            }
        }

        return searchResults;
    }

    /**
     * This method will build a map of attribute names to java string lists of attributes from LDAP attributes data.
     * Binary values are stored as hex strings prefixed with "hex:".
     * @param attributes    <b>Attributes</b> attributes data retrieved from LDAP.
     * @return A java HashMap of Attribute names mapping to List[Object] of the attribute values.
     * @throws NamingException if an error occurred reading the attributes.
     */
    private Map<String, List<Object>> buildAttributeMap(Attributes attributes) throws NamingException {

        Map<String, List<Object>> attributeIdToValueListMap = new HashMap<String, List<Object>>();

        NamingEnumeration<String> attributeIDNamingEnum = attributes.getIDs();

        while (attributeIDNamingEnum.hasMoreElements()) {

            String attrId = attributeIDNamingEnum.next();
            Attribute attr = attributes.get(attrId);
            List<Object> attributeValues = new ArrayList<Object>();

            NamingEnumeration<?> attributeValueNamingEnum = attr.getAll();

            while (attributeValueNamingEnum.hasMoreElements()) {
                Object attributeValue = attributeValueNamingEnum.next();
                if (attributeValue instanceof byte[]) {
                    // Binary values such as GUIDs or certificates become printable text, e.g.
                    // bytes {0x0a, 0xff} give "hex:0aff".
                    attributeValues.add("hex:" + new String(Hex.encode((byte[]) attributeValue)));
                } else {
                    attributeValues.add(attributeValue.toString());
                }
            }

            attributeIdToValueListMap.put(attrId, attributeValues);
        }

        return attributeIdToValueListMap;
    }

    /**
     * Ensure this LDAP instance is set to search for the qRule LDAP filter.  This method implements a query against
     * the LDAP server to determine if the qRule should be applied.
     *
     * @param qRule - the QuotaRule containing an LDAP filter to match.
     * @param groupNames - the LDAP filter searched for below the base DN.
     * @return true - if the filter matches an entry.  Note that an
     * invalid qRule LDAP filter or an exception during the LDAP binding/search matching operation will result a
     * true return if the QuotaRule.isAllowLdapRuleOnFailure method returns true for the provided qRule or a false if
     * it returns false.
     */
    public boolean isLDAPPriceSheetRuleMatch(QRule qRule, String groupNames) {
        // A blank filter never matches and is not treated as a failure, so the rule's failure
        // policy is skipped.
        if (groupNames != null && groupNames.trim().length()!=0) {
            if (qRule != null && qRule.getLdapKey() != null) {
                // With no loaded settings the rule falls through to its failure policy below.
                if (ldapSettings == null)
                    log.info("matchPriceSheetRule skipping invalid LDAP filter " + qRule.getLdapKey());
                else {
                    try {
                        ldapConnector.open();
                        SearchControls sc = new SearchControls();
                        sc.setTimeLimit(5000);
                        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
                        // Only this second call takes effect; the search covers the whole subtree
                        // under the base DN.
                        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                        // groupNames is used as the complete filter string, unescaped.
                        NamingEnumeration<SearchResult> ne = ldapConnector.search(this.ldapSettings.getBaseDN(), groupNames, sc);
                        if (ne != null && ne.hasMoreElements()) {
                            log.debug("matchPriceSheetRule matched LDAP filter " + ldapSettings.getLdapName());
                            // Any single entry matching the filter is enough; the results are not
                            // counted or read.
                            return true;
                        }
                        // A clean search with no match returns false here and never consults the
                        // failure policy.
                        return false;
                    } catch (PartialResultException pre) {
                            /* expected behavior from AD if user not found in searchbase */
                    } catch(AuthenticationException ae) {
                        log.debug("Invalid login for LDAP " + ldapSettings.getLdapName());
                    } catch (Exception e) {
                        log.error("Unexpected error while matching LDAP attributes", e);
                    } finally {
                        ldapConnector.close();
                    }
                }
                // Reached only when the search threw or settings were missing; the rule decides
                // whether a failure counts as a match.
                return qRule.isAllowLdapRuleOnFailure();
            }
        }
        else
            return false;
        return false;
    }

    /**
     * Utility method used to build an LDAP filter string base on the provided search value.
     * @param value - the string search value to match.
     * @param attribute - the LDAP attribute the value is matched against.
     * @param previousFilter - the existing filter string to append to.
     * @return - a string containing an LDAP filter.
     */
    private String buildFilter(String value, String attribute, String previousFilter) {

        StringBuilder filter = new StringBuilder();

        // A blank value or an unmapped attribute adds no clause and passes the earlier filter
        // through unchanged.
        if (!StrUtil.isEmpty(value) && !StrUtil.isEmpty(attribute)) {
            if (!StrUtil.isEmpty(previousFilter)) {
                filter.append("(&");
                filter.append(previousFilter);
            }
            filter.append('(');
            filter.append(attribute);
            filter.append('=');
            filter.append(escapeFilterValue(value));
            // Trailing wildcard makes this a prefix match, e.g. value "smi" on attribute "sn"
            // gives "(sn=smi*)".
            filter.append("*)");
            // Each added clause nests the filter one level: "(sn=a*)" then mail "b" gives
            // "(&(sn=a*)(mail=b*))".
            if (!StrUtil.isEmpty(previousFilter)) {
                filter.append(')');
            }
        }
        else if (!StrUtil.isEmpty(previousFilter)) {
            filter.append(previousFilter);
        }
        return filter.toString();
    }

    /**
     * Escapes the characters that would change the structure of an LDAP filter; '*' is left as a wildcard.
     * @param value - the search value to escape.
     * @return - the escaped value.
     */
    private String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        // Escapes use the two-digit hex form of the character; '*' passes through so users can add
        // their own wildcards.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Performs the LDAP lookup described by the provided search request.  The search requests attributes are used to
     * build an LDAP filter string based on - AccountID, FirstName, LastName, Email, CardNo and RefNum.
     *
     * @param searchRequest - the AccountSearchrequest describing the LDAP search specifications.
     * @return - a list of ValviZoUser value objects populated with user attributes returned by the executed LDAP search.
     *
     * @throws NamingException - if unable to run the LDAP search.
     */
    public List<ValviZoUser> findUsersByAccountSearchRequest(AccountSearchRequest searchRequest) throws NamingException, AppException {

        String filter = null;
        // Starting from null, the first non-blank field opens the filter and each later one ANDs
        // onto it.
        filter =  buildFilter(searchRequest.getAccountId(), ldapSettings.getAttrAccountID(), filter);
        filter =  buildFilter(searchRequest.getFirstName(), ldapSettings.getAttrFirstName(), filter);
        filter = buildFilter(searchRequest.getLastName(), ldapSettings.getAttrLastName(), filter);
        filter = buildFilter(searchRequest.getEmail(), ldapSettings.getAttrEmail(), filter);
        filter = buildFilter(searchRequest.getCardNo(), ldapSettings.getAttrCardNo(), filter);
        filter = buildFilter(searchRequest.getRefNum(), ldapSettings.getAttrRefNum(), filter);

        if (StrUtil.isEmpty(filter)) {
            // With no search fields set, every entry under the base DN is returned, up to the
            // count limit.
            filter = "(objectclass=*)";
        }

        List<ValviZoUser> userList = new ArrayList<ValviZoUser>();
        AccountDataBean accountDataBean = new AccountDataBean();

        if (ldapConnector != null) {
            try {
                // Perform initial setup
                ldapConnector.open();

                // Perform the directory search
                SearchControls sc = new SearchControls();
                sc.setTimeLimit(10000);
                // At most 5,000 entries; a larger result set raises an exception while iterating.
                sc.setCountLimit(5000);
                sc.setSearchScope(SearchControls.OBJECT_SCOPE);
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                NamingEnumeration<SearchResult> ne = ldapConnector.search(this.ldapSettings.getBaseDN(), filter, sc);

                LDAPUtil ldapUtil = new LDAPUtil();

                while (ne.hasMoreElements()) {

                    SearchResult searchResult = ne.next();
                    Map<String, Object> attributeMapAsSeenBySearchUser = ldapConnector.collectLDAPAttributes(searchResult, null);
                    ValviZoUser user = new ValviZoUser();
                    // The full DN is kept so the user can later be bound or looked up directly.
                    user.setLdapDN(searchResult.getNameInNamespace());

                    ldapUtil.fillQuotaUserFromLDAPAttributes(user, attributeMapAsSeenBySearchUser, ldapSettings);

                    // Entries without an account ID, or whose ID already has an account, are left
                    // out so only importable users are listed.
                    if (user.getAccountID() != null && !accountDataBean.isAccountIDInUse(user.getAccountID())) {
                        userList.add(user);
                    }
                }
            } finally {
                ldapConnector.close();
            }
        }

        return userList;
    }


}
