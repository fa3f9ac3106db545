/*
 * Authenticates users against an LDAP directory through JNDI and decides whether they may access a
 * repository. The constructor turns the config into one shared JNDI environment, either anonymous
 * or bound as a configured initial DN, with connection pooling, and builds the list of attributes
 * each search fetches. Each public operation opens a fresh context from that environment, puts the
 * escaped username into the configured filter, searches the subtree under the base DN, and closes
 * the results and the context in finally blocks. A login succeeds only when the search finds an
 * entry and a second bind as that entry's DN with the given password also succeeds. Permission
 * answers, true or false, are stored in the cache inherited from BaseAuth.
 */
package com.evbevex.fisheye.user.ldap;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.LdapConfigType;
import com.evbevex.fisheye.config1.LdapRepositoryConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.AuthTok;
import com.evbevex.fisheye.user.AuthenticationException;
import com.evbevex.fisheye.user.BaseAuth;
import com.evbevex.fisheye.util.IntervalUtils;
import com.evbevex.fisheye.util.VariableSubstituter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An impl of LDAP auth. Is created from a config file and talks to the specified LDAP server to perform
 * authentication and permission checking
 */
public class LDAPAuth extends BaseAuth {
    /**
     * Shared environment for every search context; it is filled once in the constructor and only
     * read afterwards, and checkPassword copies it rather than changing it.
     */
    private final Hashtable<String, String> initialEnv = new Hashtable<String, String>();
    private final String baseDN;
    private final String userFilter;
    private final String emailAttr;
    private final String displayNameAttr;
    /**
     * Always starts with uidAttr, followed by the email and display-name attributes only when they
     * are configured, so searches return just these attributes.
     */
    private final String[] returnedAttrIDs;
    private final boolean initialBind;
    private final String uidAttr;
    private final boolean refreshExistingUsers;
    private final boolean resync;
    private final long resyncPeriod;
    private final boolean autoAdd;

    private static final String ATTR_MATCH_TYPE_ANY = "any";
    private static final String ATTR_MATCH_TYPE_USER = "user";

    // LDAP Connection Pool Config
    private static final String POOL_MAX_SIZE = "com.sun.jndi.ldap.connect.pool.maxsize";

    /**
     * Identity captured when a user logs in or is recreated. The dn is later substituted into
     * permission filters and compared against permission search results.
     */
    public static class LdapAuthTok extends AuthTok {
        final String username;
        final String email;
        final String displayName;
        final String dn;

        public LdapAuthTok(String username, String email, String displayName, String dn) {
            this.username = username;
            this.email = email;
            this.displayName = displayName;
            this.dn = dn;
        }

        public String getDn() {
            return dn;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public User.AuthType getAuthType() {
            return User.AuthType.LDAP;
        }
    }

    public LDAPAuth(LdapConfigType cfg) {
        this(cfg, Logs.APP_LOG, Logs.PERF_LOG);
    }

    public LDAPAuth(LdapConfigType cfg, Logger appLog, Logger perfLog) {
        super(appLog, perfLog);

        // The rest of this constructor fills the shared environment and search settings that every
        // later search and bind reads.
        this.autoAdd = cfg.getAutoAdd();

        // set the connection pooling system property if it has not been set.
        if (System.getProperty(POOL_MAX_SIZE) == null) {
            System.setProperty(POOL_MAX_SIZE, "20"); // 20 concurrent connections at the same time
        }

        initialEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //NOI18N
        initialEnv.put(Context.PROVIDER_URL, cfg.getUrl()); //NOI18N
        // Anonymous bind by default; when an initial DN is configured, the block below replaces
        // this with "simple" and adds the principal and credentials.
        initialEnv.put(Context.SECURITY_AUTHENTICATION, "none");
        initialEnv.put(Context.REFERRAL, "follow");
        initialEnv.put("com.sun.jndi.ldap.connect.pool", "true");

        this.baseDN = cfg.getBaseDn();
        this.userFilter = cfg.getFilter();
        this.uidAttr = cfg.getUidAttr();
        this.refreshExistingUsers = cfg.getRefreshExistingUsers();
        this.resync = cfg.getResync();
        // 60 * 60 * 1000 = 3,600,000, which is one hour in milliseconds, is passed together with
        // the configured period string.
        this.resyncPeriod = IntervalUtils.convertStringToLong(cfg.getResyncPeriod(), 60 * 60 * 1000);
        this.emailAttr = cfg.getEmailAttr();
        this.displayNameAttr = cfg.getDisplaynameAttr();
        List<String> atts = new ArrayList<String>();
        atts.add(uidAttr);
        if (emailAttr != null) atts.add(emailAttr);
        if (displayNameAttr != null) atts.add(displayNameAttr);
        this.returnedAttrIDs = atts.toArray(new String[atts.size()]);
        this.initialBind = cfg.isSetInitialDn();
        if (initialBind) {
            initialEnv.put(Context.SECURITY_PRINCIPAL, cfg.getInitialDn());
            initialEnv.put(Context.SECURITY_CREDENTIALS, cfg.getInitialSecret());
            initialEnv.put(Context.SECURITY_AUTHENTICATION, "simple"); //NOI18N
        }

        setPermCacheTTL(cfg.getPositiveCacheTtl());
    }

