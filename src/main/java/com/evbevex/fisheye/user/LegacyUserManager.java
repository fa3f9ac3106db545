/*
 * Keeps the user records, built-in groups and login state that live in the database, and checks
 * license limits when users are added or given review access. Each database operation goes through
 * a dbHandle read or write callback that wraps the supplied InfinityDbHandle in an EAV accessor.
 * Login state is held as a request or session attribute under USER_ATTR_KEY, backed by a
 * remember-me HTTP cookie and by LoginCookie records stored per user. Logging out is two steps:
 * clearLoginTokens leaves a LastLogin marker in the session, and logout2, if called within 120
 * seconds, can invalidate that user's stored cookies. The user count is cached in a field that
 * addUserImpl and deleteUser reset to null.
 */
package com.evbevex.fisheye.user;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.user.User;
import com.atlassian.security.password.DefaultPasswordEncoder;
import com.atlassian.security.password.PasswordEncoder;
import com.atlassian.security.random.DefaultSecureRandomService;
import com.atlassian.security.random.SecureRandomService;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.Watch;
import com.evbevex.fisheye.web.WatchEAV;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.TriggersRemove;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import org.mortbay.jetty.HttpOnlyCookie;

/**
 * This class is responsible for user management - tracking user logins, managing user database (local etc).
 */
@Deprecated
public final class LegacyUserManager {

    /**
     * One key serves both the request attribute and the session attribute, so getCurrentUser can
     * check the request first and then fall back to the session under the same name.
     */
    private static final String USER_ATTR_KEY = "feuser";
    private static final String REMEMBERME_COOKIE_NAME = "remember";

    /**
     * Marker of who logged out and when. tsCreated is taken at construction, and logout2 measures
     * its 120-second window from that value.
     */
    public static class LastLogin {
        public final String username;
        public final long tsCreated = System.currentTimeMillis();

        public LastLogin(String username) {
            this.username = username;
        }
    }

    /**
     * The key is built from UserManager's class name, not this class's. clearLoginTokens writes it
     * and logout2 reads and removes it.
     */
    private static final String LASTUSER_SESSION_KEY = UserManager.class.getName() + ".LAST_USER";
    /**
     * 60 * 60 * 24 * 365 = 31,536,000 seconds.
     */
    private static final int REMEMBERME_COOKIE_AGE = 60 * 60 * 24 * 365; // 1 year
    /**
     * Shared by every instance; the makeSecureRnd methods synchronize on this object while filling
     * their byte arrays.
     */
    private static final SecureRandomService RANDOM = DefaultSecureRandomService.getInstance();
    /**
     * Byte count drawn by the no-argument makeSecureRnd before hex encoding.
     */
    private static final int NRANDOM_BYTES = 16;

    static {
        // warm up the random number generator
        RANDOM.nextBytes(new byte[1]);
    }

    private final DB0Handle dbHandle;
    private final AdminUserConfig adminUserConfig;
    /**
     * Lock taken when userCountCache is filled or reset.
     */
    private final Object userCountCacheLock = new Object();
    private final PasswordEncoder passwordEncoder;

    private UserSynchroniser userSynch;
    private Auth mAuth;
    private boolean mAutoImport = false;
    private final Object userSyncMutex = new Object();
    /** null when no user count is cached */
    private Integer userCountCache = null;

    /**
     * Runs upgradeData during construction, so the stored user maximum matches the current license
     * before the manager is used. A DbException there makes construction fail.
     */
    public LegacyUserManager(DB0Handle dbHandle, ConfigDocument.Config config, AdminUserConfig adminUserConfig)
            throws DbException {
        this.dbHandle = dbHandle;
        this.adminUserConfig = adminUserConfig;
        this.passwordEncoder = DefaultPasswordEncoder.getDefaultInstance();
        upgradeData();
    }

    /**
     * Catches and logs a DbException instead of throwing it, so a failed recount does not stop the
     * caller from applying a new license.
     */
    public void notifyLicenseUpdate() {
        try {
            updateCrucibleUserCount();
        } catch (DbException e) {
            Logs.APP_LOG.error("Failed to update Crucible user count from updated license", e);
        }
    }

