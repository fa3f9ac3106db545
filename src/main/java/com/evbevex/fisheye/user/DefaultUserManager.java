/*
 * Implements the UserManager service. It checks logins against stored password hashes or a
 * pluggable external Auth provider, keeps login state in request attributes, the session and a
 * "remember" cookie backed by LoginCookie rows, and manages built-in groups, admin groups and user
 * records. The provider is held in mAuth, replaced by reload at startup and on config change, and
 * read by most methods, which treat a null mAuth as built-in authentication only. A password login
 * runs getOrImportUser, then the hash or provider check, then doLogin, which writes the cookie and
 * stores a UserLogin under "feuser"; validateCurrentUser, logout and logout2 undo that state.
 * Database work runs inside txTemplate callbacks, methods that change users clear the
 * userCommitterMappings and feUsers caches, and synchroniseUsers, serialised on userSyncMutex,
 * imports, refreshes and deactivates users to match the provider.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.BuiltinGroup;
import com.atlassian.fecru.user.BuiltinGroupDAO;
import com.atlassian.fecru.user.LoginCookieDAO;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.security.password.DefaultPasswordEncoder;
import com.atlassian.security.password.PasswordEncoder;
import com.atlassian.security.random.DefaultSecureRandomService;
import com.atlassian.security.random.SecureRandomService;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.WatchDAO;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.TriggersRemove;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

/**
 * Manages users, groups, logins and passwords.
 * <br>
 * It also synchronises users with the configured authentication provider.
 *
 */
@AvailableToPlugins(UserManager.class)
@Service("userManager")
// its start reads the database (the admins named in config.xml), so the database starts first
@DependsOn("dbControlFactory")
public class DefaultUserManager implements UserManager {
    /**
     * Snapshot of a login that clearLoginTokens has just cleared, stored in the session under
     * LASTUSER_SESSION_KEY. logout2 reads it back and only acts while it is younger than two
     * minutes. It implements Serializable because it is kept as a session attribute.
     */
    public static class LastLogin implements Serializable {
        public final String username;
        /**
         * Milliseconds since the epoch at construction; logout2 adds 120000 to it to get the
         * cut-off time for a level-two logout.
         */
        public final long tsCreated = System.currentTimeMillis();

        public LastLogin(String username) {
            this.username = username;
        }
    }

    /**
     * Session attribute key, built from the UserManager interface name so that it does not collide
     * with attributes set by other code.
     */
    private static final String LASTUSER_SESSION_KEY = UserManager.class.getName() + ".LAST_USER";

    /**
     * Cookie max age in seconds, as Cookie.setMaxAge expects: 365 days × 24 hours × 3600 seconds =
     * 31536000.
     */
    private static final int REMEMBERME_COOKIE_AGE = 31536000; // 1 year    
    /**
     * One instance shared by all callers; makeSecureRnd synchronises on it around each nextBytes
     * call.
     */
    private static final SecureRandomService RANDOM = DefaultSecureRandomService.getInstance();

    // initialise the random service early
    static {
        // The single byte drawn here is thrown away; only the side effect on the service matters.
        RANDOM.nextBytes(new byte[1]);
    }

    /**
     * Number of random bytes behind each login cookie id and pre-cooked URL token made by
     * makeSecureRnd(); after hex encoding this gives 32 characters.
     */
    private static final int NRANDOM_BYTES = 16;

    private final LoginCookieDAO loginCookieDAO;
    private final WatchDAO watchDAO;
    private final BuiltinGroupDAO builtinGroupDAO;
    private final UserDAO userDAO;
    private final TxTemplate txTemplate;
    private final AdminUserConfig adminUserConfig;
    private final PasswordEncoder passwordEncoder;
    /**
     * Consulted by validateCurrentUser to decide whether the request warrants asking the provider
     * again.
     */
    private final AuthenticationController authenticationController;

    /**
     * Created in the constructor, told about each new provider by reload, and stopped by
     * stopUserSync when the bean is destroyed.
     */
    private UserSynchroniser userSync;
    /**
     * Current external authentication provider, or null when none is configured. reload swaps it
     * and many methods read it without a lock, so a method that needs one provider across several
     * calls should copy it to a local first, as synchroniseUsers does.
     */
    private Auth mAuth;
    /**
     * True only while mAuth is non-null and its getAutoAdd() is true. It gates creating local
     * users for names the provider accepts but the database does not know.
     */
    private boolean mAutoImport = false;
    private final AuthenticationFactory authFactory;

    /**
     * Injected through a setter rather than the constructor; only deactivateUser with
     * removeUserMappings set uses it.
     */
    private CommitterUserMappingManager committerUserMappingManager;
    private final RootConfig rootConfig;
    private final LicenseManager licenseManager;


    /**
     * Used to synchronize importing and reloading of users
     */
    private final Object userSyncMutex = new Object();

    /**
     * Used to synchronize count checking and updates to the crucible enabled field or users.
     */
    private final Object countCrucibleUserMutex = new Object();


    /**
     * Only stores collaborators and reads the admin user config; no provider is loaded yet,
     * because that happens in loadAuthAndStartUserSync after injection completes.
     */
    @Autowired
    public DefaultUserManager(LoginCookieDAO loginCookieDAO, WatchDAO watchDAO, BuiltinGroupDAO builtinGroupDAO, UserDAO userDAO,
                              TxTemplate txTemplate, RootConfig rootConfig, AuthenticationFactory authFactory,
                              QuartzManager quartzManager, LicenseManager licenseManager,
                              @Qualifier("salAuthenticationController") AuthenticationController authenticationController) throws ConfigException {
        this.loginCookieDAO = loginCookieDAO;
        this.watchDAO = watchDAO;
        this.builtinGroupDAO = builtinGroupDAO;
        this.userDAO = userDAO;
        this.txTemplate = txTemplate;
        this.rootConfig = rootConfig;
        this.licenseManager = licenseManager;
        this.authenticationController = authenticationController;
        this.adminUserConfig = rootConfig.getAdminUserManager();
        this.authFactory = authFactory;
        this.passwordEncoder = DefaultPasswordEncoder.getDefaultInstance();
        this.userSync = new UserSynchroniser(quartzManager);
    }

    @PostConstruct
    void loadAuthAndStartUserSync() throws ConfigException {
        // reload must run before upgradeData, since removeDeletedAdminGroups asks mAuth for the
        // external group names; with mAuth still null every external admin group would look
        // deleted.
        reload(rootConfig.getConfig());
        upgradeData();
    }

    @PreDestroy
    private void stopUserSync() {
        // Guards against a null userSync so shutdown cannot fail on a half-built bean.
        if (userSync != null) {
            userSync.stop();
        }
    }

    @Autowired
    public void setCommitterUserMappingManager(CommitterUserMappingManager committerUserMappingManager) {
        // Setter injection for a collaborator used only when deactivating users with their
        // committer mappings.
        this.committerUserMappingManager = committerUserMappingManager;
    }

    /* Does nothing */
    public void notifyLicenseUpdate() {
    }

    /**
     * Groups are checked before users; each step saves config.xml only when it actually removed
     * something, so a clean start writes nothing.
     */
    private void upgradeData() throws ConfigException {
        // Remove any deleted groups that still have admin permissions.
        removeDeletedAdminGroups();

        // Remove any deleted users that still have admin permissions.
        removeDeletedAdminUsers();
    }

    /**
     * Drops from the admin user set every name that has no active user in the database, which
     * includes deactivated users. Example: admins {alice, bob} with bob deactivated leaves {alice}
     * and one save.
     */
    private void removeDeletedAdminUsers() throws ConfigException {
        // Remove any deleted users from admin permissions set in the config.
        Set<String> adminUsers = adminUserConfig.getUserSet();
        boolean configChanged = false;
        
        for (String adminUser : adminUsers) {
            // getActiveByUsername returns null for both unknown and inactive names, so either case
            // revokes admin rights.
            if (userDAO.getActiveByUsername(adminUser) == null) {
                Logs.APP_LOG.info("Removing admin privileges for deleted user " + adminUser);
                adminUserConfig.removeUser(adminUser);
                configChanged = true;
            }
        }

        if (configChanged) {
            // One save after the loop rather than one per removed user.
            saveAdminUserConfig();
        }
    }

    /**
     * An admin group survives if it is either a built-in group or a name the provider lists.
     * Example: admin groups {devs, old}, built-in {devs}, external [qa] removes old and saves
     * once.
     */
    private void removeDeletedAdminGroups() throws ConfigException {
        // Remove any renamed or deleted groups from admin permissions set in the config.
        Set<String> adminGroups = adminUserConfig.getGroupSet();
        boolean configChanged = false;
        
        try {
            // Fetched once before the loop; it is an empty list when there is no provider or it
            // has no group support, so then only built-in groups keep their admin rights.
            List<String> externalGroupNames = getExternalGroupNames();

            for (String adminGroup : adminGroups) {
                if (!builtinGroupDAO.groupExists(adminGroup) &&
                        !externalGroupNames.contains(adminGroup)) {
                    Logs.APP_LOG.info("Removing admin privileges for deleted group " + adminGroup);
                    adminUserConfig.removeGroup(adminGroup);
                    configChanged = true;
                }
            }
        } catch (DbException e) {
            // getExternalGroupNames turns provider failures into DbException. When that happens
            // nothing is removed, configChanged stays false and startup carries on with the admin
            // groups unchanged.
            Logs.APP_LOG.warn("Unable to remove any deleted admin groups: " + e.getMessage());
            Logs.APP_LOG.debug(e.getMessage(), e);
        }

        if (configChanged) {
            saveAdminUserConfig();
        }
    }