    @Override
    public boolean isRefreshExistingUsers() {
        return refreshExistingUsers;
    }

    @Override
    public boolean isResync() {
        return resync;
    }

    @Override
    public long getResyncPeriod() {
        return resyncPeriod;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean getAutoAdd() {
        return autoAdd;
    }

    @Override
    public User.AuthType getAuthType() {
        return User.AuthType.LDAP;
    }

    @Override
    public AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // Both empty checks return null, meaning "not authenticated", before any connection is
        // opened. The password check matters: a simple bind with a DN and an empty password is an
        // unauthenticated bind under the LDAP standard, which many servers accept, so
        // checkPassword would otherwise return true.
        if (StringUtils.isEmpty(username)) {
            appLog.debug("LDAP: can't check an empty username");
            return null;
        }
        if (StringUtils.isEmpty(password)) {
            appLog.debug("LDAP: can't check an empty password");
            return null;
        }

        InitialDirContext ctx = null;
        try {
            // Login takes two steps. First the user's entry is found with the shared anonymous or
            // service-account context, then a separate bind as that entry's DN tests the password.
            ctx = makeContext();

            long t0 = System.currentTimeMillis();
            Map<String, String> filterVars = new HashMap<String, String>();
            // The username is escaped before substitution, so input such as "*" cannot widen the
            // filter to match other users.
            filterVars.put("USERNAME", escapeFilterValue(username));
            String filter = VariableSubstituter.substituteRefs(userFilter, filterVars);
            SearchResult sr = doSearch(ctx, filter);
            LdapAuthTok result = null;

            if (sr != null) {
                // The search name is relative to the base DN, so the full DN is rebuilt by
                // appending it. For example, "uid=jo,ou=people" under "dc=ex,dc=org" gives
                // "uid=jo,ou=people,dc=ex,dc=org".
                String dn = sr.getName() + "," + baseDN;
                if (checkPassword(dn, password)) {
                    String email = extract(sr, emailAttr);
                    String displayName = extract(sr, displayNameAttr);
                    result = new LdapAuthTok(username, email, displayName, dn);
                }
            }

            long t1 = System.currentTimeMillis();
            if (perfLog.isInfoEnabled()) {
                perfLog.info("LDAP password check for " + username + " in " + (t1 - t0) + "ms");
            }

            // Null covers both "no such user" and "wrong password". Connection and search failures
            // are thrown as AuthenticationException instead.
            return result;
        } finally {
            closeQuietly(ctx);
        }
    }

    @Override
    public AuthTok recreateAuth(String username) throws AuthenticationException {
        // Looks up a user by name without checking a password and rebuilds the same token that
        // authenticate would produce. It returns null when the filter finds no entry.
        InitialDirContext ctx = null;
        try {
            ctx = makeContext();

            Map<String, String> filterVars = new HashMap<String, String>();
            filterVars.put("USERNAME", escapeFilterValue(username));
            String filter = VariableSubstituter.substituteRefs(userFilter, filterVars);
            SearchResult sr = doSearch(ctx, filter);
            if (sr == null) return null;
            String dn = sr.getName() + "," + baseDN;
            String email = extract(sr, emailAttr);
            String displayName = extract(sr, displayNameAttr);
            return new LdapAuthTok(username, email, displayName, dn);
        } finally {
            closeQuietly(ctx);
        }
    }