    private void upgradeData() throws DbException {
        updateCrucibleUserCount();
    }

    /**
     * Does nothing unless AppConfig.isCrucible() is true. An unlimited license is stored as
     * Integer.MAX_VALUE, so any real count stays below it. For a license limited to 25 users,
     * updateInitialCrucibleUsers receives 25.
     */
    private void updateCrucibleUserCount() throws DbException {
        if (AppConfig.isCrucible()) {
            final LicenseInfo license = AppConfig.getsConfig().getLicense();
            if (license != null) {
                dbHandle.write(new DB0Handle.Writer<Void>() {
                    public Void write(InfinityDbHandle db) throws DbException {
                        FEUserEAV eav = new FEUserEAV(db);
                        int max;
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

    /**
     * Retrieve the current user for this request.
     *
     * @param req the current http request
     * @return the user logged in, or null if no user is logged in for this request.
     */
    public UserLogin getCurrentUser(final HttpServletRequest req) {
        // The request attribute wins over the session attribute. getSession(false) returns null
        // instead of creating a session, so anonymous requests get null without a new session
        // being started.
        UserLogin user = (UserLogin) req.getAttribute(USER_ATTR_KEY);
        if (user != null) return user;
        final HttpSession session = req.getSession(false);
        if (session==null) return null;
        return (UserLogin) session.getAttribute(USER_ATTR_KEY);
    }

    /**
     * Like getCurrentUser(HttpServletRequest) except that it is suitable to look up the user in JSPs.
     *
     * @param ctx the appropriate page context
     * @return the UserLogin instance, or null if no user is logged in for this request.
     */
    public UserLogin getCurrentUser(JspContext ctx) {
        // Same lookup order as the request-based version. The session-scope lookup can throw
        // IllegalStateException when the page has no session; in that case the method returns
        // null.
        UserLogin user = (UserLogin) ctx.getAttribute(USER_ATTR_KEY, PageContext.REQUEST_SCOPE);
        if (user != null) return user;
        try {
            user = (UserLogin) ctx.getAttribute(USER_ATTR_KEY, PageContext.SESSION_SCOPE);
        } catch (IllegalStateException e) {
            // might be in a filter - not a jsp context
        }
        return user;
    }


    /**
     * Returns null when nobody is logged in. Otherwise it stores, under the current username, a
     * new cookie holding a fresh makeSecureRnd token, the uri and the allowRecursive flag, and
     * returns the record LoginEAV creates.
     */
    public LoginCookie preCookUrl(final HttpServletRequest req, final String uri, final boolean allowRecursive)
            throws DbException {
        final UserLogin user = getCurrentUser(req);
        if (user == null) return null;

        return dbHandle.write(new DB0Handle.Writer<LoginCookie>() {
            public LoginCookie write(InfinityDbHandle db) throws DbException {
                LoginEAV eav = new LoginEAV(db);
                return eav.addPreCookedUrlCookie(user.getUsername(), makeSecureRnd(), uri, allowRecursive);
            }
        });
    }

    /**
     * The name is sanitized before lookup. A null name or an unknown user returns false, so only
     * existing users can be reported as over the failed-login limit.
     */
    public boolean hasUserExceededLoginAttempts(final String userName) throws DbException {
        if (userName != null) {
            FEUser user = getUser(UserUtils.sanitize(userName));
            if (user != null) {
                return user.hasExceededMaxFailedLoginAttempts();
            }
        }
        return false;
    }

    /**
     * authToken may be null; it then appears as "null" in the log message instead of causing a
     * dereference.
     */
    private void mismatchedAuthTypeWarning(String username, FEUser user, Auth authToken) {
        Logs.APP_LOG.warn(
                String.format(
                        "cannot authenticate user \"%s\" because user's auth type [%s] is not configured, and is logging in with auth type [%s]",
                        username, user.getAuthType(),
                        (authToken == null ? "null" : authToken.getAuthType())));
    }

    /**
     * Clears the request and session login state, including the login interceptor's session state.
     * It then records a LastLogin so a following logout2 knows who left, expires the remember-me
     * cookie, and invalidates the stored cookie for this login's id. With a null login, no
     * LastLogin is recorded and the database is untouched.
     */
    private void clearLoginTokens(UserLogin login, HttpServletRequest req, HttpServletResponse resp)
            throws DbException {
        req.removeAttribute(USER_ATTR_KEY);
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(USER_ATTR_KEY);

            // remove the login interceptor's state from the session
            session.removeAttribute(LoginInterceptor.SESSION_KEY);

            if (login != null) {
                LastLogin lastLogin = new LastLogin(login.getUsername());
                session.setAttribute(LASTUSER_SESSION_KEY, lastLogin);
            }
        }
        PreferenceManager.touchCookie(req, resp);

        // and finally, remove any non-expired remember me cookies
        Cookie c = newRememberMeHttpCookie(req, "");
        c.setMaxAge(0);
        resp.addCookie(c);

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
     * Returns quietly if there is no session or no LastLogin. The session is invalidated before
     * the time check, so it is gone even when the window has passed. Example: a LastLogin created
     * at t=1,000,000 ms expires at 1,120,000; a call at 1,130,000 returns without touching stored
     * cookies.
     */
    public void logout2(
            HttpServletRequest req,
            HttpServletResponse resp,
            boolean clearRemember,
            boolean clearPrecooked)
            throws DbException {
        PreferenceManager.touchCookie(req, resp);
        HttpSession session = req.getSession(false);
        if (session == null) return;
        LastLogin lastLogin = (LastLogin) session.getAttribute(LASTUSER_SESSION_KEY);
        if (lastLogin == null) return;
        session.removeAttribute(LASTUSER_SESSION_KEY);
        session.invalidate();
        long expires = lastLogin.tsCreated + 120 * 1000L;
        if (System.currentTimeMillis() > expires) return;
        String username = lastLogin.username;
        Logs.APP_LOG.debug("level2 logout for \"" + username + "\"");
        logout2User(username, clearRemember, clearPrecooked);
    }

    /**
     * Both deletions happen inside one write callback. With both flags false the callback runs but
     * changes nothing.
     */
    public void logout2User(final String username, final boolean clearRemember, final boolean clearPrecooked)
            throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                LoginEAV eav = new LoginEAV(db);
                // cookie type 1: remember-me login cookies
                if (clearRemember) eav.invalidateCookies(username, 1);
                // cookie type 2: pre-cooked url cookies
                if (clearPrecooked) eav.invalidateCookies(username, 2);
                return null;
            }
        });
    }

    /**
     * An empty context path becomes "/" so the cookie covers the whole site when the application
     * is deployed at the root. Jetty's HttpOnlyCookie marks the cookie HttpOnly.
     */
    private static Cookie newRememberMeHttpCookie(HttpServletRequest req, String val) {
        HttpOnlyCookie cookie = null;
        cookie = new HttpOnlyCookie(REMEMBERME_COOKIE_NAME, val);
        String ctxPath = req.getContextPath();
        if (ctxPath.length() == 0) ctxPath = "/";
        cookie.setPath(ctxPath);
        return cookie;
    }

    /**
     * Holding the RANDOM lock keeps concurrent callers from drawing bytes at the same time. The
     * result is the hex encoding of 16 fresh bytes.
     */
    public String makeSecureRnd() {
        byte[] b = new byte[NRANDOM_BYTES];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return MD5.hexEncode(b);
    }

    /**
     * Draws length bytes, hex-encodes them, and keeps only the first length characters of the
     * encoding.
     */
    public String makeSecureRnd(int length) {
        byte[] b = new byte[length];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return MD5.hexEncode(b).substring(0, length);
    }

    /**
     * Get a list of all usernames.
     */
    public List<String> getAllUsernames() throws DbException {
        // Returns the full name list; getUserCount takes its size, so each cache miss reads every
        // username.
        return dbHandle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.listAllUserNames();
            }
        });
    }

    /**
     * Get a list of all usernames for users enabled for crucible access.
     */
    public List<String> getAllCrucibleEnabledUsernames() throws DbException {
        return dbHandle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.listAllCrucibleUserNames();
            }
        });
    }

    /**
     * Get all the user beans whose display names contain the given string
     */
    public List<FEUser> getUsersWithDisplayNamesContaining(final String subString) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<List<FEUser>>() {
            public List<FEUser> read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.listUsersWithNamesMatching(subString);
            }
        });
    }

    /**
     * Group operations go through FEGroupEAV. Each method runs in its own dbHandle call, so
     * creating a group and then adding members takes separate writes.
     */
    public boolean builtInGroupExists(final String groupname) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<Boolean>() {
            public Boolean read(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db);
                return eav.groupExists(groupname);
            }
        });
    }

    public void addBuiltInGroup(final String groupname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db);
                eav.addGroup(groupname);
                return null;
            }
        });
    }

    public void deleteBuiltInGroup(final String groupname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db);
                eav.deleteGroup(groupname);
                return null;
            }
        });
    }

    public void addUserToBuiltInGroup(final String group, final String uname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db);
                eav.addUserToGroup(group, uname);
                return null;
            }
        });
    }

    public void removeUserFromBuiltInGroup(final String group, final String uname) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEGroupEAV eav = new FEGroupEAV(db);
                eav.removeUserFromGroup(group, uname);
                return null;
            }
        });
    }


    /**
     * The field is copied to a local first, so a concurrent reset to null between the check and
     * the return cannot make this method return null. On a miss the count is computed and stored
     * under the lock, so threads that miss at the same time recount one after another.
     */
    public int getUserCount() throws DbException {
        Integer cache = userCountCache;
        if (cache != null) return cache;
        synchronized (userCountCacheLock) {
            int count = getAllUsernames().size();
            userCountCache = count;
            return count;
        }
    }

    /**
     * Add a user to the user set. Fails if the user already exists or the license
     * does not permit another user.
     */
    private void addUserImpl(final FEUser user, final String password) throws DbException, LicensePolicyException {
        // Checks run in this order: an existing username raises DbException; a missing license or
        // missing license part raises LicensePolicyException; then the limit is applied. With max
        // 10, a current count of 10 is rejected and 9 is allowed. In review mode, failing to
        // enable the new user is only logged and the user stays added, but a failure in
        // CrucibleUserManager.createUser is rethrown as DbException. getUserCount and
        // setCrucibleEnabled start their own dbHandle calls from inside this write callback.
        dbHandle.write(new DB0Handle.WriterE<Void, LicensePolicyException>() {

            public Void write(InfinityDbHandle db) throws LicensePolicyException, DbException {
                // double check that this user does not exist..
                if (userExists(user.getUsername())) {
                    throw new DbException("User named \"" + user.getUsername() + "\" already exists.");
                }

                // check for license.
                LicenseInfo license = AppConfig.getsConfig().getLicense();
                if (license == null || license.getFisheyeLicense() == null) {
                    throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". " +
                            "Your FishEye license is missing or invalid.");
                }

                if (!license.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                    int current = getUserCount();
                    int max = license.getFisheyeLicense().getMaximumNumberOfUsers();
                    if (current >= max) {
                        throw new LicensePolicyException("Could not add user \"" + user.getUsername() + "\". " +
                                "Your license does not permit more than " + max + " users.");
                    }
                }

                FEUserEAV eav = new FEUserEAV(db);
                // A null password stores a null hash instead of encoding anything.
                user.setPasswordHash(password == null ? null : encodePassword(password));
                eav.update(user);

                if (AppConfig.isCrucible()) {
                    try {
                        LegacyUserManager.this.setCrucibleEnabled(user.getUsername(), true);
                    } catch (LicenseException e) {
                        Logs.APP_LOG.info("Newly-added user \"" + user.getUsername() +
                                "\" could not be made a Crucible user:" + e.getMessage());
                    }
                    Logs.APP_LOG.debug("adding user to DB");
                    try {
                        CrucibleUserManager.createUser(user.getUsername());
                    } catch (Exception e) {
                        throw new DbException("Unexpected error adding user named \"" + user.getUsername() +
                                "\" to the crucible database.", e);
                    }
                }

                // clear user count cache as this value will have changed
                synchronized (userCountCacheLock) {
                    userCountCache = null;
                }
                return null;
            }
        });
    }


    /**
     * Stores the whole bean through update, so any other changes already made to the user object
     * are saved along with the new hash.
     */
    public void changePassword(final FEUser user, final String password) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                user.setPasswordHash(password == null ? null : encodePassword(password));
                eav.update(user);
                return null;
            }
        });
    }

    /**
     * Update a FE user that exists in the db.
     *
     * @param user the user we are updating with the FE store.
     * @throws DbException if there is an exception in the DB layer
     */
    @TriggersRemove(cacheName = {"userCommitterMappings", "users"}, removeAll = true)
    public void updateUser(final FEUser user) throws DbException {
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                eav.update(user);
                return null;
            }
        });
    }


    /**
     * Check whether the username exists in the DB store of users.
     */
    public boolean userExists(final String username) throws DbException {
        // Checks only the database user store.
        return dbHandle.read(new DB0Handle.Reader<Boolean>() {
            public Boolean read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.usernameExists(username);
            }
        });
    }

    /**
     * Static, so it does not use this instance; it goes through the user manager held by the
     * global AppConfig.
     */
    public static User getUserByName(String username) throws DbException {
        return AppConfig.getsConfig().getUserManager().getUser(username);
    }

    /**
     * get a user bean matching the username from the DB store of users
     */
    public FEUser getUser(final String username) throws DbException {
        // isCrucibleEnabled and hasUserExceededLoginAttempts both handle a null result from this
        // lookup as "no such user".
        return dbHandle.read(new DB0Handle.Reader<FEUser>() {
            public FEUser read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.load(username);
            }
        });
    }

    /**
     * Get a list of user beans for the current users in the DB. This does **not** consider LDAP users.
     */
    @Cacheable(cacheName = "users")
    public List<FEUser> getAllUsers() throws DbException {
        // The result is cached in the "users" cache. updateUser, deleteUser and deleteMapping
        // clear that cache through their annotations.
        return dbHandle.read(new DB0Handle.Reader<List<FEUser>>() {
            public List<FEUser> read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.getAllUsers();
            }
        });
    }

    /** @return the username for the user who has this email address or null if no one has this email address */
    public String getUsernameByEmail(final String email) throws DbException {
        return dbHandle.read(new DB0Handle.Reader<String>() {
            public String read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.getUsernameForEmail(email);
            }
        });
    }


    /**
     * Delete a user and the user's watches from the db.
     */
    @TriggersRemove(cacheName = {"userCommitterMappings", "users"}, removeAll = true)
    public void deleteUser(final FEUser user) throws DbException {
        // The user's watches are deleted before the user record, in the same write callback, and
        // the cached count is reset afterwards.
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                String username = user.getUsername();
                // delete watches
                WatchEAV weav = new WatchEAV(db);
                List<Watch> watches = weav.getWatchesForUser(username);
                for (Watch watch : watches) {
                    weav.delete(watch.getId());
                }

                // delete user
                FEUserEAV eav = new FEUserEAV(db);
                eav.delete(username);

                // clear user count cache as this value will have changed
                synchronized (userCountCacheLock) {
                    userCountCache = null;
                }
                return null;
            }
        });
    }

    /**
     * Determine whether the selected user has a crucible account
     *
     * @param username the user we are enquiring about
     * @return true if this user has a crucible account false otherwise.
     */
    public boolean isCrucibleEnabled(String username) throws DbException {
        // An unknown username returns false.
        FEUser user = getUser(username);
        return user != null && user.isCrucibleEnabled();
    }


    /**
     * Does nothing when not in review mode, when the user is unknown, or when the flag already has
     * the requested value. Disabling never consults the license. Enabling counts the users already
     * enabled: with max 5 and 5 enabled, it throws LicenseException; with 4 enabled, the user
     * becomes the fifth.
     */
    public void setCrucibleEnabled(final String username, final boolean enable) throws DbException, LicenseException {
        if (AppConfig.isCrucible()) {
            dbHandle.write(new DB0Handle.WriterE<Void, LicenseException>() {
                public Void write(InfinityDbHandle db) throws DbException, LicenseException {
                    FEUserEAV eav = new FEUserEAV(db);
                    FEUser user = eav.load(username);
                    if (user == null) {
                        return null;
                    } else if (user.isCrucibleEnabled() == enable) {
                        return null;
                    } else if (!enable) {
                        eav.setCrucibleEnabled(username, false);
                        return null;
                    } else {
                        LicenseInfo license = AppConfig.getsConfig().getLicense();
                        if (!license.getCrucibleLicense().isUnlimitedNumberOfUsers()) {
                            int current = eav.countNumberOfCrucibleUsers();
                            int max = license.getCrucibleLicense().getMaximumNumberOfUsers();
                            if (current >= max) {
                                throw new LicenseException("You have reached your maximum of " + max + " Crucible users.");
                            }
                        }
                        eav.setCrucibleEnabled(username, true);
                        return null;
                    }

                }
            });
        }
    }

    /**
     * Code for determining if user logins will be allowed.
     *
     * @return true if it is OK to login even if user does not exist (in cache). This will be if you auto import user,
     *         if the built in signup is enabled or if you have at least 1 user.
     */
    public boolean isLoginPossible() throws DbException {

        // Example: auto import off, signup disabled and zero users gives false. One stored user is
        // enough to return true.
        boolean signupEnabled = AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
        return mAutoImport || signupEnabled || getUserCount() > 0;
    }

    /**
     * A user counts as an administrator if named directly in adminUserConfig or, failing that,
     * through group membership resolved by the global user manager.
     */
    public boolean hasSysAdminPrivileges(String username) throws DbException {
        return adminUserConfig.isAdminUser(username) || adminUserConfig
                .isInAnAdminGroup(username, AppConfig.getsConfig().getUserManager());
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest request) throws DbException {
        final UserLogin user = getCurrentUser(request);
        // A request with no logged-in user returns false without a database lookup.
        return user != null && hasSysAdminPrivileges(user.getName());
    }

    @Deprecated
    public Map<String, Map<String, String>> getAllLegacyAuthorMappings() throws DbException {
        return dbHandle.read(new DB0Handle.Reader<Map<String, Map<String, String>>>() {
            public Map<String, Map<String, String>> read(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                return eav.listAllMappings();
            }
        });
    }

    @TriggersRemove(cacheName = {"userCommitterMappings", "users"}, removeAll = true)
    public void deleteMapping(String user) throws DbException {
        // A final copy is needed so the anonymous writer can read the parameter.
        final String finalUser = user;
        dbHandle.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                FEUserEAV eav = new FEUserEAV(db);
                eav.deleteAuthorMappings(finalUser);
                return null;
            }
        });
    }

    /**
     * The anonymous principal maps to null; any other principal is looked up by its user name.
     */
    public FEUser getUserFor(Principal user) {
        if (Principal.Anonymous.isAnon(user)) {
            return null;
        } else {
            return getUser(user.getUserName());
        }
    }

    /**
     * Checks a plain password against a hash. encodePassword uses the same encoder instance, so
     * hashes written by addUserImpl and changePassword are the ones this verifies.
     */
    public boolean isValidPassword(String password, String passwordHash) {
        return passwordEncoder.isValidPassword(password, passwordHash);
    }

    public String encodePassword(String password) {
        return passwordEncoder.encodePassword(password);
    }

    /**
     * Goes through the global user manager. If the lookup throws DbException, or the display name
     * is null or empty, the username is returned instead. For example, a user whose display name
     * is "" gets their username back.
     */
    public static String getDisplayNameForUser(String username) {
        UserManager instance = AppConfig.getsConfig().getUserManager();
        String displayName = "";
        try {
            displayName = instance.getUser(username).getDisplayName();
        } catch (DbException e) {
            Logs.APP_LOG.warn("Could not get displayname for username \"" + username + "\", using username instead");
        }

        // fall back to the username when no display name is available
        if (StringUtil.nullOrEmpty(displayName)) {
            displayName = username;
        }
        return displayName;
    }

    public Auth getAuthenticationProvider() {
        return mAuth;
    }

}