    /**
     * Turns an IOException from writing the admin config into the ConfigException that the startup
     * path declares.
     */
    private void saveAdminUserConfig() throws ConfigException {
        try {
            adminUserConfig.save();
        } catch (IOException e) {
            throw new ConfigException("Failed to save config.xml", e);
        }
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void reload(ConfigDocument.Config config) throws ConfigException {
        // The old provider is closed and the fields reset first, so a failure in getAuth below
        // leaves no closed provider still in use.
        if (mAuth != null) {
            mAuth.close();
            mAuth = null;
            mAutoImport = false;
        }

        this.mAuth = authFactory.getAuth(config.getSecurity());
        // Example: a provider whose getAutoAdd() is false gives false here; when the factory
        // returns null, mAutoImport is false and only built-in logins work.
        mAutoImport = mAuth != null && mAuth.getAutoAdd();
        // Called even when mAuth is null, so the synchroniser always sees the current provider,
        // including its absence.
        userSync.authChanged(mAuth);
    }

    /**
     * Returns the current user, clearing their login if they no longer exist in FishEye's database
     * or are no longer valid with the configured authentication provider.
     *
     * @param req the current HTTP servlet request
     * @param resp The current HTTP servlet response
     * @return The user currently logged in to the system, or null if no such user exists.
     */
    public UserLogin validateCurrentUser(HttpServletRequest req, HttpServletResponse resp) {
        // Starts from the UserLogin stored by a previous login, looking first in the request
        // attributes and then in the session.
        UserLogin userLogin = getCurrentUser(req);
        try {
            // A user removed from the database since logging in loses the session state and
            // remember cookie at once.
            if (userLogin != null && !userExists(userLogin.getUserName())) {
                // clear logins and return null;
                clearLoginTokens(userLogin, req, resp);
                return null;
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("Problem logging user out", e);
            return null;
        }

        // Example: a built-in login while an external provider is configured has a different auth
        // type, so it is returned without asking the provider, which could not vouch for it.
        if (userLogin != null && mAuth != null && userLogin.getAuthTok().getAuthType() != mAuth.getAuthType()) {
            // the user logged in with a different auth type, leave them as they are
            return userLogin;
        }

        // Only re-validate the user with the auth provider when authentication should be attempted
        if (userLogin != null && mAuth != null && authenticationController.shouldAttemptAuthentication(req)) {
            AuthTok authTok = userLogin.getAuthTok();
            // On a negative answer, or on a provider error that isUserStillValid turns into false,
            // the login is cleared. Errors while clearing are only logged and null is still
            // returned.
            if (!isUserStillValid(req, resp, userLogin, authTok)) {
                // clear logins and return null;
                try {
                    clearLoginTokens(userLogin, req, resp);
                } catch (DbException e) {
                    Logs.APP_LOG.warn("Problem logging user out", e);
                }
                return null;
            }
        }

        return userLogin;
    }

    /**
     * Checks with the current auth provider whether the request's user is still valid.
     *
     * @param request The HTTP servlet request
     * @param response The HTTP servlet response
     * @param userLogin The current user login
     * @param authTok The authToken for authentication
     * @return true if the user is still valid, false otherwise
     */
    private boolean isUserStillValid(HttpServletRequest request, HttpServletResponse response, UserLogin userLogin, AuthTok authTok) {
        // Treats a communication failure as "no longer valid", so a provider outage logs users out
        // on their next checked request instead of letting them through.
        try {
            return mAuth.isRequestUserStillValid(userLogin, authTok, request, response);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Problem communicating with the authentication provider " + authTok.getAuthType(), e);
            return false;
        }
    }

    /**
     * Request attributes come first because pre-cooked URL and delegated logins put the UserLogin
     * there. getSession(false) avoids creating a session just to look for one.
     */
    public UserLogin getCurrentUser(HttpServletRequest req) {
        UserLogin user = (UserLogin) req.getAttribute("feuser");
        if (user != null)
            return user;
        HttpSession session = req.getSession(false);
        if (session == null)
            return null;
        return (UserLogin) session.getAttribute("feuser");
    }

    /**
     * Same lookup as the request-based variant, but through JSP scopes. Reading SESSION_SCOPE
     * throws IllegalStateException when there is no session, which is treated as no user.
     */
    public UserLogin getCurrentUser(JspContext ctx) {
        // request scope
        UserLogin user = (UserLogin) ctx.getAttribute("feuser", PageContext.REQUEST_SCOPE);
        if (user != null)
            return user;
        // session scope
        try {
            user = (UserLogin) ctx.getAttribute("feuser", PageContext.SESSION_SCOPE);
        }
        catch (IllegalStateException e) {
            // no session available,
            // just swallow the exception
        }
        return user;
    }


    /**
     * Returns the pre-cooked URL cookie (type 2) for the current user, reusing an existing one for
     * the same uri and allowRecursive flag, or creating one with a fresh random token. It returns
     * null when nobody is logged in.
     */
    public LoginCookie preCookUrl(HttpServletRequest req, String uri, boolean allowRecursive) {
        final UserLogin userLogin = getCurrentUser(req);
        if (userLogin == null)
            return null;


        // The lookup and the possible insert share one transaction, so they see the same set of
        // the user's cookies.
        return txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                User user = userDAO.getByUsername(userLogin.getUsername());
                // Only the first match is used; the argument 2 selects pre-cooked URL cookies, the
                // same type number that doLogin and logout2User use.
                Iterator<LoginCookie> cookiesIt = loginCookieDAO.findCookies(user, null, 2, uri, allowRecursive).iterator();
                if (cookiesIt.hasNext())
                    return cookiesIt.next();

                return loginCookieDAO.addCookie(
                    LoginCookie.createPreCookedUrlCookie(user, makeSecureRnd(), uri, allowRecursive));
            }
        });
    }

    public UserLogin login(HttpServletRequest req, HttpServletResponse resp, String username, String password, boolean rememberme) throws LicensePolicyException {
        // A null or empty password is rejected before any lookup, so no provider is asked and the
        // failed-attempt counter is not touched.
        if (password == null || "".equals(password))
            return null;
        return loginWithSanitizedUserName(req, resp, UserUtils.sanitize(username), password, rememberme);
    }


    /**
     * Returns false for a null name and for unknown or inactive users, so callers cannot tell
     * those cases apart from an account under the limit.
     */
    public boolean hasUserExceededLoginAttempts(String userName) {
        if(userName != null){
            User user = getActiveUser(UserUtils.sanitize(userName));
            if(user != null){
                return user.hasExceededMaxFailedLoginAttempts();
            }
        }
        return false;
    }

    /**
     * We handle 2 login cases. The 1st is the local built-in FishEye auth method, where the local database
     * provides passwords. The 2nd is the configured external auth provider, which checks the password.
     *
     * @param username this parameter is assumed to be already sanitized.
     */
    private UserLogin loginWithSanitizedUserName(
            HttpServletRequest req, HttpServletResponse resp, String username, String password, boolean rememberMe) throws LicensePolicyException {
        // For a name not yet in the database, getOrImportUser already asks the provider once to
        // import the user, and the external branch below asks it again to check the password.
        User user = getOrImportUser(req, resp, username, password);
        if (user == null) {
            Logs.APP_LOG.debug("Login: could not get or import user \"" + username + "\"");
            return null;
        }
        if (!user.isActive()) {
            Logs.APP_LOG.debug("Login: you are not yet authorized to login in " +AppConfig.getProductName()+
                               ". This can be easily fixed by contacting your system administrator.");
            return null;
        }
        // The lockout check comes before the password check, so a locked account gets no further
        // failed attempts counted and no password check runs.
        if(user.hasExceededMaxFailedLoginAttempts()){
            req.setAttribute(LOGIN_ERROR, LoginError.EXCEEDED_MAX_LOGIN_ATTEMPTS);
            Logs.APP_LOG.debug("Login: exceeded max login attempts for \"" + username + "\"");
            return null;
        }
        final AuthTok authTok;
        // Built-in accounts are checked against the stored hash; every other auth type must match
        // the configured provider.
        if (user.getAuthType() == User.AuthType.BUILTIN) {
            final String expectedHash = user.getPasswordHash();
            // An account with no stored hash, such as one imported with a null password, cannot
            // log in with a password, and no failure is counted.
            if (expectedHash == null) {
                return null;
            }

            boolean failed;
            // The current encoder verifies hashes it recognises. Otherwise the stored value is
            // taken as an MD5 hex digest compared case-insensitively, and a match re-encodes the
            // password with the current encoder. The new hash is persisted by updateUser after the
            // success path, so the next login takes the first branch.
            if (passwordEncoder.canDecodePassword(expectedHash)) {
                failed = !isValidPassword(password, expectedHash);
            } else {
                failed = !MD5.hash(password).equalsIgnoreCase(expectedHash);
                if (!failed) {
                    PasswordHelper.encodePassword(user, password);
                }
            }
            if(failed)
            {
                // Each wrong password increments the counter and persists it at once;
                // hasExceededMaxFailedLoginAttempts then blocks further logins once the limit is
                // reached.
                user.incrementAndGetFailedLoginAttempts();
                updateUser(user);
                return null;
            }

            authTok = new BuiltInAuthTok(user);
        } else {
            // Users whose auth type differs from the active provider, or who exist while no
            // provider is configured, cannot log in through it.
            if (mAuth == null || mAuth.getAuthType() != user.getAuthType()) {
                mismatchedAuthTypeWarning(username, user, mAuth);
                return null;
            }

            // authenticate the user
            try {
                authTok = mAuth.authenticate(username, password, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not authenticate user \"" + username + '"', e);
                return null;
            }

            // A null token means the provider rejected the credentials, which counts as a failed
            // attempt like a built-in mismatch.
            if (authTok == null) {
                Logs.APP_LOG.debug("Login: failed password check for \"" + username + "\"");
                user.incrementAndGetFailedLoginAttempts();
                updateUser(user);
                return null;
            }

        }

        // Success clears the failure counter; this update also persists any hash re-encoded above.
        user.setFailedLoginAttempts(0L);
        updateUser(user);
        final LoginCookie lc;
        // The remember-me row must exist before doLogin, which writes its encoded token into the
        // browser cookie.
        lc = createRememberMeCookie(user, rememberMe);
        return doLogin(req, resp, user, authTok, lc);
    }


    /**
     * Creates a cookie for "remember me" logins, or returns null if none was requested.
     */
    LoginCookie createRememberMeCookie(@Nonnull final User user, boolean rememberMe) {
        if (!rememberMe)
            return null;
        return txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                return loginCookieDAO.addCookie(LoginCookie.createRememberMeCookie(user, makeSecureRnd()));
            }
        });
    }

    /**
     * Logs both types so mismatches after a provider change can be traced; a null provider is
     * printed as "null".
     */
    private void mismatchedAuthTypeWarning(String username, User user, Auth authToken) {
        Logs.APP_LOG.warn(String.format("cannot authenticate user \"%s\" because user's auth type [%s] is not " +
                                        "configured, and is logging in with auth type [%s]", username, user.getAuthType(),
                authToken == null ? "null" : authToken.getAuthType()));
    }

    /**
     * logs in the user, can fail if the cookie given is not valid.
     */
    public UserLogin login(final HttpServletRequest req, final HttpServletResponse resp, final LoginCookieToken given) {
        // Checks a presented cookie token in three steps: the user by name in any state, the
        // stored cookie by login id, then whether that cookie matches the token and request. Any
        // failure gives null.
        if (given == null)
            return null;

        LoginCookie expected = txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                User user = userDAO.getByUsername(given.getUsername());
                if (user == null)
                    return null;

                LoginCookie loginCookie = loginCookieDAO.findCookie(user, given.getLoginId());
                if (loginCookie == null)
                    return null;

                // A mismatch is logged with the username, remote address and requested URI.
                if (!loginCookie.matches(given, req)) {
                    Logs.APP_LOG.info(String.format("attempt to login using expired/invalid token \"%s\" from %s to URL %s", given.getUsername(), req.getRemoteAddr(), req.getRequestURI()));
                    return null;
                }
                return loginCookie;
            }
        });

        if (expected == null)
            return null;

        // The cookie lookup above ignores whether the user is active; this step refuses cookies of
        // deactivated users.
        User user = getActiveUser(expected.getUser().getUsername());
        if (user == null)
            return null;

        AuthTok auth = null;
        // Built-in users need no provider to rebuild their token; the matching cookie alone
        // authenticates them.
        if (user.getAuthType() == User.AuthType.BUILTIN) {
            auth = new BuiltInAuthTok(user);
        }
        else {
            if (mAuth == null || mAuth.getAuthType() != user.getAuthType()) {
                mismatchedAuthTypeWarning(user.getUsername(), user, mAuth);
                return null;
            }


            try {
                // External users get a fresh token from the provider by name. A communication
                // error leaves auth null and is handled like a refusal, so the user must log in
                // with a password again.
                auth = mAuth.recreateAuth(user.getUsername());
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Communication error with " + mAuth.getAuthType(), e);
            }
            if (auth == null) {
                Logs.APP_LOG.info(String.format("cannot re-authenticate user \"%s\". They will need to login again", user.getUsername()));
                return null;
            }
        }

        // Passing the stored cookie lets doLogin re-send a type 1 cookie for another year, or keep
        // a type 2 login to this request only.
        return doLogin(req, resp, user, auth, expected);
    }

    /**
     * get (and possibly import) a user using the delegated-auth mechanism.
     *
     * @param authTok the auth provider's token for the request
     * @return the fisheye user matching the auth token, or null if no suitable user can be found
     */
    private User getOrImportDelegatedUser(AuthTok authTok) throws LicensePolicyException {
        // Looks up the active user by the sanitised token name and creates one only when
        // auto-import is on; otherwise a token for an unknown name gives null.
        User user = getActiveUser(UserUtils.sanitize(authTok.getUsername()));
        if (user == null && mAutoImport) {
            user = importUser(authTok);
        }
        return user;
    }

    private User getOrImportUser(
            HttpServletRequest req, HttpServletResponse resp,
            String uname, String password) throws LicensePolicyException {
        // The name is sanitised here even though login already did so, because getOrImportUser
        // takes a raw name from its caller.
        uname = UserUtils.sanitize(uname);

        User user = getActiveUser(uname);
        // The provider is consulted only for names not active locally; known users are returned
        // without a password check, which the caller does next.
        if (user == null && mAuth != null) {
            Logs.APP_LOG.debug("Login: attempting to import user \"" + uname + "\"");
            // try with auth
            AuthTok authTok = null;
            try {
                authTok = mAuth.authenticate(uname, password, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not authenticate user \"" + uname + '"', e);
            }
            if (authTok != null) {
                // When the provider reports a different canonical name than the one typed, the
                // active user under that name is used instead.
                if (!uname.equals(UserUtils.sanitize(authTok.getUsername()))) {
                    user = getActiveUser(UserUtils.sanitize(authTok.getUsername()));
                }
                // Auto-import needs both a missing local user and mAutoImport; otherwise null is
                // returned and the login fails.
                if (user == null && mAutoImport) {
                    user = importUser(authTok);
                }
            }
        }
        return user;
    }

    User importUser(final AuthTok authTok) throws LicensePolicyException {
        // The name is taken from the token, not from the login form, so the stored name is the
        // provider's.
        String sanitizedUserName = UserUtils.sanitize(authTok.getUsername());
        // The literal "$admin$" name is never imported, neither here nor through
        // getExternalUserNamesSanitized during synchronisation.
        if (isPasswordAdminSpecialUserName(sanitizedUserName)) {
            Logs.APP_LOG.warn("Ignoring user in the import process because of invalid user name: '" + sanitizedUserName + '\'');
            return null;
        }

        Logs.APP_LOG.info("auto-import user: \"" + sanitizedUserName + '\"');
        final User user = new User(sanitizedUserName);
        user.setEmail(authTok.getEmail());
        user.setDisplayName(authTok.getDisplayName());
        // The new user takes the auth type of the provider that vouched for it, so later logins go
        // through the external branch.
        user.setAuthType(mAuth.getAuthType());

        // Passing a null password stores a null hash, and the user still goes through the licence
        // limit, the existence check and Crucible enabling in addUserImpl.
        return addUserImpl(user, null);
    }

    /**
     * Given an {@link AuthTok} of an existing active user, refresh the user's {@code displayName},
     * {@code email}, and {@code authType} from it.
     *
     * @param pAuthTok the token of the user to reimport
     * @return the new, reimported user
     */
    private User reimportUser(final AuthTok pAuthTok) throws LicensePolicyException {
        Logs.APP_LOG.info("auto-reimport user: \"" + pAuthTok.getUsername() + '\"');
        // Fetches the existing active row by sanitised name and overwrites its email, display name
        // and auth type from the token, then saves through updateUser.
        final User user = getActiveUser(UserUtils.sanitize(pAuthTok.getUsername()));

        // we update all of the values from the token
        user.setEmail(pAuthTok.getEmail());
        user.setDisplayName(pAuthTok.getDisplayName());
        user.setAuthType(mAuth.getAuthType());

        updateUser(user);
        return user;
    }

  
    /**
     * Synchronises users with the authentication provider, reimporting existing users if the provider
     * refreshes existing users.
     *
     * @throws Exception if there was a problem resyncing users
     */
    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void synchroniseUsers() throws Exception {
        // Reads the provider's isRefreshExistingUsers setting and delegates, so a scheduled run
        // follows the provider's own configuration.
        synchroniseUsers(getAuthenticationProvider().isRefreshExistingUsers());
    }

    /**
     * Synchronises users with the authentication provider: deactivates users it no longer knows,
     * imports new ones and optionally reimports existing ones.
     *
     * @param reimportExistingUsers if <code>true</code>, existing active users will be reimported as well as new ones.
     * @throws Exception if there was a problem synchronsing users
     */
    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void synchroniseUsers(boolean reimportExistingUsers) throws Exception {
        // Serialise synchronisation with other imports and reloads.
        synchronized (userSyncMutex) {
            // A local copy keeps one provider for the whole pass even if reload replaces the field
            // meanwhile.
            Auth auth = this.mAuth;
            if (auth == null) // may have been nulled out by a concurrent reload
                return;
            Set<String> externalSanitizedNames = getExternalUserNamesSanitized(auth);
            // An empty answer from the provider never deactivates anyone, so an unreachable or
            // empty directory cannot wipe out the local users.
            if (!externalSanitizedNames.isEmpty()) {
                Logs.APP_LOG.info("resynchronising users with " + auth.getAuthType());
                List<String> knownUserNames = getAllActiveUsernames();
                // iterate over active FE users, deactivate any who are not known to this auth provider
                for (String feUserName : knownUserNames) {
                    // don't use sanitized usernames ...
                    if (!externalSanitizedNames.contains(UserUtils.sanitize(feUserName))) {
                        User feUser = getActiveUser(feUserName);
                        // Only users owned by this provider are deactivated; built-in users and
                        // users of other auth types stay active even if the provider does not know
                        // them.
                        if (feUser.getAuthType() == auth.getAuthType()) {
                            deactivateUser(feUser);
                            Logs.APP_LOG.info("deactivated user \"" + feUserName + '\"');
                        }
                    }
                }
                AuthTok authTok;
                // Per-name outcome: an unknown name with a token is imported; a name owned by
                // another auth type is skipped with a warning; a known user without a token is
                // deactivated; otherwise the user is reimported only when reimportExistingUsers is
                // true.
                for (String userName : externalSanitizedNames) {
                    User feUser = getActiveUser(userName);
                    try {
                        authTok = auth.recreateAuth(userName);
                    } catch (AuthenticationException e) {
                        Logs.APP_LOG.error("Error communicating with " + auth.getAuthType() + ". Skipping to the next user ...", e);
                        // A communication failure skips just this name, so one bad lookup does not
                        // abort the rest of the pass.
                        continue;
                    }

                    if (feUser == null) {
                        if (authTok != null) {
                            importUser(authTok);
                        }
                        else
                            Logs.APP_LOG.debug(userName + " does not exist in FishEye/Crucible nor does it have access via: " + auth.getAuthType() + " hence will not be imported.");
                    } else if (feUser.getAuthType() != auth.getAuthType()) {
                        Logs.APP_LOG.warn(String.format("Could not import user \"%s\". User already exists on %s", userName, feUser.getAuthType()));
                    } else if (authTok == null) {  // Disabled in external auth provider
                        // The user is no longer valid in the external auth provider, so deactivate them.
                        deactivateUser(feUser);
                    } else if (reimportExistingUsers) {
                        reimportUser(authTok);
                    }
                }
            } else {
                Logs.APP_LOG.info(String.format("not resynchronising users: no users found on %s server", auth.getAuthType()));
            }
        }
    }

    /**
     * Sanitises every name the provider lists and drops "$admin$" with a warning. The Guava views
     * are lazy and run during copyOf, so each name is sanitised once. ImmutableSet keeps the first
     * occurrence in provider order, and names that sanitise to the same string become one entry.
     */
    Set<String> getExternalUserNamesSanitized(Auth auth) throws AuthenticationException {
        return ImmutableSet.copyOf(Iterables.filter(Iterables.transform(auth.listUserNames(),
                new Function<String, String>() {
                    @Override
                    public String apply(String userName) {
                        return UserUtils.sanitize(userName);
                    }
                }),
                new Predicate<String>() {
                    @Override
                    public boolean apply(@Nonnull String sanitized) {
                        if (!isPasswordAdminSpecialUserName(sanitized)) {
                            return true;
                        } else {
                            Logs.APP_LOG.warn("Ignoring user with invalid name: '" + sanitized + '\'');
                            return false;
                        }
                    }
                }));
    }

    /**
     * Try to find a FishEye user corresponding to the auth info in the current request. If this user cannot be found,
     * return {@code null}.
     *
     * @param request  the request
     * @param response the response
     * @return the fisheye user matching the request's auth info
     */
    public UserLogin tryRequestDelegatedLogin(HttpServletRequest request, HttpServletResponse response) throws LicensePolicyException {
        // Without a provider there is no delegated token to read.
        if (mAuth == null)
            return null;

        AuthTok authTok = null;
        try {
            // Asks the provider for a token carried by the request itself, so no password is
            // involved. Errors are logged and end in null.
            authTok = mAuth.getToken(request, response);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Could not retrieve the authentication token", e);
        }
        if (authTok == null)
            return null;

        User feUser = getOrImportDelegatedUser(authTok);
        if (feUser == null) {
            return null;
        }
        // A local user owned by another auth type is refused even when the provider recognises the
        // name.
        if (mAuth.getAuthType() != feUser.getAuthType()) {
            mismatchedAuthTypeWarning(feUser.getUsername(), feUser, mAuth);
            return null;
        }

        // No LoginCookie is attached; the login lives in the request attribute and in a session
        // that is created here if needed.
        UserLogin userLogin = new UserLogin(feUser, authTok, null);
        request.setAttribute("feuser", userLogin);
        PreferenceManager.touchCookie(request, response);
        HttpSession session = request.getSession(true);
        session.setAttribute("feuser", userLogin);
        return userLogin;
    }

    public UserLogin createTrustedUserLogin(String username, boolean forceExactMatch, boolean allowAutoAdd)
            throws LicensePolicyException {
        // Tries the exact name first; unless forceExactMatch is set, a miss retries with the
        // sanitised name. Example: "Bob" finds nothing, so the sanitised form of "Bob" is tried
        // next.
        UserLogin trustedUserLogin = createTrustedUserLoginImpl(username, allowAutoAdd);
        if (!forceExactMatch && trustedUserLogin == null) {
            trustedUserLogin = createTrustedUserLoginImpl(UserUtils.sanitize(username), allowAutoAdd);
        }
        return trustedUserLogin;
    }

    public UserLogin createTrustedUserLogin(String username) throws LicensePolicyException {
        // Shorthand for an exact-name lookup that may import the user.
        return createTrustedUserLogin(username, true, true);
    }

    private UserLogin createTrustedUserLoginImpl(String username, boolean allowAutoAdd) throws LicensePolicyException {
        // Active built-in users get a token built from the user alone, with no provider call.
        User user = getActiveUser(username);
        if (user != null && user.getAuthType() == User.AuthType.BUILTIN) {
            return new UserLogin(user, new BuiltInAuthTok(user), null);
        }

        if (mAuth == null)
            return null;

        AuthTok authTok = null;
        try {
            // Everyone else needs the provider to recreate a token by name; null or an error means
            // no login.
            authTok = mAuth.recreateAuth(username);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Communication error with " + mAuth.getAuthType(), e);
        }
        if (authTok == null)
            return null;

        // Unknown names are created only when the caller allows it, and getOrImportDelegatedUser
        // additionally requires mAutoImport.
        if (user == null && allowAutoAdd)
            user = getOrImportDelegatedUser(authTok);

        return null == user ? null : new UserLogin(user, authTok, null);
    }

    public void logout(HttpServletRequest req, HttpServletResponse resp) {
        // clear FishEye's own login state
        UserLogin login = getCurrentUser(req);
        // Local state is cleared first, so the user is logged out here even if the provider call
        // below fails.
        clearLoginTokens(login, req, resp);

        // attempt to log out from the main auth system
        if (login != null && mAuth != null) {
            // Provider logout runs only when there was a login and a provider; failures are logged
            // and ignored.
            try {
                mAuth.logout(login, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not logout the user", e);
            }
        }

    }

    private void clearLoginTokens(UserLogin login, HttpServletRequest req, HttpServletResponse resp) {
        // Removes every trace of the login for this request: request and session attributes, the
        // interceptor's session key, the browser cookie and the stored cookie row. It records a
        // LastLogin so logout2 can follow up.
        req.removeAttribute("feuser");

        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute("feuser");
            session.removeAttribute(LoginInterceptor.SESSION_KEY);
            if (login != null) {
                LastLogin lastLogin = new LastLogin(login.getUsername());
                // Stored only when a login existed, so logout2 does nothing after a logout without
                // a user.
                session.setAttribute(LASTUSER_SESSION_KEY, lastLogin);
            }
        }

        PreferenceManager.touchCookie(req, resp);

        // An empty value with max age 0 tells the browser to delete the "remember" cookie;
        // newRememberMeHttpCookie uses the same name and path as when it was set.
        Cookie c = newRememberMeHttpCookie(req, "");
        c.setMaxAge(0);
        resp.addCookie(c);

        // Only the cookie row tied to this login is deleted; other remember-me or pre-cooked
        // cookies of the same user remain until logout2User clears them.
        if (login != null && login.getCookie() != null) {
            final LoginCookie lc = login.getCookie();
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) {
                    loginCookieDAO.deleteCookie(lc.getUser(), lc.getLoginId());
                    return null;
                }
            });
        }
    }

    public void logout2(HttpServletRequest req, HttpServletResponse resp, boolean clearRemember, boolean clearPrecooked) {
        // Second-stage logout that can also delete the user's stored cookies, but only right after
        // a normal logout in the same session.
        PreferenceManager.touchCookie(req, resp);

        HttpSession session = req.getSession(false);
        if (session == null)
            return;
        LastLogin lastLogin = (LastLogin) session.getAttribute(LASTUSER_SESSION_KEY);
        if (lastLogin == null)
            return;
        // The marker is removed and the session invalidated even when the two-minute window has
        // passed.
        session.removeAttribute(LASTUSER_SESSION_KEY);
        session.invalidate();

        // 2 minutes
        long expires = lastLogin.tsCreated + 120 * 1000;
        // Example: a LastLogin made at time T allows clearing at T + 90 s, while at T + 150 s the
        // method returns having only invalidated the session.
        if (System.currentTimeMillis() > expires)
            return;

        String username = lastLogin.username;
        Logs.APP_LOG.debug("level2 logout for \"" + username + '\"');
        logout2User(username, clearRemember, clearPrecooked);
    }

    public void logout2User(final String username, final boolean clearRemember, final boolean clearPrecooked) {
        // Deletes the user's stored cookies of the chosen types in one transaction; an unknown
        // username changes nothing.
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                User user = userDAO.getByUsername(username);
                if (user != null) {
                    // type 1: remember-me cookies
                    if (clearRemember)
                        loginCookieDAO.deleteCookies(user, 1);
                    // type 2: pre-cooked URL cookies
                    if (clearPrecooked)
                        loginCookieDAO.deleteCookies(user, 2);
                }
                return null;
            }
        });
    }

    private UserLogin doLogin(HttpServletRequest req, HttpServletResponse resp, User feuser, AuthTok auth, LoginCookie lc) {
        // Cookie type 1 is remember-me and type 2 is pre-cooked URL; a null cookie counts as
        // neither.
        final boolean isRememberme = lc != null && lc.getType() == 1;
        final boolean isPreCooked = lc != null && lc.getType() == 2;
        // Remember-me logins renew the browser cookie for a year; every other login actively
        // expires any stale "remember" cookie.
        if (isRememberme) {
            final String val = lc.getLoginCookieToken().encode();
            Cookie c = newRememberMeHttpCookie(req, val);
            c.setMaxAge(REMEMBERME_COOKIE_AGE);
            resp.addCookie(c);
        } else {
            Cookie c = newRememberMeHttpCookie(req, "");
            c.setMaxAge(0);
            resp.addCookie(c);
        }

        UserLogin user = new UserLogin(feuser, auth, lc);
        // A pre-cooked login is stored only in the request, so it lasts for that request alone and
        // never creates a session.
        if (isPreCooked) {
            // for precooked, we only add the feuser to the request, we don't setup the session for them
            req.setAttribute("feuser", user);
        } else {
            // Normal logins create a session if needed so the login survives later requests.
            PreferenceManager.touchCookie(req, resp);
            HttpSession session = req.getSession(true);
            session.setAttribute("feuser", user);
        }
        return user;
    }

    private static Cookie newRememberMeHttpCookie(HttpServletRequest req, String val) {
        Cookie c = new Cookie("remember", val);
        // HttpOnly keeps the token away from page scripts, and the Secure flag is set only when
        // the request itself came over HTTPS.
        c.setHttpOnly(true);
        if (req.isSecure())
            c.setSecure(true);

        // set the path to the context path, or / if there's no context path
        String ctxPath = req.getContextPath();
        // An empty context path means the root application, so "/" is used; setting and deleting
        // the cookie must use the same path for the browser to match them.
        if (ctxPath.length() == 0)
            ctxPath = "/";
        c.setPath(ctxPath);
        return c;
    }

    public String makeSecureRnd() {
        // Fills NRANDOM_BYTES bytes under the lock and hex-encodes them.
        byte[] b = new byte[NRANDOM_BYTES];
        synchronized (RANDOM) // serialise access to the shared random service
        {
            RANDOM.nextBytes(b);
        }
        return StringUtil.hexEncode(b);
    }

    public String makeSecureRnd(int length) {
        // Draws length bytes, hex-encodes them to twice as many characters and keeps the first
        // length. Example: length 8 gives 8 bytes, 16 hex characters, of which 8 are returned.
        byte[] b = new byte[length];
        synchronized (RANDOM) // serialise access to the shared random service
        {
            RANDOM.nextBytes(b);
        }
        return StringUtil.hexEncode(b).substring(0, length);
    }


    public List<String> getAllActiveUsernames() {
        // All active usernames as the DAO returns them; synchroniseUsers compares this list
        // against the provider's names.
        return userDAO.listActiveUsernames();
    }

    @Override
    public List<String> getAllFishEyeEnabledUsernames() {
        return userDAO.listFishEyeUsernames();
    }

    public List<String> getAllCrucibleEnabledUsernames() {
        return userDAO.listCrucibleUsernames();
    }

    public List<User> getUsersWithTextPrefix(String prefix) {
        // Default prefix search over all active users, capped at 25 results.
        return getUsersWithTextPrefix(prefix, UserDAO.UserSet.ALL_ACTIVE, 25);
    }

    /**
     * Interplays with {@link UserDAO#list(int, int, UserSearchCriteria)}, then delegates to {@link Page} to properly determine if we have a next page.
     *
     * @param userSearchCriteria the search criteria requested
     * @param pageRequest the requested page
     * @return a page of users
     */
    @Override
    public Page<User> searchUsers(final UserSearchCriteria userSearchCriteria, final PageRequest pageRequest) {
        // Asks for one row more than the page limit; with a limit of 10, receiving 11 rows means a
        // next page exists and the builder drops the extra one.
        final List<User> usersPlusOne = userDAO.list(pageRequest.getStart(), pageRequest.getLimit() + 1, userSearchCriteria);

        return Page.Builder.buildFromLimitPlusOneCollection(usersPlusOne, pageRequest);
    }

    @Override
    public Page<GroupInfo> searchGroups(final GroupSearchCriteria groupSearchCriteria, final PageRequest pageRequest) {
        // Groups are fetched in full, filtered in memory by type and admin flag, and only then cut
        // to the requested page, so the cost grows with the total group count.
        final Collection<GroupInfo> groups = getGroupInfos(groupSearchCriteria).values();
        final Predicate<GroupInfo> filter = Predicates.and(typePredicate(groupSearchCriteria.type()), adminPredicate(groupSearchCriteria.admin()));
        final List<GroupInfo> groupsFiltered = Lists.newArrayList(Iterables.filter(groups, filter));

        return Page.Builder.buildFromAllDataIterable(groupsFiltered, pageRequest);
    }

    private Predicate<GroupInfo> typePredicate(final String type) {
        return new Predicate<GroupInfo>() {
            public boolean apply(GroupInfo groupInfo) {
                // A null type accepts every group. Built-in groups match the built-in auth type's
                // display name and external groups match their source name, both ignoring case. A
                // group that is both matches either name.
                return type == null ||
                        (groupInfo.isBuiltin() && User.AuthType.BUILTIN.getDisplayName().equalsIgnoreCase(type)) ||
                        type.equalsIgnoreCase(groupInfo.getExternalSource());
            }
        };
    }

    private Predicate<GroupInfo> adminPredicate(final Boolean admin) {
        return new Predicate<GroupInfo>() {
            public boolean apply(GroupInfo groupInfo) {
                // A null flag means no admin filter; otherwise the Boolean is unboxed and compared
                // with the group's admin status.
                return admin == null || admin == groupInfo.isAdmin();
            }
        };
    }

    public Iterable<GroupOfUsers> getGroupsWithTextPrefix(String prefix, final int groupLimit, final int usersPerGroupLimit) {
        // Takes at most groupLimit groups matching the prefix, starting at the first.
        Page<GroupInfo> groupInfoPage = searchGroups(GroupSearchCriteria.create().prefix(prefix), PageRequest.create(0, groupLimit));
        // The result is a lazy Guava view, so every iteration re-runs the member lookups for each
        // group.
        return Iterables.filter(Iterables.transform(groupInfoPage.getValues(), new Function<GroupInfo, GroupOfUsers>() {
            @Override
            public GroupOfUsers apply(@Nonnull GroupInfo groupInfo) {
                // Only the first usersPerGroupLimit member names are turned into users through
                // getActiveUser.
                Iterable<User> usersInGroup = Iterables.transform(getUsersInGroup(groupInfo.getName(), PageRequest.create(0, usersPerGroupLimit)).getValues(), new Function<String, User>() {
                    @Override
                    public User apply(@Nonnull String user) {
                        return getActiveUser(user);
                    }
                });

                // if we have no users, then there's no reason to view this group
                return !usersInGroup.iterator().hasNext() ? null : new GroupOfUsers(groupInfo.getName(), usersInGroup);
            }
        }), Predicates.notNull());
    }

    /**
     * Get users of the given set matching the text prefix, up to but not over limit.
     */
    public List<User> getUsersWithTextPrefix(String prefix, UserDAO.UserSet userSet, int limit) {
        // Both the matching rules and the limit come from the DAO's fuzzy search.
        return userDAO.fuzzyFind(prefix, userSet, limit);
    }

    public boolean filterUserByTextPrefix(User user, String prefix) {
        return userDAO.fuzzyPredicate(user, prefix);
    }

    public List<String> getGroupsForUser(String username) {
        // Unknown or inactive users belong to no groups.
        final User user = getActiveUser(username);
        if (user == null) {
            return Collections.emptyList();
        }

        // The TreeSet sorts names and removes duplicates when a name is both a built-in and a
        // provider group.
        Set<String> groups = Sets.newTreeSet(builtinGroupDAO.listGroupNamesForUser(user));
        // Provider groups are added only for users owned by the configured provider and only when
        // it supports groups; a provider error leaves just the built-in groups.
        if (mAuth != null && user.getAuthType() == mAuth.getAuthType() && mAuth.supportsGroups()) {
            try {
                groups.addAll(mAuth.getGroupsForUser(username));
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Problem communicating with " + mAuth.getAuthType(), e);
            }
        }
        return ImmutableList.copyOf(groups);
    }
    
    @Override
    public Page<String> getGroupsForUser(String username, PageRequest pageRequest) {
           final List<String> allGroups = getGroupsForUser(username);
           // The full list is built and then cut to the requested page.
           return Page.Builder.buildFromAllDataIterable(allGroups, pageRequest);
    }

    public boolean isUserInAnyGivenGroup(String username, List<String> groups) {
        List<String> userGroups = getGroupsForUser(username);
        // True when the two lists share at least one name; an empty list on either side gives
        // false.
        return !Sets.intersection(
            Sets.newHashSet(userGroups),
            Sets.newHashSet(groups)).isEmpty();
    }

    private boolean isUserInBuiltinGroup(String group, String username) {
        // Uses getByUsername, so membership is reported for inactive users as well.
        final User user = userDAO.getByUsername(username);
        return user != null && builtinGroupDAO.isUserInGroup(group, user);

    }

    private boolean isUserInAuthGroup(String group, String username) {
        // Without group support, or on a provider error, the answer is false.
        if (mAuth == null || !mAuth.supportsGroups()) {
            return false;
        }
        try {
            return mAuth.isUserInGroup(group, username);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Could not communicate with " + mAuth.getAuthType(), e);
            return false;
        }
    }

    public boolean isUserInGroup(String group, String username) {
        // Built-in membership is checked first; the provider is asked only when that check says
        // no.
        return isUserInBuiltinGroup(group, username) || isUserInAuthGroup(group, username);
    }

    @Override
    public Map<String, GroupInfo> getGroupInfos() {
        // All groups, built-in and external, without filters.
        return getGroupInfos(GroupSearchCriteria.create().all());
    }

    private Map<String, GroupInfo> getGroupInfos(GroupSearchCriteria groupSearchCriteria) {
        LinkedHashMap<String, GroupInfo> result = new LinkedHashMap<String, GroupInfo>();
        // Read once so every entry's admin flag comes from the same snapshot of the admin groups.
        final Set<String> adminGroups = adminUserConfig.getAdminGroupSet();

        if (groupSearchCriteria.returnBuiltIn()) {
            List<String> groupNames = ImmutableList.copyOf(builtinGroupDAO.listGroupNames());
            // Built-in groups go in first; the LinkedHashMap keeps that order ahead of
            // external-only groups.
            for (String name : groupNames) {
                GroupInfo g = new GroupInfo(name);
                g.setBuiltin(true);
                g.setAdmin(adminGroups.contains(name));
                result.put(name, g);
            }
        }

        if (groupSearchCriteria.returnExternal() && mAuth != null && mAuth.supportsGroups()) {
            String authName = mAuth.getAuthType().getDisplayName();
            for (String name : getAuthGroupNames(mAuth, groupSearchCriteria.prefix())) {
                // An external group with the same name as a built-in group reuses the existing
                // entry, which then carries both the built-in flag and the external source.
                GroupInfo g = result.get(name);
                if (g == null) {
                    g = new GroupInfo(name);
                    result.put(name, g);
                }
                g.setExternalSource(authName);
                g.setAdmin(adminGroups.contains(name));
            }
        }
        // The prefix predicate is applied to the whole map, including built-in groups that were
        // listed without a prefix. filterKeys returns a filtered view backed by the map built
        // here.
        return Maps.<String, GroupInfo>filterKeys(result, groupSearchCriteria.getPrefixPredicate());
    }

    private static List<String> getAuthGroupNames(Auth auth, String prefix) {
        // A provider error is logged and yields an empty list, so built-in groups are still
        // returned.
        try {
            return auth.listGroupNames(prefix);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error(
                "Error listing groups for authentication service: " +
                    auth.getAuthType().getDisplayName() + ". " + e.getMessage() +
                    ". External groups not included.", e);
        }
        return Collections.emptyList();
    }

    @Override
    public GroupInfo getGroupInfo(String groupName) {
        // A group counts as existing if it is built in, or if the provider lists it, or both;
        // otherwise null is returned.
        final Optional<BuiltinGroup> builtinGroup = Optional.fromNullable(builtinGroupDAO.getGroupByName(groupName));
        final Optional<User.AuthType> authType = getAuthTypeForGroup(groupName);

        if (!builtinGroup.isPresent() && !authType.isPresent()) {
            return null;
        }

        final GroupInfo groupInfo = new GroupInfo(groupName);
        if (builtinGroup.isPresent()) {
            groupInfo.setBuiltin(true);
        }

        if (authType.isPresent()) {
            groupInfo.setExternalSource(authType.get().getDisplayName());
        }

        // The admin flag comes from the admin config whichever source the group has.
        groupInfo.setAdmin(isAdminGroup(groupName));

        return groupInfo;
    }

    private Optional<User.AuthType> getAuthTypeForGroup(String groupName) {
        if (mAuth != null && mAuth.supportsGroups()) {
            // The group name doubles as a listing prefix, so an exact match must still be checked.
            // Example: "dev" may list dev and developers, and contains("dev") then confirms it.
            final Set<String> groupNames = Sets.newHashSet(getAuthGroupNames(mAuth, groupName));
            if (groupNames.contains(groupName)) {
                return Optional.of(mAuth.getAuthType());
            }
        }
        return Optional.absent();
    }

    @Override
    public List<String> getExternalGroupNames() {
        // Without a provider or its group support this is an empty list.
        if (mAuth != null && mAuth.supportsGroups()) {
            try {
                return Collections.unmodifiableList(mAuth.listGroupNames());
            } catch (AuthenticationException e) {
                // Provider errors are rethrown as DbException, which removeDeletedAdminGroups
                // catches to skip its cleanup.
                throw new DbException(e.getMessage(), e);
            }
        }
        return Collections.emptyList();
    }


    public boolean builtInGroupExists(String groupname) {
        return builtinGroupDAO.groupExists(groupname);
    }

    public void addBuiltInGroup(final String groupname) {
        // The name is checked against GROUPNAME_PATTERN before any database work.
        if (!isGroupNameValid(groupname)) {
            throw new IllegalArgumentException(
                "Invalid group name, allowed characters are: " +
                    "alphanumeric, underscore, at ('@'), dot, dash or backslash");
        }

        txTemplate.execute(
                new TxCallback<Object>() {
                    public Object doInTransaction(TransactionStatus status) {
                        // Adding an existing group is silently ignored, so the call can be
                        // repeated.
                        if (!builtinGroupDAO.groupExists(groupname)) {
                            builtinGroupDAO.addGroup(new BuiltinGroup(groupname));
                        }
                        return null;
                    }
                });
    }

    public void deleteBuiltInGroup(final String groupname) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // The admin config entry is removed even when no built-in group of that name
                // exists.
                BuiltinGroup builtinGroup = builtinGroupDAO.getGroupByName(groupname);
                if (builtinGroup != null) {
                    builtinGroupDAO.deleteGroup(builtinGroup);
                }
                adminUserConfig.removeGroup(groupname);
                return null;
            }
        });
    }

    public void addUserToBuiltInGroup(final String groupName, final String uname) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // Changes the group's user collection inside the transaction; an unknown user or
                // group leaves everything unchanged without error.
                User user = userDAO.getByUsername(uname);
                BuiltinGroup group = builtinGroupDAO.getGroupByName(groupName);
                if (user != null && group != null) {
                    group.getUsers().add(user);
                }
                return null;
            }
        });
    }

    public void removeUserFromBuiltInGroup(final String groupName, final String uname) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // Mirror of addUserToBuiltInGroup: missing user or group is ignored.
                User user = userDAO.getByUsername(uname);
                BuiltinGroup group = builtinGroupDAO.getGroupByName(groupName);
                if (user != null && group != null) {
                    group.getUsers().remove(user);
                }
                return null;
            }
        });
    }

    public List<String> getUsersInGroup(String group) {
        // keep in alphabetical order
        TreeSet<String> result = Sets.newTreeSet(builtinGroupDAO.listUsernamesForGroup(group));
        if (mAuth != null && mAuth.supportsGroups()) {
            try {
                // Provider members are sanitised and kept only if userExists finds them locally;
                // provider errors are logged and the built-in members alone are returned.
                for (String username : mAuth.getUsersInGroup(group)) {
                    String sanitisedName = UserUtils.sanitize(username);
                    if (userExists(sanitisedName)) {
                        result.add(sanitisedName);
                    }
                }
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not list users in group '" + group + '\'', e);
            }
        }
        return new ArrayList<String>(result);
    }

    @Override
    public Page<String> getUsersInGroup(String group, PageRequest pageRequest) {
        // Computes the full sorted list and returns the requested slice of it.
        final List<String> userNamesInGroup = getUsersInGroup(group);
        return Page.Builder.buildFromAllDataIterable(userNamesInGroup, pageRequest);
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void renameUser(final String oldname, final String newname) {
        // Only the new name is sanitised and validated; the old name must match the stored name as
        // given.
        final String sanitizedNewname = UserUtils.sanitize(newname);

        if (!isUserNameValid(sanitizedNewname)) {
            throw new IllegalArgumentException("Invalid user name'" + sanitizedNewname + "', allowed " +
                                               "characters are: " +
                                               "alphanumeric, underscore, at ('@'), dot, dash or backslash");
        }

        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // Both existence checks run inside the transaction, just before UserRenamer
                // changes the rows.
                if (!userExists(oldname)) {
                    throw new DbException("User \"" + oldname + "\" does not exist.");
                }
                if (userExists(sanitizedNewname)) {
                    throw new DbException("User \"" + sanitizedNewname + "\" already exists.");
                }
                UserRenamer renamer = new UserRenamer(loginCookieDAO, userDAO);
                renamer.rename(oldname, sanitizedNewname);
                return null;
            }
        });
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public User addUser(User user, String password) throws LicensePolicyException {
        // The user is sanitised and its name validated before addUserImpl, unlike importUser,
        // which skips the pattern check.
        user = UserUtils.sanitize(user);
        if (!isUserNameValid(user.getUsername())) {
            throw new IllegalArgumentException(
                "Invalid user name '" + user.getUsername() + "'" +
                    " allowed characters are: " +
                    "alphanumeric, underscore, at ('@'), dot, dash or backslash");
        }
        return addUserImpl(user, password);
    }

    private User addUserImpl(final User user, final String password) throws LicensePolicyException {
        try {
        return txTemplate.execute(new TxCallback<User>() {
            @Override
            public User doInTransaction(TransactionStatus status) throws Exception {

                // newUser changes only when an inactive row is reactivated; then the merged
                // instance is returned instead of the argument.
                User newUser = user;

                if (userExists(user.getUsername())) {
                    throw new DbException("User named \"" + user.getUsername() + "\" already exists.");
                }
                final LicenseInfo license = rootConfig.getLicense();
                // A missing licence, or one without a getFisheyeLicense part, refuses every new
                // user.
                if (license == null || license.getFisheyeLicense() == null) {
                    throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". " +
                                                     "Your FishEye license is missing or invalid.");
                }

                if (!license.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                    final int current = licenseManager.getFishEyeUsersCount();
                    final int max = license.getFisheyeLicense().getMaximumNumberOfUsers();
                    // Example: with a maximum of 10 and a current count of 10, the user is
                    // refused; at 9 it is added.
                    if (current >= max) {
                        throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". " +
                                                         "Your license does not permit more than " + max + " users.");
                    }
                }

                // any new users are given fisheye access
                user.setFisheyeEnabled(true);
                // A null password gives a null hash, as importUser relies on.
                PasswordHelper.encodePassword(user, password);

                // It exists, but it is *inactive*, so reactivate the previous user
                final User existingInactiveUser = userDAO.getInactiveByUsername(user.getUsername());
                // Reactivation keeps the old id and user profile, and copies the new data in
                // through the User copy constructor before the merge.
                if (existingInactiveUser != null) {
                    user.setUserProfile(existingInactiveUser.getUserProfile());
                    newUser = userDAO.merge(new User(existingInactiveUser.getId(), user));
                } else {
                    userDAO.create(user);
                }

                // Crucible details
                if (rootConfig.isCrucible() && licenseManager.isFurtherCrucibleUserAllowed()) {
                    try {
                        setCrucibleEnabled(user.getUsername(), true);
                    } catch (LicenseException e) {
                        Logs.APP_LOG.warn("Newly-added user \"" + user.getUsername() + "\" could not be made a Crucible user:" + e.getMessage());
                    }
                }

                // Resets the licence manager's user counts after the insert, so its next count
                // includes the new user.
                licenseManager.resetUserCounts();
                return newUser;
            }
        });
        } catch (RuntimeException e) {
            // the template wraps checked exceptions: hand the licence refusal on as declared
            if (e.getCause() instanceof LicensePolicyException) {
                throw (LicensePolicyException) e.getCause();
            }
            throw e;
        }
    }

    public void changePassword(User user, final String newPassword) {
        // Checks for a null user and name before opening a transaction; the row is then reloaded
        // by name, so the caller's object need not be attached.
        final String username = Preconditions.checkNotNull(user, "user").getUsername();
        Preconditions.checkNotNull(username, "username");
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                final User user = userDAO.getByUsername(username);
                if (null == user) {
                    throw new DbException("User \"" + username + "\" does not exist.");
                }
                PasswordHelper.changePassword(user, newPassword);
                // Deleting every stored cookie ends all remember-me and pre-cooked URL logins made
                // with the old password.
                loginCookieDAO.deleteCookiesForUser(user);
                return null;
            }
        });
    }

    public void requestPasswordReset(User user, final String passwordResetSRnd) {
        final String username = Preconditions.checkNotNull(user, "user").getUsername();
        Preconditions.checkNotNull(username, "username");
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                final User user = userDAO.getByUsername(username);
                if (null == user) {
                    throw new DbException("User \"" + username + "\" does not exist.");
                }
                // Stores the caller's token and the current time on the user; this method does not
                // check the token.
                PasswordHelper.requestPasswordReset(user, passwordResetSRnd);
                return null;
            }
        });
    }

    public void resetPassword(User user, final String newPassword) {
        final String username = Preconditions.checkNotNull(user, "user").getUsername();
        Preconditions.checkNotNull(username, "username");
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                final User user = userDAO.getByUsername(username);
                if (null == user) {
                    throw new DbException("User \"" + username + "\" does not exist.");
                }
                // Besides the new password and a zeroed failure counter, the reset token and its
                // time are cleared, so the token cannot be used twice; all stored cookies are
                // deleted as well.
                PasswordHelper.resetPassword(user, newPassword);
                loginCookieDAO.deleteCookiesForUser(user);
                return null;
            }
        });
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void updateUser(final User user) {
        // Writes the given object through the DAO; the annotation empties both user caches, since
        // fields such as display name and flags may have changed.
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                userDAO.update(user);
                return null;
            }
        });
    }

    public boolean userExists(String username) {
        // Existence as the DAO defines it, used for the duplicate checks in addUserImpl and
        // renameUser.
        return userDAO.exists(username);
    }

    @Override
    public User ensureUserExists(String username) throws NotFoundException {
        // A null name fails fast; a user in any state satisfies the check, since getUser does not
        // filter on active.
        Preconditions.checkNotNull(username);
        User user = getUser(username);
        if (user != null) {
            return user;
        }
        throw new NotFoundException(String.format("User: %s not found", username));
    }

    @Override
    public GroupInfo ensureGroupExists(String groupname) throws NotFoundException {
        // Uses getGroupInfo, so a group present only in the provider also counts.
        GroupInfo group = getGroupInfo(groupname);
        if (group != null) {
            return group;
        }
        throw new NotFoundException(String.format("Group: %s not found", groupname));
    }

    /*
    get the active user with the given name
     */
    public static User getUserByName(String username) {
        // Static access through AppConfig's user manager, for callers that have no injected
        // instance.
        return AppConfig.getsConfig().getUserManager().getActiveUser(username);
    }

    /*
    get the active user with the given name
     */
    public User getActiveUser(String username) {
        // Returns null for deactivated users as well as unknown ones.
        return userDAO.getActiveByUsername(username);
    }

    public User getActiveUser(int userKey) {
        return userDAO.getActiveByUserKey(userKey);
    }

    @Override
    public User getUser(String username) {
        return userDAO.getByUsername(username);
    }

    @Override
    public User getUserById(int userKey) {
        return userDAO.getByUserKey(userKey);
    }

    public List<User> getActiveUsers() {
        return userDAO.listActive();
    }

    @Cacheable(cacheName = "feUsers")
    public List<User> getFishEyeUsers() {
        return userDAO.listFishEyeEnabled();
    }

    public List<User> getCrucibleUsers() {
        return userDAO.listCrucibleEnabled();
    }

    public String getUsernameByEmail(String email) {
        return userDAO.getUsernameByEmail(email);
    }

    public User getImplicitUserForCommitter(String committer) {
        return userDAO.getImplicitUserForCommitter(committer);
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void deleteUser(final User deleteUser) {
        // A hard delete: watches, cookies and built-in memberships go first, then the user row;
        // licence counts are reset and the name leaves the admin config.
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) throws Exception {
                String username = deleteUser.getUsername();
                final User user = userDAO.getByUsername(username);
                if (user != null) {
                    watchDAO.removeWatchesForUser(user);
                    loginCookieDAO.deleteCookiesForUser(user);
                    builtinGroupDAO.removeUserFromAllGroups(user);
                }
                userDAO.delete(username);
                licenseManager.resetUserCounts();
                adminUserConfig.removeUser(username);
                return null;
            }
        });
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public boolean deleteUserAndRemoveCommitterMappings(final String username) {
        // Despite the name this deactivates the user and drops committer mappings. It returns true
        // even when no active user had that name.
        User user = getActiveUser(username);
        if (user != null)
            deactivateUser(user, true); // soft delete
        return true;
    }

    @Override
    public boolean deleteMultipleUsersAndRemoveCommitterMappings(List<String> usernames) {
        // Only a null list fails; an empty list gives true.
        boolean deleteSuccess = (usernames != null);
        if (deleteSuccess) {
            for (String username : usernames) {
                deleteSuccess &= deleteUserAndRemoveCommitterMappings(username);
            }
        }
        return deleteSuccess;
    }

    public void deactivateUser(User deactivateUser) {
        // Deactivates without touching committer mappings.
        deactivateUser(deactivateUser, false);
    }

    @TriggersRemove(
            cacheName = {"userCommitterMappings", "feUsers"},
            removeAll = true
    )
    public void deactivateUser(final User deactivateUser, final boolean removeUserMappings) {
        txTemplate.execute(new TxCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) throws Exception {
                String username = deactivateUser.getUsername();
                final User user = userDAO.getByUsername(username);
                if (user != null) {
                    // Clears the same dependent data as deleteUser, but the DAO marks the user
                    // inactive instead of deleting the row, so addUserImpl can later reactivate it
                    // with its profile.
                    watchDAO.removeWatchesForUser(user);
                    loginCookieDAO.deleteCookiesForUser(user);
                    builtinGroupDAO.removeUserFromAllGroups(user);
                }
                userDAO.deactivate(username);
                licenseManager.resetUserCounts();
                adminUserConfig.removeUser(username);

                if (removeUserMappings)
                    committerUserMappingManager.deleteAllForUser(user.getUsername());

                Logs.APP_LOG.info("'" + username + "' has been deactivated in FishEye.");
                return null;
            }
        });
    }

    public boolean hasPermissionToAccess(final Principal user, final RepositoryHandle handle) {
        // anonymous users have permission based on the flags in the config and the repository
        if (Principal.Anonymous.isAnon(user)) {
            return rootConfig.isAnonAccessAllowed() && handle.getCfg().isAnonAccessAllowed();
        }
        // logged-in users can access repositories that allow anonymous access
        else if (!Principal.Anonymous.isAnon(user) && handle.getCfg().isAnonAccessAllowed()) {
            return true;
        } else if (Principal.SuperUser.isSuperUser(user)) {
            return true;
        }
        // at this point we have an actual user

        // without an auth provider, logged-in access is enough
        if (mAuth == null && handle.getCfg().isLoggedInAccessAllowed()) {
            return true;
        }

        final AuthTok authTok = ((UserLogin) user).getAuthTok();
        try {
            // The final decision belongs to the user's token, which is handed a callback that
            // checks the repository's allowed groups first and then the provider's own access
            // rule.
            return authTok.hasPermissionToAccess(handle, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // users in an allowed group have access
                    if (isUserInAnyGivenGroup(user.getUserName(), handle.getCfg().getAllowedGroups())) {
                        return true;
                    }

                    return mAuth != null &&
                           mAuth.hasPermissionToAccess(authTok, handle.getCfg().isLoggedInAccessAllowed(), handle);
                }
            });
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Could not check whether the user '" + user + "' has access to " + handle.getName(), e);
            return false;
        }
    }

    public boolean isCrucibleEnabled(final String username) {
        // Unknown and inactive users count as not enabled.
        User user = getActiveUser(username);
        return user != null && user.isCrucibleEnabled();
    }

    public void setCrucibleEnabled(final String username, final boolean enable) throws LicenseException {
        if (rootConfig.isCrucible()) {
            // The mutex keeps the count check and the flag change of one call from interleaving
            // with another call on this instance, so two concurrent enables cannot both pass the
            // last free place.
            synchronized (countCrucibleUserMutex) {
                try {
                    txTemplate.execute(new TxCallback<Void>() {
                        @Override
                        public Void doInTransaction(TransactionStatus status) throws Exception {
                            User user = userDAO.getActiveByUsername(username);
                            if (user == null) {
                                return null;
                            }

                            // Setting the flag to its current value, or naming an unknown or
                            // inactive user, changes nothing.
                            if (user.isCrucibleEnabled() == enable) {
                                return null;
                            }

                            if (!enable) {
                                user.setCrucibleEnabled(false);
                            } else {
                                final LicenseInfo license = rootConfig.getLicense();

                                if (!license.getCrucibleLicense().isUnlimitedNumberOfUsers()) {
                                    final int current = userDAO.countCrucibleUsers();
                                    final int max = license.getCrucibleLicense().getMaximumNumberOfUsers();

                                    // Example: a limit of 5 with 5 enabled users refuses the
                                    // sixth; disabling never checks the licence.
                                    if (current >= max) {
                                        throw new LicenseException("You have reached your maximum of " + max + " Crucible users.");
                                    }
                                }

                                user.setCrucibleEnabled(true);
                            }

                            return null;
                        }
                    });
                } finally {
                    // in case of any error, we still need to update the counts
                    licenseManager.resetUserCounts();
                }
            }
        }
    }

    public boolean isLoginPossible() {
        // Login is possible if the provider can auto-import users, self-signup is on, or at least
        // one user exists.
        final boolean signupEnabled = rootConfig.getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
        return mAutoImport || signupEnabled || licenseManager.getFishEyeUsersCount() > 0;
    }

    public boolean hasSysAdminPrivileges(String username) {
        // A user is an admin either by name in the admin config or through membership of an admin
        // group, which the config checks through this manager.
        return adminUserConfig.isAdminUser(username) || adminUserConfig.isInAnAdminGroup(username, this);
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest request) {
        // No current login means no admin rights.
        final UserLogin user = getCurrentUser(request);
        return user != null && hasSysAdminPrivileges(user.getName());
    }

    public User getUserFor(Principal user) {
        // Anonymous and super-user principals have no user row, so null is returned for them.
        if (Principal.Anonymous.isAnon(user) || Principal.SuperUser.isSuperUser(user)) {
            return null;
        }
        return getActiveUser(user.getUserName());
    }

    @Override
    public boolean isValidPassword(String password, String passwordHash) {
        // Verification by the same encoder that loginWithSanitizedUserName uses for recognised
        // hashes.
        return passwordEncoder.isValidPassword(password, passwordHash);
    }

    @Override
    public String encodePassword(String password) {
        // Uses the manager's encoder; PasswordHelper obtains the same default instance separately.
        return passwordEncoder.encodePassword(password);
    }

    public static String getDisplayNameForUser(String username) {
        // Falls back to the username when the user is unknown or inactive, has an empty display
        // name, or the lookup hits a database error.
        UserManager instance = AppConfig.getsConfig().getUserManager();
        String displayName = "";
        try {
            User user = instance.getActiveUser(username);
            displayName = user == null ? null : user.getDisplayName();
        } catch (DbException e) {
            Logs.APP_LOG.warn("Could not get displayname for username \"" + username + "\", using username instead");
        }
        if (StringUtil.nullOrEmpty(displayName))
            displayName = username;
        return displayName;
    }

    @Override
    public Auth getAuthenticationProvider() {
        return mAuth;
    }

    public boolean isUserNameValid(String userName) {
        // A null name fails fast through checkNotNull; otherwise the whole name must match
        // USERNAME_PATTERN.
        return USERNAME_PATTERN.matcher(Preconditions.checkNotNull(userName, "userName")).matches();
    }

    private boolean isPasswordAdminSpecialUserName(String userName) {
        // Exact, case-sensitive comparison with the reserved literal.
        return "$admin$".equals(userName);
    }

    public boolean isGroupNameValid(String groupName) {
        // Same rules as isUserNameValid, but against GROUPNAME_PATTERN.
        return GROUPNAME_PATTERN.matcher(Preconditions.checkNotNull(groupName, "groupName")).matches();
    }

    public boolean isAdminGroup(String groupName) {
        return adminUserConfig.isAdminGroup(groupName);
    }

    public void setAdminGroup(String groupName, boolean isAdmin) {
        // The admin config is saved at once, and a write failure surfaces as an unchecked
        // RuntimeException.
        if (isAdmin) {
            adminUserConfig.addGroup(groupName);
        } else {
            adminUserConfig.removeGroup(groupName);
        }
        try {
            adminUserConfig.save();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getActiveUsersCount() throws DbException {
        // Counts come from the licence manager, which addUserImpl, deleteUser and deactivateUser
        // refresh by calling resetUserCounts.
        return licenseManager.getActiveUsersCount();
    }

    @Override
    public int getCrucibleUsersCount() throws DbException {
        return licenseManager.getCrucibleUsersCount();
    }

    @Override
    public int getFishEyeUsersCount() throws DbException {
        return licenseManager.getFishEyeUsersCount();
    }

    /**
     * Static helpers that change a User in memory only; each caller runs them inside a transaction
     * or saves the user afterwards.
     */
    private static class PasswordHelper {

        static void changePassword(User user, String newPassword) {
            // Resetting the counter lifts any login lockout along with the password change.
            user.setFailedLoginAttempts(0L);
            encodePassword(user, newPassword);
        }

        static void resetPassword(User user, String newPassword) {
            changePassword(user, newPassword);
            user.setPasswordResetSRnd(null);
            user.setPasswordResetTimeStamp(0L);
        }

        static void requestPasswordReset(User user, final String passwordResetSRnd) {
            user.setPasswordResetSRnd(passwordResetSRnd);
            // The timestamp is taken from the current time in milliseconds.
            user.setPasswordResetTimeStamp(System.currentTimeMillis());
        }

        static void encodePassword(User user, String password) {
            // A null password stores a null hash, which makes password login impossible for that
            // user.
            final String passwordHash = (password == null ? null: DefaultPasswordEncoder.getDefaultInstance().encodePassword(password));
            user.setPasswordHash(passwordHash);
        }
    }
}
