/*
 * Authenticates users against an LDAP directory through JNDI and checks per-repository access
 * constraints. The constructor builds one environment table, which binds anonymously or as a
 * configured initial DN. Each operation opens a fresh InitialDirContext from that table, runs a
 * subtree search under the base DN with a filter made by FilterBuilder, and closes the context and
 * results in finally blocks. To log a user in, the code first searches for the user's entry, then
 * proves the password by opening a second context bound as that entry's DN. Results are
 * LdapAuthTok values holding username, email, display name and DN, and hasPermissionToAccess
 * reuses these to fill a repository's constraint filter.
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class LDAPAuth extends BaseAuth {

    /**
     * Placeholder name that FilterBuilder fills in the filter pattern: matchAllUsers sets it to
     * "*" and username sets it to the escaped user name.
     */
    public static final String USERNAME_VAR = "USERNAME";

    /**
     * Passed as the fallback interval when the configuration gives no server timeout; the
     * converted result becomes the JNDI read timeout.
     */
    public static final String DEFAULT_SERVER_TIMEOUT = "1m";
    /**
     * Match types are compared ignoring case in hasPermissionToAccess, and a null match type
     * counts as "user".
     */
    private static final String ATTR_MATCH_TYPE_ANY = "any";
    private static final String ATTR_MATCH_TYPE_USER = "user";
    /**
     * JNDI reads the pool size as a system property, not from the context environment, so the
     * constructor sets it JVM-wide.
     */
    private static final String POOL_MAX_SIZE = "com.sun.jndi.ldap.connect.pool.maxsize";


    /**
     * Fields are package-private final and are read directly by hasPermissionToAccess; the cache
     * TTL goes to AuthTok.
     */
    public static class LdapAuthTok extends AuthTok {
        final String username;
        final String email;
        final String displayName;
        /**
         * Built as the search result name plus "," plus the base DN, and later compared as a plain
         * string.
         */
        final String dn;

        public LdapAuthTok(long permCacheTTL, String username, String email, String displayName, String dn) {
            super(permCacheTTL);
            this.username = username;
            this.email = email;
            this.displayName = displayName;
            this.dn = dn;
        }

        public String getDn() {
            return dn;
        }

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }

        public String getDisplayName() {
            return displayName;
        }

        public User.AuthType getAuthType() {
            return User.AuthType.LDAP;
        }
    }

    /**
     * Fills the variables of one filter pattern. Each variable may be set once per builder, and
     * every value except the match-all wildcard is escaped so its filter characters are matched
     * literally.
     */
    @VisibleForTesting
    protected static class FilterBuilder {
        private final String filterPattern;
        private final Map<String,String> vars = new HashMap<String, String>();

        public FilterBuilder(String filterPattern) {
            this.filterPattern = filterPattern;
        }

        public String build() {
            return VariableSubstituter.substituteRefs(filterPattern,vars);
        }

        /**
         * Sets USERNAME to an unescaped "*", the LDAP presence wildcard, so an equality test on
         * the username matches every entry that has the attribute.
         */
        public FilterBuilder matchAllUsers() {
            set(USERNAME_VAR, "*");
            return this;
        }

        /**
         * Using this together with matchAllUsers on one builder makes set throw
         * IllegalArgumentException.
         */
        public FilterBuilder username(String username) {
            set(USERNAME_VAR, escape(username)); // let's not assume this check already happened somewhere else
            return this;
        }

        public FilterBuilder dn(String dn) {
            set("DN", escape(dn));
            return this;
        }

        public FilterBuilder rep(String rep) {
            set("REP", escape(rep));
            return this;
        }

        /**
         * Asterisk, parentheses, backslash and NUL are the characters an LDAP filter value
         * requires to be escaped.
         */
        private static final Set<Byte> escapedCodepoints = ImmutableSet.of((byte) '*', (byte) '(', (byte) ')', (byte) '\\', (byte) 0);

        /**
         * Works on UTF-8 bytes: each listed byte, and each byte with the high bit set (every byte
         * of a non-ASCII character), becomes a backslash and two hex digits. For example "a*b"
         * gives "a\2ab" and "é" (bytes C3 A9) gives "\c3\a9". A null input throws
         * NullPointerException at input.length().
         */
        private String escape(String input) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length());

            try {
                for (byte in : input.getBytes("UTF8")) {

                    if (escapedCodepoints.contains(in) || (in & 0x80) != 0) {
                        appendHex(baos, in);
                    } else {
                        baos.write(in);
                    }
                }
                // After escaping, every byte is ASCII, so decoding back as UTF-8 changes nothing.
                // The catch only turns the checked charset exceptions into unchecked ones.
                return baos.toString("UTF8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * For a negative byte, %02x prints the unsigned two-digit form, so (byte) 0xC3 gives "c3"
         * and each escape is exactly three characters.
         */
        private void appendHex(ByteArrayOutputStream baos, byte b) throws IOException {
            baos.write(String.format("\\%02x", b).getBytes("UTF8"));
        }

        /**
         * Setting the same key twice throws, which catches one builder being given two values for
         * one variable.
         */
        private void set(String key, String value) {
            if (vars.containsKey(key)) {
                throw new IllegalArgumentException("Key '" + key + "' already set to '" + vars.get(key) + " (new value: '" + value + "')");
            }
            vars.put(key, value);
        }

        /**
         * Returns the live map, not a copy, so tests see later changes.
         */
        @VisibleForTesting
        protected Map<String,String> getVars() {
            return vars;
        }
    }


    /**
     * JNDI environment shared by every context this instance opens. Only the constructor writes
     * it; checkPassword copies it before adding user credentials, so the search identity is kept.
     */
    private final Hashtable<String, String> initialEnv = new Hashtable<String, String>();
    private final String baseDN;
    private final String userFilter;
    private final String emailAttr;
    private final String displayNameAttr;
    /**
     * Attributes requested by every search: always the uid attribute, and the email and
     * display-name attributes only when configured.
     */
    private final String[] returnedAttrIDs;
    private final boolean initialBind;
    private final String uidAttr;
    private final boolean refreshExistingUsers;
    /**
     * Resync settings are only exposed through getters and are not used inside this class.
     */
    private final boolean resync;
    private final long resyncPeriod;
    private final boolean autoAdd;


    public LDAPAuth(LdapConfigType cfg) {
        this(cfg, Logs.APP_LOG);
    }

    public LDAPAuth(LdapConfigType cfg, Logger appLog) {
        super(appLog);
        this.autoAdd = cfg.getAutoAdd();
        // Applied only when not already set, so a JVM-wide value given at startup wins; it affects
        // every JNDI LDAP pool in the process.
        if (System.getProperty(POOL_MAX_SIZE) == null) {
            System.setProperty(POOL_MAX_SIZE, "20");
        }
        initialEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        initialEnv.put(Context.PROVIDER_URL, cfg.getUrl());
        // Stays "none" unless an initial DN is configured below.
        initialEnv.put(Context.SECURITY_AUTHENTICATION, "none"); // default for user lookup is anonymous
        initialEnv.put(Context.REFERRAL, "follow");
        // Pooling covers plain and SSL connections and the three listed mechanisms, including the
        // simple binds that checkPassword makes as each user.
        initialEnv.put("com.sun.jndi.ldap.connect.pool", "true");
        initialEnv.put("com.sun.jndi.ldap.connect.pool.protocol", "plain ssl");
        initialEnv.put("com.sun.jndi.ldap.connect.pool.authentication", "none simple DIGEST-MD5");
        initialEnv.put("com.sun.jndi.ldap.read.timeout", IntervalUtils.toMsStringWithDefault("LDAP read timeout", cfg.getServerTimeout(), DEFAULT_SERVER_TIMEOUT));

        baseDN = cfg.getBaseDn();
        userFilter = cfg.getFilter();
        uidAttr = cfg.getUidAttr();
        refreshExistingUsers = cfg.getRefreshExistingUsers();
        resync = cfg.getResync();
        // Falls back to 3600000 ms, one hour.
        resyncPeriod = IntervalUtils.convertStringToLong(cfg.getResyncPeriod(), 3600000L); // 1 hr default
        emailAttr = cfg.getEmailAttr();
        displayNameAttr = cfg.getDisplaynameAttr();

        // For example, uid "uid", email "mail" and no display name give ["uid", "mail"].
        List<String> attrIDs = new ArrayList<String>();
        attrIDs.add(uidAttr);
        if (emailAttr != null) {
            attrIDs.add(emailAttr);
        }
        if (displayNameAttr != null) {
            attrIDs.add(displayNameAttr);
        }
        returnedAttrIDs = attrIDs.toArray(new String[attrIDs.size()]);

        initialBind = cfg.isSetInitialDn();
        // With an initial DN, searches bind as that DN with simple authentication, replacing the
        // anonymous default.
        if (initialBind) {
            initialEnv.put(Context.SECURITY_PRINCIPAL, cfg.getInitialDn());
            initialEnv.put(Context.SECURITY_CREDENTIALS, cfg.getInitialSecret());
            initialEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        }
        setPermCacheTTL(cfg.getPositiveCacheTtl());
    }

    public boolean isRefreshExistingUsers() {
        return refreshExistingUsers;
    }

    public boolean isResync() {
        return resync;
    }

    public long getResyncPeriod() {
        return resyncPeriod;
    }

    /**
     * Nothing to release here, because each operation closes its own context and results.
     */
    public void close() {
        //ldap pools close themselves when unused and Java is exiting
    }

    public boolean getAutoAdd() {
        return autoAdd;
    }

    public User.AuthType getAuthType() {
        return User.AuthType.LDAP;
    }

    /**
     * Returns null without contacting the server when the username or password is empty. An LDAP
     * simple bind with an empty password is an unauthenticated bind, so it would not prove
     * anything. Also returns null when no entry matches or the password is wrong, and throws
     * AuthenticationException on connection or search errors.
     */
    public AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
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
            ctx = makeContext();
            long t0 = System.currentTimeMillis();
            // Only the first matching entry is used, as doSearch returns one result.
            String filter = new FilterBuilder(userFilter).username(username).build();
            SearchResult sr = doSearch(ctx, filter);
            LdapAuthTok result = null;
            if (sr != null) {
                // The search ran from baseDN, so appending it to the result name gives the full
                // DN, e.g. "uid=jo,ou=people" + "," + "dc=ex,dc=com".
                String dn = sr.getName() + "," + baseDN; // XXX sloppy, violates separation of abstraction
                if (checkPassword(dn, password)) {
                    // password checked out, return the valid AuthTok (and extract
                    // the additional attributes)
                    String email = extract(sr, emailAttr);
                    String displayName = extract(sr, displayNameAttr);
                    // Keeps the username as typed, not the uid value stored in the entry.
                    result = new LdapAuthTok(ttl, username, email, displayName, dn);
                }
            }
            long t1 = System.currentTimeMillis();
            if (appLog.isDebugEnabled()) {
                appLog.debug("LDAP password check for " + username + " in " + (t1 - t0) + "ms");
            }
            return result;
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * Rebuilds a token from a directory lookup alone, with no password check; returns null when no
     * entry matches.
     */
    public AuthTok recreateAuth(String username) throws AuthenticationException {
        InitialDirContext ctx = null;
        try {
            ctx = makeContext();
            String filter = new FilterBuilder(userFilter).username(username).build();
            SearchResult sr = doSearch(ctx, filter);
            if (sr == null) {
                return null;
            }
            String dn = sr.getName() + "," + baseDN; // XXX sloppy, violates separation of abstraction
            String email = extract(sr, emailAttr);
            String displayName = extract(sr, displayNameAttr);
            return new LdapAuthTok(ttl, username, email, displayName, dn);
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * Returns null when the attribute name is blank (not configured), and "" with a warning when
     * the entry lacks the attribute. Otherwise returns the string form of the first value, or ""
     * if that value is null.
     */
    private String extract(SearchResult sr, String attribute) throws AuthenticationException {
        try {
            if (StringUtils.isBlank(attribute)) {
                return null;
            }
            Attribute value = sr.getAttributes().get(attribute);
            if (value == null) {
                appLog.warn("Could not find the attribute '" + attribute + "' in LDAP");
                return "";
            }
            Object o = value.get();
            return o == null ? "" : o.toString();
        } catch (NamingException e) {
            throw new AuthenticationException("Problem while retrieving the attribute '" + attribute + "' in LDAP", e);
        }
    }

    /**
     * Logs instead of throwing, so a close failure inside a finally block does not replace the
     * real result or exception.
     */
    private void closeQuietly(InitialDirContext ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            appLog.warn("problem closing LDAP connection", e);
        }
    }

    /**
     * A new context per call; the JNDI pool reuses the underlying connections.
     */
    private InitialDirContext makeContext() throws AuthenticationException {
        try {
            return new InitialDirContext(initialEnv);
        } catch (NamingException e) {
            throw new AuthenticationException("Problem getting the initial LDAP context", e);
        }
    }

    /**
     * Returns only the first search result and ignores any further matches. Returns null when
     * there is none, and always closes the enumeration.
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

                return results.next();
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

    /**
     * Subtree search from baseDN that returns only returnedAttrIDs; the caller must close the
     * enumeration it gets back.
     */
    private NamingEnumeration<SearchResult> doSearchMany(InitialDirContext ctx, String filter) throws AuthenticationException {
        SearchControls ctls = new SearchControls();
        ctls.setReturningAttributes(returnedAttrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            if (appLog.isDebugEnabled()) {
                appLog.debug("performing search: " +
                    filter + " on " + baseDN + " (" + (initialBind ? "authenticated" : "anonymous") + ")"
                );
            }
            return ctx.search(baseDN, filter, ctls);
        } catch (NamingException e) {
            throw new AuthenticationException("LDAP: could not list users using " +
                filter + " on " + baseDN + " (" + (initialBind ? "authenticated" : "anonymous") + ")", e);
        }
    }

    /**
     * Searches with the match-all filter and collects each entry's uid value. Entries lacking the
     * uid attribute, or holding a null value, are skipped and counted, then reported in one
     * warning.
     */
    public List<String> listUserNames() throws AuthenticationException {
        InitialDirContext ctx = null;
        try {
            ctx = makeContext();
            String filter = new FilterBuilder(userFilter).matchAllUsers().build();

            NamingEnumeration<SearchResult> results = null;
            try {
                int missingUidAttributeCount = 0;
                int nullUidAttributeCount = 0;
                results = doSearchMany(ctx, filter);
                List<String> userNames = new LinkedList<String>();
                try {
                    // A NamingException while iterating aborts the whole listing and discards the
                    // names collected so far.
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        Attribute uidAttribute = result.getAttributes().get(uidAttr);
                        if (uidAttribute == null) {
                            ++missingUidAttributeCount;
                        } else if (uidAttribute.get() == null) {
                            ++nullUidAttributeCount;
                        } else {
                            userNames.add(uidAttribute.get().toString());
                        }
                    }
                } catch (NamingException e) {
                    throw new AuthenticationException("LDAP: could not list users using " +
                        filter + " on " + baseDN + " (" + (initialBind ? "authenticated" : "anonymous") + ")", e);
                }

                if (missingUidAttributeCount > 0 || nullUidAttributeCount > 0) {
                    Logs.APP_LOG.warn(
                        "The uid attribute '" + uidAttr + "' could not be found on " + missingUidAttributeCount +
                        " users and was null on " + nullUidAttributeCount + " users. " +
                        "These users were ignored.");
                }
                return userNames;
            } finally {
                closeQuietly(results);
            }
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * The bind itself is the password test. A rejected bind (javax.naming.AuthenticationException)
     * gives false, and any other naming error is rethrown as this package's
     * AuthenticationException.
     */
    private boolean checkPassword(String dn, String password) throws AuthenticationException {
        // Create the user's context properly

        InitialDirContext userCtx = null;
        try {
            Hashtable<String, String> env = new Hashtable<String, String>(initialEnv);
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // Creating the context performs the bind; the context is not used afterwards, only
            // closed.
            userCtx = new InitialDirContext(env);
        } catch (javax.naming.AuthenticationException ae) {
            appLog.debug("LDAP: User with dn '" + dn + "' found, but authentication failed.");
            return false;
        } catch (NamingException e) {
            throw new AuthenticationException("LDAP: Initial connect and search successful, but authenticating user as '" + dn + "' failed.", e);
        } finally {
            closeQuietly(userCtx);
        }
        return true;
    }

    /**
     * Without a constraint, returns defaultResult unchanged; a token that is not an LdapAuthTok is
     * denied. Otherwise searches with the constraint filter: match type "any" grants access on any
     * hit, while "user" also requires the first hit's DN to equal the token's DN.
     */
    public boolean hasPermissionToAccess(AuthTok token, boolean defaultResult, RepositoryHandle repository) throws AuthenticationException {
        LdapRepositoryConfigType constraint = repository.getCfg().getLdapConstraint();
        if (constraint == null)
            return defaultResult;
        if (token instanceof LdapAuthTok == false) {
            return false;
        }

        LdapAuthTok tok = (LdapAuthTok) token;
        String repname = repository.getName();
        String repFilter = constraint.getFilter();

        InitialDirContext ctx = null;
        try {
            ctx = makeContext(); // XXX should this context be recycled? do we expect users to encounter rep constraints more than once?
            long t0 = System.currentTimeMillis();
            // The constraint filter may use USERNAME, DN and REP, each escaped.
            String filter = new FilterBuilder(repFilter)
                    .username(tok.username)
                    .dn(tok.dn)
                    .rep(repname)
                    .build();
            SearchResult sr = doSearch(ctx, filter);

            boolean result = false;
            if (sr != null) {
                String matchOn = constraint.getMatchType() == null ? ATTR_MATCH_TYPE_USER : constraint.getMatchType();

                if (ATTR_MATCH_TYPE_ANY.equalsIgnoreCase(matchOn)) {
                    result = true;
                } else {
                    String dn = sr.getName() + "," + baseDN; // XXX sloppy, violates separation of abstraction
                    // Plain string equality, so a DN differing only in case or spacing counts as a
                    // mismatch and denies access.
                    if (dn.equals(tok.dn)) { // XXX shouldn't need this extra check
                        result = true;
                    } else {
                        appLog.warn("LDAP: for some reason, permission check returned different dn: " + tok.dn + " vs " + dn);
                    }
                }
            }
            long t1 = System.currentTimeMillis();
            if (appLog.isDebugEnabled()) {
                appLog.debug("LDAP permission check for " + tok.username + " on " + repname + " in " + (t1 - t0) + "ms");
            }
            return result;
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * Request-based login is not offered here; a token only comes from authenticate or
     * recreateAuth.
     */
    public AuthTok getToken(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

}
