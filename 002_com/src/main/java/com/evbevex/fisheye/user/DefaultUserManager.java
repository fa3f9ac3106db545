/*
 * Manages user accounts, logins and groups for the web application, backed by a user DAO for user
 * records and an InfinityDB handle for login cookies, groups, watches and the Crucible user limit.
 * A password login checks either the stored salted or legacy MD5 hash, or asks the configured
 * external provider, which can also import unknown users. Remember-me and pre-cooked URL cookies
 * are persisted through LoginEAV, while the logged-in UserLogin lives in the request or session
 * under "feuser". The provider in mAuth and the auto-import flag are set by reload, which the
 * @PostConstruct hook runs before cleaning up admin settings. The lazily counted FishEye user
 * total is reset whenever users are added, deleted or deactivated.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.security.password.DefaultPasswordEncoder;
import com.atlassian.security.password.PasswordEncoder;
import com.atlassian.security.random.DefaultSecureRandomService;
import com.atlassian.security.random.SecureRandomService;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.Watch;
import com.evbevex.fisheye.web.WatchEAV;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.TriggersRemove;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;

import org.mortbay.jetty.HttpOnlyCookie;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

/**
 * Registered as the Spring service "userManager", with UserManager named as the interface offered
 * to plugins.
 */
@AvailableToPlugins({UserManager.class})
@Service("userManager")
public class DefaultUserManager implements UserManager {
    // Snapshot taken by clearLoginTokens when a user logs out; logout2 reads it back to learn
    // whose stored cookies to invalidate and whether it is still recent enough.
    public static class LastLogin {
        public final String username;
        /**
         * Set once at construction in epoch milliseconds; logout2 accepts the record only within
         * two minutes of this time.
         */
        public final long tsCreated = System.currentTimeMillis();

        public LastLogin(String username) {
            this.username = username;
        }
    }

    // Session attribute name built from the UserManager class name plus ".LAST_USER"; written by
    // clearLoginTokens, read and removed by logout2.
    private static final String LASTUSER_SESSION_KEY = UserManager.class.getName() + ".LAST_USER";
    // the default cookie age: one year in seconds
    private static final int REMEMBERME_COOKIE_AGE = 24 * 3600 * 365;
    // One generator shared by every instance; both makeSecureRnd variants lock on it while filling
    // their buffers.
    private static final SecureRandomService RANDOM = DefaultSecureRandomService.getInstance();
    // Number of random bytes behind each remember-me and pre-cooked cookie token.
    private static final int NRANDOM_BYTES = 16;

    static {
        // At class load a single byte (16 minus 15) is drawn from the shared generator and
        // discarded.
        final byte[] b = new byte[NRANDOM_BYTES - 15];
        RANDOM.nextBytes(b);
    }

    // Store for login cookies, built-in groups, watches and the Crucible user limit; every access
    // goes through a read or write callback.
    private final DB0Handle dbHandle;
    private final UserDAO userDAO;

    // Runs user-record changes (add, update, delete, deactivate, password change) inside a
    // transaction callback.
    private final TxTemplate txTemplate;
    // Admin users and groups taken from the root config; removals here reach disk only when
    // saveAdminUserConfig is called.
    private final AdminUserConfig adminUserConfig;
    // Encodes and checks salted password hashes; login falls back to plain MD5 for hashes this
    // encoder cannot decode.
    private final PasswordEncoder passwordEncoder;
    // Receives each new provider from reload and is stopped at shutdown.
    private UserSynchroniser userSync;

    // Current external authentication provider, or null when only built-in accounts can log in;
    // replaced wholesale by reload and read by most login and group methods.
    private Auth mAuth;
    // True only when a provider exists and reports auto-add; gates importing unknown users during
    // login, delegated login and trusted logins.
    private boolean mAutoImport = false;
    private final AuthenticationFactory authFactory;
    private final RootConfig rootConfig;
    // Serialises synchroniseUsers so two sync runs never deactivate or import users concurrently.
    private final Object userSyncMutex = new Object();
    // Keeps the Crucible user count check and the enable flag update together, so two concurrent
    // enables cannot both pass a limit with one free slot.
    private final Object countCrucibleUserMutex = new Object();
    // Lazily computed FishEye user total; addUserImpl, deleteUser and deactivateUser reset it so
    // the next get recounts from the DAO.
    private final ResettableLazyReference<Integer> countFishEyeUsers;

    // Only stores collaborators and reads the admin config; no provider is loaded here, so mAuth
    // stays null until loadAuthAndStartUserSync runs.
    @Autowired
    public DefaultUserManager(final DB0Handle dbHandle,
                              final UserDAO userDAO,
                              final TxTemplate txTemplate,
                              final RootConfig cfg,
                              final AuthenticationFactory authFactory,
                              final QuartzManager quartzManager) throws ConfigException, DbException {
        this.dbHandle = dbHandle;
        this.userDAO = userDAO;
        this.txTemplate = txTemplate;
        rootConfig = cfg;
        this.adminUserConfig = rootConfig.getAdminUserManager();
        this.authFactory = authFactory;
        this.passwordEncoder = DefaultPasswordEncoder.getDefaultInstance();
        // The count query runs on the first get and again only after a reset.
        countFishEyeUsers = new ResettableLazyReference<Integer>() {
            protected Integer create() throws Exception {
                return userDAO.countFishEyeUsers();
            }
        };
        // The synchroniser starts without a provider and learns of one only through reload.
        userSync = new UserSynchroniser(quartzManager);
    }

    // Runs after injection: reload must come first because the admin group cleanup in upgradeData
    // asks the new provider for its external group names.
    @PostConstruct
    void loadAuthAndStartUserSync() throws ConfigException {
        reload(rootConfig.getConfig());
        upgradeData();
    }

    @PreDestroy
    private void stopUserSync() {
        // Guards shutdown when construction did not get as far as creating the synchroniser.
        if (userSync != null) {
            userSync.stop();
        }
    }

    @Override
    public void notifyLicenseUpdate() {
        try {
            updateCrucibleUserCount();
        } catch (DbException e) {
            Logs.APP_LOG.error("Failed to update Crucible user count from updated license", e);
        }
    }

    // Order: store the Crucible limit, then drop admin groups and admin users that no longer
    // exist; a failure in an earlier step stops the later ones.
    private void upgradeData() throws DbException, ConfigException {
        updateCrucibleUserCount();
        removeDeletedAdminGroups();
        removeDeletedAdminUsers();
    }