    // Escapes characters that have a special meaning in LDAP search filters (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Each special character is replaced by a backslash and its two-digit hex code. For
        // example, "a*(b)" becomes "a\2a\28b\29". All other characters are copied unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null attribute name means the attribute is not configured and yields null. An attribute
     * the entry lacks yields "" and a warning. For a multi-valued attribute, Attribute.get()
     * returns its first value.
     */
    private String extract(SearchResult sr, String attribute) throws AuthenticationException {
        try {
            if (attribute == null) {
                return null;
            } else {
                Attribute value = sr.getAttributes().get(attribute);
                if (value == null) {
                    appLog.warn("Could not find the attribute '" + attribute + "' in LDAP");
                    return "";
                } else {
                    Object o = value.get();
                    return o == null ? "" : o.toString();
                }
            }
        } catch (NamingException e) {
            throw new AuthenticationException("Problem while retrieving the attribute '" + attribute + "' in LDAP", e);
        }
    }

    /**
     * Failures on close are logged and swallowed, so the cleanup in finally blocks never hides the
     * exception or result of the main operation.
     */
    private void closeQuietly(InitialDirContext ctx) {
        try {
            if (ctx != null) ctx.close();
        } catch (NamingException e) {
            appLog.warn("problem closing LDAP connection", e);
        }
    }

    /**
     * Every call opens a new context from the shared environment. With pooling switched on, JNDI
     * may reuse an underlying connection.
     */
    private InitialDirContext makeContext() throws AuthenticationException {
        try {
            return new InitialDirContext(initialEnv);
        } catch (NamingException e) {
            throw new AuthenticationException("Problem getting the initial LDAP context", e);
        }
    }

    /**
     * Only the first match is used. If the filter matches several entries, the one chosen depends
     * on the order the server returns them. The enumeration is closed in finally whether an entry
     * is found, none is found, or an exception is thrown.
     */
    private SearchResult doSearch(InitialDirContext ctx, String filter) throws AuthenticationException {
        NamingEnumeration<SearchResult> results = null;
        try {
            results = doSearchMany(ctx, filter);
            try {
                if (results == null || !results.hasMore()) {
                    if (appLog.isDebugEnabled()) {
                        appLog.debug("LDAP: could not find any user using " + filter + " on " + baseDN);
                    }
                    return null;
                }

                SearchResult sr = results.next();
                return sr;
            } catch (NamingException e) {
                throw new AuthenticationException("LDAP: problem retrieving the next result", e);
            }
        } finally {
            closeQuietly(results);
        }
    }

    private void closeQuietly(NamingEnumeration<SearchResult> results) {
        if (results != null) {
            try {
                results.close();
            } catch (NamingException e) {
                appLog.warn("problem closing the LDAP search results", e);
            }
        }
    }

    private NamingEnumeration<SearchResult> doSearchMany(InitialDirContext ctx, String filter) throws AuthenticationException {
        SearchControls ctls = new SearchControls();
        // Subtree scope searches the base DN and every level below it, and only the attributes in
        // returnedAttrIDs are fetched.
        ctls.setReturningAttributes(returnedAttrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        try {
            if (appLog.isDebugEnabled()) {
                appLog.debug("performing search: " + filter + " on " + baseDN + " ("+(initialBind ? "authenticated" : "anonymous") + ")");
            }
            // The returned enumeration stays open, so each caller must close it, as doSearch and
            // listUserNames do in their finally blocks.
            NamingEnumeration<SearchResult> results = ctx.search(baseDN, filter, ctls);
            return results;
        } catch (NamingException e) {
            throw new AuthenticationException("LDAP: could not list users using " + filter
                    + " on " + baseDN + " ("+(initialBind ? "authenticated" : "anonymous") + ")",
                    e);
        }
    }

    @Override
    public List<String> listUserNames() throws AuthenticationException {
        InitialDirContext ctx = null;
        try {
            ctx = makeContext();

            Map<String, String> filterVars = new HashMap<String, String>();
            // Unlike the other lookups, "*" is inserted without escaping so that it works as a
            // filter wildcard and matches every entry the configured filter allows.
            filterVars.put("USERNAME", "*");
            String filter = VariableSubstituter.substituteRefs(userFilter, filterVars);
            NamingEnumeration<SearchResult> results = null;
            try {
                results = doSearchMany(ctx, filter);

                List<String> userNames = new LinkedList<String>();
                try {
                    // Entries with no uid attribute, or with a null value, are skipped instead of
                    // failing the whole listing.
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        Attribute uidAttribute = result.getAttributes().get(uidAttr);
                        if (uidAttribute != null && uidAttribute.get() != null) {
                            userNames.add(uidAttribute.get().toString());
                        }
                    }
                } catch (NamingException e) {
                    throw new AuthenticationException("LDAP: could not list users using " + filter
                            + " on " + baseDN + " ("+(initialBind ? "authenticated" : "anonymous") + ")",
                            e);
                }

                return userNames;
            } finally {
                // The inner finally closes the results before the outer finally closes the context
                // they came from.
                closeQuietly(results);
            }


        } finally {
            closeQuietly(ctx);
        }
    }