    // stores the licensed maximum number of Crucible users
    private void updateCrucibleUserCount() throws DbException {
        // Does nothing outside Crucible mode; with no license only a warning is logged and the
        // stored value stays as it was.
        if (rootConfig.isCrucible()) {
            final LicenseInfo license = rootConfig.getLicense();
            if (license != null) {
                dbHandle.write(new DB0Handle.Writer<Void>() {
                    public Void write(InfinityDbHandle db) throws DbException {
                        FEUserEAV eav = new FEUserEAV(db);
                        final int max;
                        // An unlimited license is stored as Integer.MAX_VALUE, so a 10-user
                        // license stores 10 and an unlimited one stores 2147483647.
                        if (!license.getCrucibleLicense().isUnlimitedNumberOfUsers()) {
                            max = license.getCrucibleLicense().getMaximumNumberOfUsers();
                        } else {
                            max = Integer.MAX_VALUE;
                        }
                        eav.updateInitialCrucibleUsers(max);
                        return null;
                    }
                });
            } else {
                Logs.APP_LOG.warn("No license info available, not updating Crucible user count.");
            }
        }
    }

    // Any admin user name the DAO no longer finds loses admin rights; the config is saved once at
    // the end, and only when at least one name was removed.
    private void removeDeletedAdminUsers() throws DbException, ConfigException {
        Set<String> adminUsers = adminUserConfig.getUserSet();
        boolean configChanged = false;
        // revoke admin privileges of users that no longer exist
        for (final String adminUser : adminUsers) {

            if (userDAO.getByUsername(adminUser) == null) {
                Logs.APP_LOG.info("Removing admin privileges for deleted user " + adminUser);
                adminUserConfig.removeUser(adminUser);
                configChanged = true;
            }
        }
        // Skipping the save when nothing changed avoids rewriting config.xml on every start.
        if (configChanged) {
            saveAdminUserConfig();
        }
    }