    private boolean checkPassword(String dn, String password) throws AuthenticationException {
        InitialDirContext userCtx = null;
        try {
            // The shared environment is copied so the user's DN and password never enter
            // initialEnv. The copy replaces any initial-bind principal and credentials.
            Hashtable<String, String> env = new Hashtable<String, String>(initialEnv);
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // Opening the context performs the bind, so a successful construction alone proves the
            // password is right. The context is then closed right away in finally.
            userCtx = new InitialDirContext(env);
        } catch (javax.naming.AuthenticationException ae) {
            appLog.debug("LDAP: User with dn '" + dn + "' found, but authentication failed.");
            return false;
        } catch (NamingException e) {
            throw new AuthenticationException("LDAP: " + "Initial connect and search successful, but authenticating user as '" + dn + "' failed.", e);
        } finally {
            closeQuietly(userCtx);
        }
        return true;
    }

    @Override
    public boolean hasPermissionToAccess(AuthTok token, boolean defaultResult, RepositoryHandle repository) throws AuthenticationException {
        LdapRepositoryConfigType constraint = repository.getCfg().getLdapConstraint();
        // Repositories without an LDAP constraint skip LDAP entirely and return the caller's
        // default. Tokens from other auth types are refused once a constraint exists.
        if (constraint == null) {
            return defaultResult;
        }

        if (!(token instanceof LdapAuthTok)) return false;

        LdapAuthTok tok = (LdapAuthTok) token;
        String repname = repository.getName();

        // A cache hit returns straight away without opening a connection. Both true and false
        // results are stored below, so a denial is cached as well.
        Boolean cacheResult = checkCache(tok, repname);

        // null means the result is not present in the cache
        if (cacheResult != null) {
            if (appLog.isDebugEnabled()) appLog.debug("LDAP: got perm check from the cache, " +
                    tok.username + " against rep " + repname);
            return cacheResult.booleanValue();
        }

        String filter = constraint.getFilter();

        InitialDirContext ctx = null;
        try {
            ctx = makeContext();

            long t0 = System.currentTimeMillis();
            Map<String, String> filterVars = new HashMap<String, String>();
            // USERNAME and DN are escaped as in authenticate; REP is substituted as it is.
            filterVars.put("USERNAME", escapeFilterValue(tok.username));
            filterVars.put("DN", escapeFilterValue(tok.dn));
            filterVars.put("REP", repname);

            filter = VariableSubstituter.substituteRefs(filter, filterVars);
            SearchResult sr = doSearch(ctx, filter);
            boolean result = false;

            if (sr != null) {
                // The match type defaults to "user". With "any", any entry found by the filter
                // grants access, for example a group entry that lists the user. With "user", the
                // entry found must be the user's own entry.
                String matchOn = constraint.getMatchType() != null ? constraint.getMatchType() : ATTR_MATCH_TYPE_USER;
                if (ATTR_MATCH_TYPE_ANY.equalsIgnoreCase(matchOn)) {
                    result = true;
                } else {
                    // The DN is rebuilt exactly as in authenticate so it can be compared with the
                    // token's DN. The comparison uses String.equals and is therefore
                    // case-sensitive.
                    String dn = sr.getName() + ("," + baseDN);
                    if (dn.equals(tok.dn)) {
                        result = true;
                    } else {
                        appLog.warn("LDAP: for some reason, permission " +
                                "check returned different dn: " + tok.dn +
                                " vs " + dn);
                    }
                }
            }

            long t1 = System.currentTimeMillis();
            if (perfLog.isInfoEnabled()) {
                perfLog.info("LDAP permission check for " + tok.username + " on " + repname + " in " + (t1 - t0) + "ms");
            }

            // This point is reached only when the search completed. If an exception was thrown,
            // nothing is cached and the check runs again next time.
            setCache(tok, repname, result);
            return result;
        } finally {
            closeQuietly(ctx);
        }
    }

    @Override
    public AuthTok getToken(HttpServletRequest request, HttpServletResponse response) {
        // not used in this impl
        return null;
    }
}