    // A group keeps admin rights if it exists either as a built-in group or in the provider's
    // group list; otherwise it is removed and the config saved.
    private void removeDeletedAdminGroups() throws DbException, ConfigException {
        Set<String> adminGroups = adminUserConfig.getGroupSet();
        // One-element array so the anonymous reader can set a flag that the enclosing method
        // checks afterwards.
        final boolean[] configChanged = {false};
        // revoke admin privileges of groups that no longer exist, neither built-in nor external
        dbHandle.read(new DB0Handle.Reader<Void>() {
            public Void read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                // If the provider group list cannot be fetched (getExternalGroupNames wraps the
                // provider error as DbException), no admin group is removed and startup continues.
                try {
                    // Fetched once before the loop; with no provider or no group support this list
                    // is empty, so only built-in groups count as existing.
                    List<String> externalGroupNames = getExternalGroupNames();
                    for (String adminGroup : adminGroups) {
                        if (!eav.groupExists(adminGroup) && !externalGroupNames.contains(adminGroup)) {
                            Logs.APP_LOG.info("Removing admin privileges for deleted group " + adminGroup);
                            adminUserConfig.removeGroup(adminGroup);
                            configChanged[0] = true;
                        }
                    }
                } catch (DbException e) {
                    // Just skip the cleanup, but note in the log that it happened.
                    Logs.APP_LOG.warn("Unable to remove any deleted admin groups: " + e.getMessage());
                    Logs.APP_LOG.debug(e.getMessage(), e);
                }
                return null;
            }
        });
        if (configChanged[0]) {
            saveAdminUserConfig();
        }
    }

    // Turns the IOException from writing the config into a ConfigException for callers.
    private void saveAdminUserConfig() throws ConfigException {
        try {
            adminUserConfig.save();
        } catch (IOException e) {
            throw new ConfigException("Failed to save config.xml", e);
        }
    }

    // Clears both user caches, closes the previous provider before building the new one, and hands
    // the new one, possibly null, to the synchroniser.
    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void reload(ConfigDocument.Config config) throws ConfigException {
        if (mAuth != null) {
            mAuth.close();
            mAuth = null;
            mAutoImport = false;
        }
        mAuth = authFactory.getAuth(config.getSecurity());
        // For example, a provider whose getAutoAdd is false leaves mAutoImport false, so unknown
        // users are never imported even if they authenticate.
        mAutoImport = (mAuth != null && mAuth.getAutoAdd());
        userSync.authChanged(mAuth);
    }

    // Returns the user from request or session only if still valid: a deleted user, or an external
    // login that no longer matches the provider, is logged out and null returned.
    public UserLogin validateCurrentUser(HttpServletRequest req, HttpServletResponse response) {
        UserLogin user = getCurrentUser(req);

        try {
            // A user removed from the DAO since login is logged out at once.
            if (user != null && !userExists(user.getUserName())) {
                // if user doesnt exist then log him out
                clearLoginTokens(user, req, response);
                return null;
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("Problem logging user out", e);
            return null;
        }

        // a built-in login is not checked against the external provider
        if (user != null && user.getAuthTok().getAuthType() == User.AuthType.BUILTIN) {
            return user;
        }

        if (user != null) {
            // check that user is still valid under the current provider and invalidate login if not
            AuthTok authTok = user.getAuthTok();
            // Three ways to fail: no provider now, the provider type changed since login, or the
            // provider rejects the existing login.
            if (mAuth == null || authTok.getAuthType() != mAuth.getAuthType()
                    || !isUserStillValid(req, response, user, authTok)) {
                try {
                    clearLoginTokens(user, req, response);
                } catch (DbException e) {
                    Logs.APP_LOG.warn("Problem logging user out", e);
                }
                return null;
            }
        }

        return user;
    }

    // A provider communication error counts as invalid, so validateCurrentUser logs the user out
    // rather than keep an unchecked login.
    private boolean isUserStillValid(HttpServletRequest request, HttpServletResponse response, UserLogin userLogin, AuthTok authTok) {
        try {
            return mAuth.isRequestUserStillValid(userLogin, authTok, request, response);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Problem communicating with the authentication provider " + authTok.getAuthType(), e);
            return false;
        }
    }

    // Request attribute first, since pre-cooked logins are stored only there; then the session,
    // using getSession(false) so no session is created.
    public UserLogin getCurrentUser(HttpServletRequest req) {
        UserLogin user = (UserLogin) req.getAttribute("feuser");
        if (user != null) return user;
        HttpSession session = req.getSession(false);
        if (session == null) return null;
        return (UserLogin) session.getAttribute("feuser");
    }

    // JSP variant with the same order; when there is no session the IllegalStateException is
    // swallowed and null returned.
    public UserLogin getCurrentUser(JspContext ctx) {
        // scope 2 is the request scope
        UserLogin user = (UserLogin) ctx.getAttribute("feuser", 2);
        if (user != null) return user;
        try {
            // scope 3 is the session scope
            user = (UserLogin) ctx.getAttribute("feuser", 3);
        } catch (IllegalStateException e) {
            // no session
        }
        return user;
    }

    // Issues a pre-cooked URL cookie for the logged-in user, bound to the given uri and recursion
    // flag with a fresh random part; anonymous callers get null.
    public LoginCookie preCookUrl(final HttpServletRequest req, final String uri, final boolean allowRecursive) throws DbException {
        final UserLogin user = getCurrentUser(req);
        if (user == null) return null;
        return dbHandle.write(new DB0Handle.Writer<LoginCookie>() {
            public LoginCookie write(InfinityDbHandle db) throws DbException {
                LoginEAV eav = new LoginEAV(db);
                return eav.addPreCookedUrlCookie(user.getUsername(), makeSecureRnd(), uri, allowRecursive);
            }
        });
    }

    // A null or empty password is rejected before any lookup, so it never reaches the hash check
    // or the provider; the username is sanitized first.
    public UserLogin login(HttpServletRequest req,
                           HttpServletResponse resp,
                           final String username,
                           String password,
                           final boolean rememberme)
            throws DbException, LicensePolicyException {
        if (password == null || "".equals(password)) {
            return null;
        }
        return loginWithSanitizedUserName(req, resp, UserUtils.sanitize(username), password, rememberme);
    }

    // False for a null name or an unknown user; otherwise the stored user's own counter decides.
    public boolean hasUserExceededLoginAttempts(final String userName) throws DbException {
        if (userName != null) {
            User userPoo = getUser(UserUtils.sanitize(userName));
            if (userPoo != null) {
                return userPoo.hasExceededMaxFailedLoginAttempts();
            }
        }
        return false;
    }

    // Steps: find or import the user, refuse inactive or locked accounts, check the password,
    // reset the failure counter, optionally add a remember-me cookie, then doLogin.
    private UserLogin loginWithSanitizedUserName(
            HttpServletRequest req,
            HttpServletResponse resp,
            final String username, String password, final boolean rememberme)
            throws DbException, LicensePolicyException {
        // For a name unknown locally this may already call the provider and import the user, which
        // is then authenticated again below.
        User user = getOrImportUser(req, resp, username, password);
        if (user == null) {
            Logs.APP_LOG.debug("Login: could not get or import user \"" + username + "\"");
            return null;
        }
        // Inactive and locked checks run before any password check, so a locked account is refused
        // even with the right password and its counter is not raised further.
        if (!user.isActive()) {
            Logs.APP_LOG.debug("Login: you are not yet authorized to login in " + AppConfig.getProductName() +
                    ". This can be easily fixed by contacting your system administrator.");
            return null;
        }
        if (user.hasExceededMaxFailedLoginAttempts()) {
            Logs.APP_LOG.debug("Login: exceeded max login attempts for \"" + username + "\"");
            return null;
        }
        AuthTok authTok;
        if (user.getAuthType() == User.AuthType.BUILTIN) {
            final String expectedHash = user.getPasswordHash();
            // A built-in user without a stored hash cannot log in by password.
            if (expectedHash == null) {
                return null;
            }
            boolean failed;
            // Hashes the encoder understands are checked by it; others are compared as MD5 hex
            // ignoring case, and a correct legacy match is re-encoded and saved by the update
            // below.
            if (passwordEncoder.canDecodePassword(expectedHash)) {
                failed = !isValidPassword(password, expectedHash);
            } else {
                failed = !MD5.hash(password).equalsIgnoreCase(expectedHash);
                if (!failed) {
                    // if old MD5 password hash is correct update it to use new salt hash
                    UserUtils.encodePassword(user, password);
                }
            }
            // Each wrong password raises the stored counter and persists it, which eventually
            // trips hasExceededMaxFailedLoginAttempts.
            if (failed) {
                user.incrementAndGetFailedLoginAttempts();
                updateUser(user);
                return null;
            }
            authTok = new BuiltInAuthTok(user);
        } else {
            // An external user can only log in through a provider of the same auth type as their
            // record.
            if (mAuth == null || mAuth.getAuthType() != user.getAuthType()) {
                mismatchedAuthTypeWarning(username, user, mAuth);
                return null;
            }
            try {
                authTok = mAuth.authenticate(username, password, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not authenticate user \"" + username + '"', e);
                return null;
            }
            // A null token from the provider means the password was wrong and counts as a failed
            // attempt.
            if (authTok == null) {
                Logs.APP_LOG.debug("Login: failed password check for \"" + username + "\"");
                user.incrementAndGetFailedLoginAttempts();
                updateUser(user);
                return null;
            }
        }
        // Success resets the counter to zero; this update also persists a password hash just
        // upgraded from MD5.
        user.setFailedLoginAttempts(0L);
        updateUser(user);

        LoginCookie lc = null;
        // The remember-me record is stored before doLogin, which then writes its encoded value to
        // the browser.
        if (rememberme) {
            lc = dbHandle.write(new DB0Handle.Writer<LoginCookie>() {
                public LoginCookie write(InfinityDbHandle db) throws DbException {
                    LoginEAV eav = new LoginEAV(db);
                    return eav.addRememberMeCookie(username, makeSecureRnd());
                }
            });
        }

        return doLogin(req, resp, user, authTok, lc);
    }

    // Logs both auth types; the provider side is shown as "null" when none is configured.
    private void mismatchedAuthTypeWarning(final String username, final User user, final Auth authToken) {
        Logs.APP_LOG.warn(String.format("cannot authenticate user \"%s\" because user's auth type [%s] is not configured, and is logging in with auth type [%s]", username, user.getAuthType(), authToken == null ? "null" : authToken.getAuthType()));
    }

    // Logs in from a cookie token: the stored cookie is looked up by username and login id, must
    // accept the token for this request, and the user must still exist.
    public UserLogin login(final HttpServletRequest req, final HttpServletResponse resp, final LoginCookieToken given) throws DbException {
        if (given == null) return null;
        LoginCookie expected = dbHandle.write(new DB0Handle.Writer<LoginCookie>() {
                    public LoginCookie write(InfinityDbHandle db) throws DbException {
                        LoginEAV eav;
                        eav = new LoginEAV(db);
                        LoginCookie lc = eav.findCookie(given.getUsername(), given.getLoginId());
                        if (lc == null)
                            return null;
                        // The stored cookie decides whether the given token is acceptable for this
                        // request; a refusal is logged with the remote address and requested URI.
                        if (!lc.matches(given, req)) {
                            Logs.APP_LOG.info(String.format("attempt to login using expired/invalid token \"%s\" from %s to URL %s",
                                    given.getUsername(), req.getRemoteAddr(), req.getRequestURI()));
                            return null;
                        }
                        // type 1 is a remember-me cookie: renew its random part
                        if (lc.getType() == 1) {
                            lc.setRnd(makeSecureRnd());
                            eav.updateCookie(lc);
                        }
                        return lc;
                    }
                }
        );
        if (expected == null) return null;
        // The user may have been deleted since the cookie was issued.
        User user = getUser(expected.getUsername());
        if (user == null) return null;
        AuthTok auth = null;

        if (user.getAuthType() == User.AuthType.BUILTIN) {
            auth = new BuiltInAuthTok(user);
        } else {
            if (mAuth == null || mAuth.getAuthType() != user.getAuthType()) {
                mismatchedAuthTypeWarning(user.getUsername(), user, mAuth);
                return null;
            }
            try {
                // No password is available here, so the provider rebuilds the login from the
                // username; a communication error is logged and falls through to the null check.
                auth = mAuth.recreateAuth(user.getUsername());
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Communication error with " + mAuth.getAuthType(), e);
            }
            if (auth == null) {
                Logs.APP_LOG.info(String.format("cannot re-authenticate user \"%s\". They will need to login again", user.getUsername()));
                return null;
            }
        }

        return doLogin(req, resp, user, auth, expected);
    }

    // Delegated and trusted logins: find the user by sanitized token name and import only when
    // auto-import is on.
    private User getOrImportDelegatedUser(AuthTok authTok) throws DbException, LicensePolicyException {
        User user = getUser(UserUtils.sanitize(authTok.getUsername()));
        if (user == null && mAutoImport) {
            user = importUser(authTok);
        }
        return user;
    }

    // A local user is returned without contacting the provider; otherwise the provider
    // authenticates the name and password and may supply a different canonical name.
    private User getOrImportUser(HttpServletRequest req, HttpServletResponse resp, String uname, String password) throws DbException, LicensePolicyException {
        uname = UserUtils.sanitize(uname);
        User user = getUser(uname);
        if (user == null && mAuth != null) {
            Logs.APP_LOG.debug("Login: attempting to import user \"" + uname + "\"");
            AuthTok authTok = null;
            try {
                authTok = mAuth.authenticate(uname, password, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not authenticate user \"" + uname + '"', e);
            }
            if (authTok != null) {
                // For example, if the provider returns "b" for the typed "a", the existing user
                // "b" is used, and "b" is imported only if missing and auto-import is on.
                if (!uname.equals(UserUtils.sanitize(authTok.getUsername()))) {
                    // as it turns out, the authentication username was not an exact match
                    // to what was provided, so we should check as a translated username.
                    // if this fails we'll add as originally requested.
                    user = getUser(UserUtils.sanitize(authTok.getUsername()));
                }
                if (user == null && mAutoImport) {
                    user = importUser(authTok);
                }
            }
        }
        return user;
    }

    // Builds a new record from the token with the provider's auth type and no password, then goes
    // through addUserImpl, so the duplicate and license checks apply.
    private User importUser(AuthTok pAuthTok) throws DbException, LicensePolicyException {
        Logs.APP_LOG.info("auto-import user: \"" + pAuthTok.getUsername() + "\"");
        final User user = new User(UserUtils.sanitize(pAuthTok.getUsername()));
        user.setEmail(pAuthTok.getEmail());
        user.setDisplayName(pAuthTok.getDisplayName());
        user.setAuthType(mAuth.getAuthType());
        return addUserImpl(user, null);
    }

    // Refreshes email, display name and auth type of an existing user from the provider's token.
    private User reimportUser(AuthTok pAuthTok) throws DbException, LicensePolicyException {
        Logs.APP_LOG.info("auto-reimport user: \"" + pAuthTok.getUsername() + "\"");
        User user = getUser(UserUtils.sanitize(pAuthTok.getUsername()));
        user.setEmail(pAuthTok.getEmail());
        user.setDisplayName(pAuthTok.getDisplayName());
        user.setAuthType(mAuth.getAuthType());
        updateUser(user);
        return user;
    }

    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void synchroniseUsers() throws Exception {
        // Call the overloaded method with the right user-refresh behaviour
        synchroniseUsers(getAuthenticationProvider().isRefreshExistingUsers());
    }

    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void synchroniseUsers(boolean reimportExistingUsers) throws Exception {
        synchronized (userSyncMutex) {
            // Works on a local copy so a concurrent reload cannot swap the provider halfway
            // through the run.
            Auth auth = mAuth;
            if (auth == null) {
                return;
            }
            List<String> authExternalUserNames = auth.listUserNames();
            // Sanitized names go into an ordered set, so two provider names that sanitize to the
            // same value are processed once, in provider order.
            Set<String> externalSanitizedNames = new LinkedHashSet<String>(authExternalUserNames.size());
            for (String name : authExternalUserNames) {
                externalSanitizedNames.add(UserUtils.sanitize(name));
            }
            // Without this guard an empty provider list would deactivate every active user of that
            // auth type.
            if (!externalSanitizedNames.isEmpty()) {
                Logs.APP_LOG.info("resynchronising users with " + auth.getAuthType());
                final List<String> knownUserNames = getAllActiveUsernames();

                // De-activate former FE users no longer in the list from the authentication provider
                for (String feUserName : knownUserNames) {
                    // Only users of the provider's auth type are deactivated; built-in and
                    // other-type users missing from the list are left alone.
                    if (!externalSanitizedNames.contains(UserUtils.sanitize(feUserName))) {
                        User feUser = getUser(feUserName);
                        if (feUser.getAuthType() == auth.getAuthType()) {
                            deactivateUser(feUser);
                            Logs.APP_LOG.info("deactivated user \"" + feUserName + "\"");
                        }
                    }
                }

                // Import/update new FE users
                for (String userName : externalSanitizedNames) {
                    User feUser = getUser(userName);
                    AuthTok authTok = null;
                    try {
                        // A failure for one user is logged and the run moves on; a null token
                        // means the provider lists the user but grants no access.
                        authTok = auth.recreateAuth(userName);
                    } catch (AuthenticationException e) {
                        Logs.APP_LOG.error("Error communicating with " + auth.getAuthType() + ". Skipping to the next user ...", e);
                        continue;
                    }

                    if (feUser == null) {
                        // new auth user ...
                        if (authTok != null) {
                            // ... with an auth token
                            importUser(authTok);
                        } else {
                            Logs.APP_LOG.debug(userName + " does not exist in FishEye/Crucible nor does it have access via: " + auth.getAuthType() + " hence will not be imported.");
                        }
                    } else if (feUser.getAuthType() != auth.getAuthType()) {
                        // existing auth user of a different auth type ...
                        Logs.APP_LOG.warn(String.format("Could not import user \"%s\". User already exists on %s",
                                userName, feUser.getAuthType()));
                    } else if (authTok == null) {
                        // existing auth user ...
                        deactivateUser(feUser);
                    } else {
                        // existing auth user ...
                        if (reimportExistingUsers) {
                            // ... with an auth token and existing FE user
                            reimportUser(authTok);
                        }
                    }
                }
            } else {
                Logs.APP_LOG.info(String.format("not resynchronising users: no users found on %s server", auth.getAuthType()));
            }
        }
    }


    // Builds a login from a token the provider reads off the request itself, importing the user if
    // allowed; the login goes into the request and a session, with no remember-me cookie.
    public UserLogin tryRequestDelegatedLogin(final HttpServletRequest request, final HttpServletResponse response) throws DbException, LicensePolicyException {
        if (mAuth == null) {
            return null;
        }
        AuthTok authTok = null;
        try {
            authTok = mAuth.getToken(request, response);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Could not retrieve the authentication token", e);
        }
        if (authTok == null) {
            return null;
        }

        User feUser = getOrImportDelegatedUser(authTok);
        if (feUser == null) {
            return null;
        }
        // A local user of another auth type cannot be logged in through this provider.
        if (mAuth.getAuthType() != feUser.getAuthType()) {
            mismatchedAuthTypeWarning(feUser.getUsername(), feUser, mAuth);
            return null;
        }
        UserLogin userLogin = new UserLogin(feUser, authTok, null);
        request.setAttribute("feuser", userLogin);
        PreferenceManager.touchCookie(request, response);
        HttpSession session = request.getSession(true);
        session.setAttribute("feuser", userLogin);
        return userLogin;
    }

    // Tries the name exactly first; if nothing is found and forceExactMatch is false, retries once
    // with the sanitized name.
    public UserLogin createTrustedUserLogin(String username, boolean forceExactMatch, boolean allowAutoAdd) throws LicensePolicyException, DbException {
        UserLogin trustedUserLogin = createTrustedUserLoginImpl(username, allowAutoAdd);
        if (!forceExactMatch && trustedUserLogin == null) {
            trustedUserLogin = createTrustedUserLoginImpl(UserUtils.sanitize(username), allowAutoAdd);
        }
        return trustedUserLogin;
    }

    // Exact name only, with auto-add allowed.
    public UserLogin createTrustedUserLogin(String username) throws DbException, LicensePolicyException {
        return createTrustedUserLogin(username, true, true);
    }

    // Built-in users get a login without the provider; anyone else needs a token rebuilt by the
    // provider, and an unknown user is added only when allowAutoAdd and auto-import both hold.
    private UserLogin createTrustedUserLoginImpl(final String username, final boolean allowAutoAdd) throws DbException, LicensePolicyException {
        User user = getUser(username);
        if (user != null && user.getAuthType() == User.AuthType.BUILTIN) {
            return new UserLogin(user, new BuiltInAuthTok(user), null);
        }
        if (mAuth == null) {
            return null;
        }
        AuthTok authTok = null;
        try {
            authTok = mAuth.recreateAuth(username);
        } catch (AuthenticationException e) {
            Logs.APP_LOG.error("Communication error with " + mAuth.getAuthType(), e);
        }
        if (authTok == null) {
            return null;
        }
        if (user == null) {
            if (!allowAutoAdd) return null;
            user = getOrImportDelegatedUser(authTok);
            if (user == null) return null;
        }
        return new UserLogin(user, authTok, null);
    }

    // Clears local tokens even when nobody is logged in; the provider logout runs only when there
    // was a login and a provider.
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws DbException {
        final UserLogin login = getCurrentUser(req);

        clearLoginTokens(login, req, resp);
        if (login != null && mAuth != null) {
            try {
                mAuth.logout(login, req, resp);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not logout the user", e);
            }
        }
    }

    /**
     * Clears all of the login-session attributes
     * Removes the user from the request, the session.
     * Invalidates the cookies if cookies are in req.
     *
     * @param login may be null
     * @param req   the request
     * @param resp  the response
     * @throws DbException On an error
     */
    private void clearLoginTokens(final UserLogin login, final HttpServletRequest req, final HttpServletResponse resp) throws DbException {
        // remove from req and invalidate

        req.removeAttribute("feuser");
        // getSession(false) keeps logout from creating a session.
        final HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute("feuser");
            session.removeAttribute(LoginInterceptor.SESSION_KEY);

            // Records who logged out so a following logout2 within two minutes can invalidate
            // their stored cookies.
            if (login != null) {
                // null user for anonymous
                LastLogin lastLogin = new LastLogin(login.getUsername());
                session.setAttribute(LASTUSER_SESSION_KEY, lastLogin);
            }
        }

        // remove cookie, invalidate in db
        PreferenceManager.touchCookie(req, resp);

        // The remember cookie is expired in the browser on every clear, whether or not a login was
        // found.
        Cookie c = newRememberMeHttpCookie(req, "");
        c.setMaxAge(0);
        resp.addCookie(c);
        // Only the cookie the current login came from is invalidated in the store; other cookies
        // of the same user stay valid.
        if (login != null && login.getCookie() != null) {
            final LoginCookie lc = login.getCookie();
            dbHandle.write(new DB0Handle.Writer<Void>() {
                public Void write(InfinityDbHandle db) throws DbException {
                    LoginEAV eav = new LoginEAV(db);
                    eav.invalidateCookie(lc.getUsername(), lc.getLoginId());
                    return null;
                }
            });
        }
    }

    /**
     * 'Remember me' logouts should call this when they logout to cause invalidate
     */
    public void logout2(HttpServletRequest req, HttpServletResponse resp, boolean clearRemember, boolean clearPrecooked) throws DbException {
        // Second logout stage: needs the LastLogin left by clearLoginTokens, and the session is
        // removed and invalidated before the age check, so an expired record still ends the
        // session.
        PreferenceManager.touchCookie(req, resp);

        HttpSession session = req.getSession(false);
        if (session == null) return;

        LastLogin lastLogin = (LastLogin) session.getAttribute(LASTUSER_SESSION_KEY);
        if (lastLogin == null) return;
        session.removeAttribute(LASTUSER_SESSION_KEY);
        session.invalidate();
        // For example, a record created at 1,000,000 ms expires at 1,120,000; a call at 1,200,000
        // returns without touching stored cookies.
        long expires = lastLogin.tsCreated + (1000 * 60 * 2);       // maximum of two minutes
        if (System.currentTimeMillis() > expires) return;

        String username = lastLogin.username;
        Logs.APP_LOG.debug("level2 logout for \"" + username + "\"");

        logout2User(username, clearRemember, clearPrecooked);
    }

    public void logout2User(final String username, final boolean clearRemember, final boolean clearPrecooked) throws DbException {
        // Invalidates every stored cookie of the chosen types for this user, independent of any
        // session.
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                LoginEAV eav = new LoginEAV(db);
                // cookie type 1 is remember-me, type 2 is pre-cooked URL
                if (clearRemember)
                    eav.invalidateCookies(username, 1);
                if (clearPrecooked)
                    eav.invalidateCookies(username, 2);
                return null;
            }
        });
    }

    private UserLogin doLogin(
            HttpServletRequest req,
            HttpServletResponse resp,
            User feuser,
            AuthTok auth,
            LoginCookie lc) {
        // Only types 1 and 2 are handled specially; with no cookie both flags are false and the
        // login goes to the session.
        boolean isRememberme = lc != null && lc.getType() == 1;
        boolean isPreCooked = lc != null && lc.getType() == 2;

        // Remember-me logins send the encoded cookie for 31,536,000 seconds; every other login
        // sends an expired empty cookie to remove any older one.
        if (isRememberme) {
            String val = lc.encode();
            Cookie c = newRememberMeHttpCookie(req, val);
            c.setMaxAge(REMEMBERME_COOKIE_AGE);
            resp.addCookie(c);
        } else {
            // stop the browser from being given more than one of these cookies
            Cookie c = newRememberMeHttpCookie(req, "");
            c.setMaxAge(0); // 0 will delete it!
            resp.addCookie(c);
        }

        UserLogin user = new UserLogin(feuser, auth, lc);

        // A pre-cooked login lives only for this request and never creates or fills a session.
        if (isPreCooked) {
            req.setAttribute("feuser", user);
        } else {
            PreferenceManager.touchCookie(req, resp);
            HttpSession session = req.getSession(true);
            session.setAttribute("feuser", user);
        }

        return user;
    }

    // The HttpOnly remember cookie is scoped to the context path, with "/" used when the
    // application runs at the root, whose context path is empty.
    private static Cookie newRememberMeHttpCookie(HttpServletRequest req, String val) {
        HttpOnlyCookie cookie = new HttpOnlyCookie("remember", val);
        String ctxPath = req.getContextPath();
        if (ctxPath.length() == 0) {
            ctxPath = "/";
        }
        // scope the cookie to the context path
        cookie.setPath(ctxPath);
        return cookie;
    }

    // Fills 16 fresh bytes under the generator lock and returns them hex encoded.
    public String makeSecureRnd() {
        final byte[] b = new byte[NRANDOM_BYTES];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return MD5.hexEncode(b);
    }

    // Draws length bytes but keeps only the first length characters of their hex text.
    public String makeSecureRnd(int length) {
        final byte[] b = new byte[length];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return MD5.hexEncode(b).substring(0, length);
    }

    public List<String> getAllActiveUsernames() throws DbException {
        return userDAO.listActiveUsernames();
    }

    public List<String> getAllFishEyeEnabledUsernames() throws DbException {
        return userDAO.listFishEyeUsernames();
    }

    public List<String> getAllCrucibleEnabledUsernames() throws DbException {
        return userDAO.listCrucibleUsernames();
    }

    public List<User> getUsersWithTextPrefix(String prefix) throws DbException {
        // Defaults to all active users and at most 25 matches.
        return getUsersWithTextPrefix(prefix, UserDAO.UserSet.ALL_ACTIVE, 25);
    }

    public List<User> getUsersWithTextPrefix(String prefix, UserDAO.UserSet userSet, int limit) throws DbException {
        return userDAO.fuzzyFind(prefix, userSet, limit);
    }

    public boolean filterUserByTextPrefix(User user, String prefix) {
        return userDAO.fuzzyPredicate(user, prefix);
    }

    // Built-in groups come first; provider groups are appended only when the user's auth type
    // matches a provider that supports groups, and a provider error leaves the built-in list.
    public List<String> getGroupsForUser(final String username) throws DbException {
        List<String> groups = dbHandle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                return new ArrayList<String>(eav.listGroupsForUser(username));
            }
        });

        User user = getUser(username);
        if (user != null && mAuth != null && user.getAuthType() == mAuth.getAuthType() && mAuth.supportsGroups()) {
            try {
                groups.addAll(mAuth.getGroupsForUser(username));
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Problem communicating with " + mAuth.getAuthType(), e);
            }
        }
        return groups;
    }

    // Stops at the first matching group; an empty list gives false.
    private boolean userInAnyGroup(String username, List<String> groups) throws DbException {
        for (String group : groups) {
            if (isUserInGroup(group, username))
                return true;
        }

        return false;
    }

    // The built-in store is checked first; the provider is asked for any user whenever it supports
    // groups, and its communication errors count as not a member.
    public boolean isUserInGroup(final String group, final String username) throws DbException {
        Boolean isUserInGroup = dbHandle.read(new DB0Handle.Reader<Boolean>() {
            public Boolean read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                return eav.isUserInGroup(group, username);

            }
        });

        if (isUserInGroup)
            return true;

        if (mAuth != null && mAuth.supportsGroups()) {
            try {
                return mAuth.isUserInGroup(group, username);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not communicate with " + mAuth.getAuthType(), e);
                return false;
            }
        }

        // group exists only in FE and the user isnt explicitly a member
        return false;
    }

    // Built-in groups come first in store order; provider groups are added after, and a group in
    // both keeps its built-in flag and also gets the provider as its source.
    public Map<String, GroupInfo> getGroupInfos() throws DbException {
        List<String> groupNames = dbHandle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEGroupEAV geav = new FEGroupEAV(db, userDAO);
                return geav.listGroups(); // groups from the database
            }
        });

        LinkedHashMap<String, GroupInfo> result = new LinkedHashMap<String, GroupInfo>();
        for (String name : groupNames) {
            GroupInfo g = new GroupInfo(name);
            g.setBuiltin(true);
            result.put(name, g);
        }

        if (mAuth != null && mAuth.supportsGroups()) {
            String authName = mAuth.getAuthType().getDisplayName();
            try {
                for (String name : mAuth.listGroupNames()) { //groups from the authentication provider
                    GroupInfo g = result.get(name);
                    if (g == null) {
                        g = new GroupInfo(name);
                        result.put(name, g);
                    }
                    g.setExternalSource(authName);
                }
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Error listing groups for authentication service: "
                        + authName + ". " + e.getMessage() + ". External groups not included.", e);
            }
        }

        return result;
    }

    // Provider errors are rethrown as DbException, which lets removeDeletedAdminGroups skip its
    // cleanup; with no provider or no group support the list is empty.
    public List<String> getExternalGroupNames() {
        if (mAuth != null && mAuth.supportsGroups()) {
            try {
                return Collections.unmodifiableList(mAuth.listGroupNames());
            } catch (AuthenticationException e) {
                throw new DbException(e.getMessage(), e);
            }
        } else {
            return Collections.emptyList();
        }
    }

    public boolean builtInGroupExists(final String groupname) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<Boolean>() {
            public Boolean read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                return eav.groupExists(groupname);
            }
        });
    }

    public void addBuiltInGroup(final String groupname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                eav.addGroup(groupname);
                return null;
            }
        });
    }

    // Besides deleting the built-in group, drops it from the in-memory admin group set.
    public void deleteBuiltInGroup(final String groupname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                eav.deleteGroup(groupname);
                adminUserConfig.removeGroup(groupname);
                return null;
            }
        });
    }

    public void addUserToBuiltInGroup(final String group, final String uname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                eav.addUserToGroup(group, uname);
                return null;
            }
        });
    }

    public void removeUserFromBuiltInGroup(final String group, final String uname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                eav.removeUserFromGroup(group, uname);
                return null;
            }
        });
    }

    // The TreeSet sorts and removes duplicates; provider members are sanitized and kept only if a
    // local user of that name exists.
    public List<String> getUsersInGroup(final String group) throws DbException {
        TreeSet<String> result = new TreeSet<String>();
        result.addAll(dbHandle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db, userDAO);
                return eav.listUsersForGroup(group);
            }
        }));

        if (mAuth != null && mAuth.supportsGroups()) {
            try {
                for (String username : mAuth.getUsersInGroup(group)) {
                    String sanitisedName = UserUtils.sanitize(username);
                    if (userExists(sanitisedName)) {
                        result.add(sanitisedName);
                    }
                }
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not list users in group '" + group +  '\'', e);
            }
        }
        return new ArrayList<String>(result);
    }

    // Served from the lazy reference, so the DAO is queried only after a reset.
    public int getFishEyeUsersCount() throws DbException {
        return countFishEyeUsers.get();
    }

    // Only the new name is sanitized; the old name must match as given, and the new one must be
    // free, or a DbException is thrown.
    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void renameUser(final String oldname, final String newname) throws DbException {
        final String sanitizedNewname = UserUtils.sanitize(newname);

        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {

                // The checks and rename share one Hibernate transaction; the finally block rolls
                // back whenever the commit line was not reached.
                HibernateUtil.beginTransaction();
                try {
                    // check if user exists local to fisheye
                    if (!userExists(oldname)) {
                        throw new DbException("User \"" + oldname + "\" does not exist.");
                    }
                    if (userExists(sanitizedNewname)) {
                        throw new DbException("User \"" + sanitizedNewname + "\" already exists.");
                    }

                    final UserRenamer renamer = new UserRenamer(db, userDAO);
                    renamer.rename(oldname, sanitizedNewname);
                    HibernateUtil.commitTransaction();

                } finally {
                    HibernateUtil.rollbackTransactionIfNotCommitted();
                }
                return null;
            }
        });
    }

    /**
     * @param user     the user to add
     * @param password the password: can be null
     * @return the user object
     * @throws DbException:    if the user already exists
     * @throws LicensePolicyException: if over license
     */
    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public User addUser(User user, final String password) throws DbException, LicensePolicyException {
        // The user is sanitized before the shared add path runs.
        final User u = UserUtils.sanitize(user);

        return addUserImpl(u, password);
    }

    // Inside one transaction: refuse duplicates, enforce the FishEye user limit, then create a
    // record or revive an inactive one, and try to enable Crucible.
    private User addUserImpl(final User user, final String password) throws DbException, LicensePolicyException {
        return txTemplate.execute(new TxCallback<User>() {
            public User doInTransaction(TransactionStatus status) throws Exception {
                User newUser = user;
                if (userExists(user.getUsername())) {
                    throw new DbException("User named \"" + user.getUsername() + "\" already exists.");
                }

                LicenseInfo license = rootConfig.getLicense();
                if (license != null && license.getFisheyeLicense() != null) {
                    if (!license.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                        // The count comes from the cached total; with a limit of 10, a current
                        // count of 10 is refused and 9 is allowed.
                        int current = getFishEyeUsersCount();
                        int max = license.getFisheyeLicense().getMaximumNumberOfUsers();
                        if (current >= max) {
                            throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". "
                                    + "Your license does not permit more than " + max + " users.");
                        }
                    }
                    user.setFisheyeEnabled(true);

                    // Password may be null, as for imported users.
                    UserUtils.encodePassword(user, password);
                    // if inactive previous user exists - merge into new user
                    User existingInactiveUser = userDAO.getInactiveByUsername(user.getUsername());
                    if (existingInactiveUser != null) {
                        // if user already exists as an inactive user, merge details with the new user
                        // this keeps any user profile attributes from the old inactive user
                        user.setUserProfile(existingInactiveUser.getUserProfile());
                        // An inactive record with the same name is revived under its old id,
                        // keeping its profile, and that merged instance is returned.
                        newUser = userDAO.merge(new User(existingInactiveUser.getId(), user));
                    } else {
                        userDAO.create(user);
                    }

                    // Reaching the Crucible limit only logs a warning; the user is still added.
                    if (rootConfig.isCrucible()) {
                        try {
                            setCrucibleEnabled(user.getUsername(), true);
                        } catch (LicenseException e) {
                            Logs.APP_LOG.warn("Newly-added user \"" + user.getUsername() + "\" could not be made a Crucible user:" + e.getMessage());
                        }
                    }
                    // Reset so the next count includes the new user.
                    countFishEyeUsers.reset();
                } else {
                    // With no license or no FishEye part of it, every add is refused.
                    throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". "
                            + "Your FishEye license is missing or invalid.");
                }

                return newUser;
            }
        });
    }

    public void changePassword(final User user, final String password) throws DbException {
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                UserUtils.encodePassword(user, password);
                userDAO.update(user);
                return null;
            }
        });
    }

    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void updateUser(final User user) throws DbException {
        // Clears both user caches so cached lists and committer mappings reflect the change.
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                userDAO.update(user);
                return null;
            }
        });
    }

    public boolean userExists(String username) throws DbException {
        return userDAO.exists(username);
    }

    /**
     * use this public static method only when no struts or spring available
     */
    public static User getUserByName(String username) throws DbException {
        // Goes through the manager registered in the app config instead of an instance.
        return AppConfig.getsConfig().getUserManager().getUser(username);
    }

    public User getUser(String username) throws DbException {
        return userDAO.getByUsername(username);
    }

    public List<User> getActiveUsers() throws DbException {
        return userDAO.listActive();
    }

    // Cached in "feUsers" until one of the annotated methods clears that cache.
    @Cacheable(cacheName = "feUsers")
    public List<User> getFishEyeUsers() throws DbException {
        return userDAO.listFishEyeEnabled();
    }

    public List<User> getCrucibleUsers() throws DbException {
        return userDAO.listCrucibleEnabled();
    }

    public String getUsernameByEmail(final String email) throws DbException {
        return userDAO.getUsernameByEmail(email);
    }

    public User getImplicitUserForCommitter(String committer) throws DbException {
        return userDAO.getImplicitUserForCommitter(committer);
    }

    /**
     * @param user to be deleted
     * @throws DbException on DB error
     */
    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void deleteUser(final User user) throws DbException {
        // Removes watches and group memberships, deletes the record, resets the count, then drops
        // admin rights in memory.
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) throws Exception {
                String username = user.getUsername();
                removeWatchesAndGroups(username);
                userDAO.delete(username);
                countFishEyeUsers.reset();
                adminUserConfig.removeUser(username);
                return null;
            }
        });

    }

    /**
     * Deactivates the user and removes its watches, group memberships and admin privileges.
     *
     * @param user to be deactivated
     * @throws DbException on DB error
     */
    @TriggersRemove(removeAll = true, cacheName = {"userCommitterMappings", "feUsers"})
    public void deactivateUser(final User user) throws DbException {
        // Same steps as deleteUser, but the record stays and is only marked inactive.
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) throws Exception {
                String username = user.getUsername();
                removeWatchesAndGroups(username);
                userDAO.deactivate(username);
                countFishEyeUsers.reset();
                adminUserConfig.removeUser(username);
                Logs.APP_LOG.info("'" + username + "' has been deactivated in FishEye.");
                return null;
            }
        });
    }

    // Deletes every watch of the user by id, then takes the user out of each built-in group it
    // belongs to.
    private void removeWatchesAndGroups(final String username) {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                // remove users from watches and groups
                WatchEAV weav = new WatchEAV(db);
                Iterable<Watch> watches = weav.getWatchesForUser(username);
                for (Watch watch : watches) {
                    weav.delete(watch.getId());
                }
                FEGroupEAV geav = new FEGroupEAV(db, userDAO);
                Iterable<String> groups = geav.listGroupsForUser(username);
                for (String group : groups) {
                    geav.removeUserFromGroup(group, username);
                }
                return null;
            }
        });
    }

    // Checks in order: anonymous access or superuser, refuse anonymous, logged-in access when no
    // provider, an allowed group, then the provider decides; a provider error denies access.
    public boolean hasPermissionToAccess(Principal user, RepositoryHandle handle) {
        if (handle.getCfg().isAnonAccessAllowed() || Principal.SuperUser.isSuperUser(user)) {
            return true;
        } else if (Principal.Anonymous.isAnon(user)) {
            return false;
        } else if (mAuth == null && handle.getCfg().isLoggedInAccessAllowed()) {
            return true;
        } else if (userInAnyGroup(user.getUserName(), handle.getCfg().getAllowedGroups())) {
            return true;
        } else if (mAuth != null) {
            // Reaching this branch assumes a non-anonymous, non-superuser principal is a
            // UserLogin.
            AuthTok auth = ((UserLogin) user).getAuthTok();
            try {
                return mAuth.hasPermissionToAccess(auth, handle.getCfg().isLoggedInAccessAllowed(), handle);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not check whether the user '" + user + "' has access to " + handle.getName(), e);
                return false;
            }
        }
        return false;
    }

    // Same order as hasPermissionToAccess but with the write flags and write groups, still using
    // the provider's access check.
    public boolean hasPermissionToWrite(Principal user, RepositoryHandle handle) {
        if (handle.getCfg().isAnonWriteAllowed() || Principal.SuperUser.isSuperUser(user)) {
            return true;
        } else if (Principal.Anonymous.isAnon(user)) {
            return false;
        } else if (mAuth == null && handle.getCfg().isLoggedInWriteAllowed()) {
            return true;
        } else if (userInAnyGroup(user.getUserName(), handle.getCfg().getAllowedWriteGroups())) {
            return true;
        } else if (mAuth != null) {
            AuthTok auth = ((UserLogin) user).getAuthTok();
            try {
                return mAuth.hasPermissionToAccess(auth, handle.getCfg().isLoggedInWriteAllowed(), handle);
            } catch (AuthenticationException e) {
                Logs.APP_LOG.error("Could not check whether the user '" + user + "' has write access to " + handle.getName(), e);
                return false;
            }
        }
        return false;
    }

    public boolean isCrucibleEnabled(String username) throws DbException {
        User user = getUser(username);
        // An unknown user counts as not enabled.
        return user != null && user.isCrucibleEnabled();
    }

    /**
     * Sets the Crucible User flag for the given FishEye user.
     * Always returns silently if not running Crucible.
     *
     * @param username name of user
     * @param enable   if true then enable user as Crucible user, otherwise remove Crucible enabled status from user
     * @throws DbException      on DB error
     * @throws LicenseException on license error
     */
    public void setCrucibleEnabled(String username, boolean enable) throws DbException, LicenseException {
        // No-op outside Crucible mode, for a missing user, or when the flag already matches.
        if (!rootConfig.isCrucible()) {
            return;
        }

        synchronized (countCrucibleUserMutex) {
            User user = userDAO.getByUsername(username);
            if (user == null) {
                return;
            }

            // user already in correct state
            if (user.isCrucibleEnabled() == enable) {
                return;
            }

            if (enable) {
                LicenseInfo license = rootConfig.getLicense();
                // Only enabling is limited: with a limit of 5 and 5 users already enabled the call
                // throws, while disabling never checks the license.
                if (!license.getCrucibleLicense().isUnlimitedNumberOfUsers()) {
                    int current = userDAO.countCrucibleUsers();
                    int max = license.getCrucibleLicense().getMaximumNumberOfUsers();
                    if (current >= max) {
                        throw new LicenseException("You have reached your maximum of " + max + " Crucible users.");
                    }
                }
                user.setCrucibleEnabled(true);
                userDAO.update(user);
                return;
            }

            user.setCrucibleEnabled(false);
            userDAO.update(user);
        }
    }

    /**
     * @return true if users can be auto-imported, signup is enabled, or there is at least one FishEye user
     * @throws DbException on DB error
     */
    public boolean isLoginPossible() throws DbException {
        // True if unknown users can be imported, signup is on, or at least one FishEye user
        // exists.
        boolean signupEnabled = rootConfig.getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
        return (mAutoImport || signupEnabled || getFishEyeUsersCount() > 0);
    }

    public boolean hasSysAdminPrivileges(String username) throws DbException {
        // Direct admin membership is checked first; admin groups are then resolved through this
        // manager's own group lookup.
        return adminUserConfig.isAdminUser(username) || adminUserConfig.isInAnAdminGroup(username, this);
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest request) throws DbException {
        UserLogin user = getCurrentUser(request);
        // Anonymous requests never have admin rights.
        return user != null && hasSysAdminPrivileges(user.getName());
    }

    public User getUserFor(Principal user) {
        // Anonymous and superuser principals have no stored user, so null is returned.
        if (Principal.Anonymous.isAnon(user) || Principal.SuperUser.isSuperUser(user)) {
            return null;
        } else {
            return getUser(user.getUserName());
        }
    }

    public boolean isValidPassword(String password, String passwordHash) {
        return passwordEncoder.isValidPassword(password, passwordHash);
    }

    // Falls back to the username when the user is missing, the lookup fails, or the display name
    // is null or empty.
    public static String getDisplayNameForUser(String username) {
        UserManager instance = AppConfig.getsConfig().getUserManager();
        String displayName = "";
        try {
            User user = instance.getUser(username);
            if (user != null) {
                displayName = user.getDisplayName();
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("Could not get displayname for username \"" + username + "\", using username instead");
        }

        if (StringUtil.nullOrEmpty(displayName)) displayName = username;

        return displayName;
    }

    public Auth getAuthenticationProvider() {
        // May be null when no external provider is configured.
        return mAuth;
    }

}
