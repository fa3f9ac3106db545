/*
 * Connects the application's user logins and directory lookups to a Crowd server: password logins,
 * SSO session checks, password-free re-creation of users during resync, and group and user
 * listing. The constructor reads the config, builds client properties, then creates a REST Crowd
 * client and an HTTP authenticator that share those properties, and every later call goes through
 * these two objects. Each remote call runs inside withTimer. Expected Crowd outcomes such as
 * unknown or inactive users become null, false or an empty list, while any other failure is
 * rethrown as AuthenticationException. A user's groups are read through a two-minute cache, and
 * SSO tokens are kept on CrowdAuthTok so later requests can be checked against them.
 */
package com.evbevex.fisheye.user.crowd;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.integration.http.CrowdHttpAuthenticatorImpl;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelper;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelperImpl;
import com.atlassian.crowd.integration.http.util.CrowdHttpValidationFactorExtractorImpl;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.service.factory.CrowdClientFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config1.CrowdAuthConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.AuthTok;
import com.evbevex.fisheye.user.AuthenticationException;
import com.evbevex.fisheye.user.BaseAuth;
import com.evbevex.fisheye.user.LoginCookie;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.IntervalUtils;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Timer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CrowdAuth extends BaseAuth {
    /**
     * Group cache timeout, in ms
     */
    private static final long GROUP_CACHE_TTL = 2 * 60 * 1000;

    /**
     * Maximum number of results requested from Crowd searches
     */
    private static final int MAX_ENTITIES = -1;

    /**
     * Crowd timeouts in milliseconds, kept as strings because they are written straight into the
     * Properties in setupProps, where configured values can replace them.
     */
    private static final String DEFAULT_CROWD_HTTP_TIMEOUT = "5000";
    private static final String DEFAULT_CROWD_SOCKET_TIMEOUT = "20000";

    /**
     * Read from config once and only returned by getAutoAdd; nothing in this class acts on it.
     */
    private final boolean autoadd;
    /**
     * When false, every login checks the password directly with the client, getToken returns null
     * and isRequestUserStillValid always answers true, so no Crowd SSO session is created or
     * checked.
     */
    private final boolean ssoEnabled;

    //user resync configuration
    private final boolean resync;
    private final long resyncPeriod;
    /**
     * Group names that decide in recreateAuth whether a user may be rebuilt; when empty, the
     * decision falls back to whether Crowd lets the user sign in to this application at all.
     */
    private final Set<String> syncGroups;

    /**
     * Maps a user name to that user's nested group names. Entries expire two minutes after
     * loading, so a membership change in Crowd can take up to that long to show in
     * getGroupsForUser and isUserInGroup.
     */
    private final Cache<String, List<String>> groupcache;

    /**
     * client, props and SINGLETON are assigned only by setupProps and setupClient during
     * construction and are only read afterwards.
     */
    private CrowdClient client;
    private ClientProperties props;

    private CrowdHttpAuthenticator SINGLETON;
    private final boolean refreshExistingUsers;

    public CrowdAuth(CrowdAuthConfigType cfg) {
        this(cfg, Logs.APP_LOG, Logs.PERF_LOG);
    }

    public CrowdAuth(CrowdAuthConfigType cfg, Logger appLog, Logger perfLog) {
        super(appLog, perfLog);

        autoadd = cfg.getAutoAdd();
        resync = cfg.getResync();
        // The configured period string is converted to milliseconds, with 3600000 (one hour) given
        // as the fallback value.
        resyncPeriod = IntervalUtils.convertStringToLong(cfg.getResyncPeriod(), 3600000L);
        ssoEnabled = cfg.getSsoEnabled();
        syncGroups = ConfigUtil.getGroupNames(cfg.getResyncGroupsList());

        // The loader below calls getClient() only when an entry is first requested, so building
        // the cache before setupClient has created the client is harmless.
        groupcache = CacheBuilder.newBuilder()
                .softValues()
                .expireAfterWrite(GROUP_CACHE_TTL, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, List<String>>() {
                    public List<String> load(String username) throws Exception {
                        // Copying into an ImmutableList keeps callers from changing a cached list
                        // that other lookups will receive.
                        return ImmutableList.copyOf(getClient().getNamesOfGroupsForNestedUser(username, 0, MAX_ENTITIES));
                    }
                });

        refreshExistingUsers = cfg.getRefreshExistingUsers();

        // A missing properties string becomes empty, so setupProps loads nothing over the
        // defaults.
        String propstr = StringUtils.defaultString(cfg.getCrowdProperties());
        setupProps(propstr);
        // Must run after setupProps, because it builds the client and authenticator from props.
        setupClient();
    }

    /**
     * Runs the callable and times it only when the performance log is at debug level. The timer is
     * ended in finally, so failed calls are timed too, and exceptions pass through unchanged so
     * callers can still catch specific Crowd exceptions such as UserNotFoundException.
     */
    private static <T> T withTimer(String action, Callable<T> cb) throws Exception {
        Timer T = Logs.PERF_LOG.isDebugEnabled() ? new Timer(action) : null;
        try {
            return cb.call();
        } finally {
            if (T != null) {
                T.end();
            }
        }
    }

    private static <T> T wrapWithContextClassloaderProxy(final T _obj, final Class[] ifaces) {
        return (T) Proxy.newProxyInstance(_obj.getClass().getClassLoader(), ifaces, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                ClassLoader ccl = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(_obj.getClass().getClassLoader());
                    return method.invoke(_obj, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                } finally {
                    Thread.currentThread().setContextClassLoader(ccl);
                }
            }
        });
    }


    private CrowdHttpAuthenticator getAuthenticator() {
        return SINGLETON;
    }

    private CrowdClient getClient() {
        return client;
    }

    private ClientProperties getClientProperties() {
        return props;
    }

    /**
     * Is this auth configured to refresh existing users from Crowd
     */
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
     * Builds the Crowd client properties in three layers: built-in defaults, then the configured
     * string loaded over them, then a session key that is set last so configuration cannot change
     * it.
     */
    private void setupProps(String secret) {
        Properties properties = new Properties();

        // A validation interval of 0 is set here as the default before configured values are
        // loaded.
        properties.setProperty("session.validationinterval", "0");

        properties.setProperty("http.timeout", DEFAULT_CROWD_HTTP_TIMEOUT);

        properties.setProperty("socket.timeout", DEFAULT_CROWD_SOCKET_TIMEOUT);

        // configured properties override the defaults above
        PropertiesUtil.loadFromString(properties, secret);

        properties.setProperty("session.lastvalidation", "fisheye.crowd.session.lastvalidation");

        props = ClientPropertiesImpl.newInstanceFromProperties(properties);
    }

    private void setupClient() {

        CrowdClientFactory cf = new RestCrowdClientFactory();
        // The authenticator below is given this same client and the same props, so password
        // logins, SSO checks and directory queries all reach the same server with the same
        // settings.
        client = cf.newInstance(props);
        CrowdHttpTokenHelper tokenHelper = CrowdHttpTokenHelperImpl.getInstance(CrowdHttpValidationFactorExtractorImpl.getInstance());
        SINGLETON = new CrowdHttpAuthenticatorImpl(client, props, tokenHelper);
    }

    public void close() {
        //nothing to do

    }

    public boolean getAutoAdd() {
        return autoadd;
    }

    @Override
    public AuthTok authenticate(final String username, final String pword,
                                final HttpServletRequest req, final HttpServletResponse res)
            throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.authenticate()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {
                    CrowdHttpAuthenticator auth = getAuthenticator();
                    CrowdClient cl = getClient();

                    User user;
                    String initialToken;
                    // Without a request and response there is nothing to carry an SSO cookie, so
                    // the password is checked directly with the client and no token is kept.
                    if ((req == null) || (res == null) || !ssoEnabled) {
                        user = cl.authenticateUser(username, pword);
                        initialToken = null;
                    } else {
                        // With SSO on, the HTTP authenticator checks the password with the request
                        // and response, and the SSO token is then read back from the request so
                        // later requests can be compared with it.
                        user = auth.authenticate(req, res, username, pword);
                        initialToken = auth.getToken(req);
                    }
                    return generateAuthToken(user, ssoEnabled ? initialToken : null);
                }
            });
        } catch (final UserNotFoundException e) {
            appLog.info("User (" + username + ") could not be found");
            return null;
        } catch (final InactiveAccountException e) {
            appLog.info("User (" + username + ") is not active");
            return null;
        } catch (final ExpiredCredentialException e) {
            appLog.info("User's credentials have expired for '" + username + '\'');
            return null;
        } catch (final ApplicationPermissionException e) {
            appLog.info("User (" + username + ") is not authorized to connect on " + AppConfig.getProductName());
            return null;
        } catch (final InvalidAuthenticationException e) {
            appLog.info("User (" + username + ") is not authorized to connect on " + AppConfig.getProductName());
            return null;
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    @Override
    public boolean hasPermissionToAccess(final AuthTok authToken, final boolean hasPermission, RepositoryHandle repo) {
        return hasPermission;
    }

    @Override
    public com.atlassian.fecru.user.User.AuthType getAuthType() {
        return com.atlassian.fecru.user.User.AuthType.CROWD;
    }

    @Override
    public AuthTok recreateAuth(final String username) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.recreateAuth()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {
                    boolean canAccess;
                    if (CollectionUtils.isEmpty(syncGroups)) {
                        appLog.debug("Groups to Synchronize is empty. Checking if user: '" + username + "' can authenticate with Crowd.");
                        canAccess = canAuthenticate(username);
                        appLog.debug(username + " can authenticate with Crowd? " + canAccess);
                    } else {
                        // getGroupsForUser returns an empty list for an unknown user, so such a
                        // user fails the group test here rather than reaching the
                        // UserNotFoundException catch below.
                        final List<String> groupsForUser = getGroupsForUser(username);
                        canAccess = CollectionUtils.containsAny(syncGroups, groupsForUser);
                        appLog.debug("User in groups to sync? " + canAccess + ". Groups to Synchronize are: " + syncGroups + ". Groups for user: '" + username + "' are: " + groupsForUser);
                    }

                    if (canAccess) {
                        // If the user disappears from Crowd after the check above, getUser's
                        // UserNotFoundException is caught below and null is returned.
                        final User user = getClient().getUser(username);
                        return generateAuthToken(user, /* initialToken */ null);
                    } else {
                        appLog.debug(username + " does not have permission to access FishEye/Crucible via Crowd.");
                        return null;
                    }
                }
            });
        } catch (final UserNotFoundException e) {
            appLog.debug("User (" + username + ") was not found");
            return null;
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * Asks Crowd to start an SSO session for the user with a null password, no validation factors
     * and this application's name, so success only shows that the account may use the application.
     * Inactive accounts and accounts without application permission give false. Other Crowd
     * exceptions, including an unknown user, go up to recreateAuth.
     */
    private boolean canAuthenticate(final String username)
            throws ApplicationAccessDeniedException, InvalidAuthenticationException, OperationFailedException {
        final String applicationName = getClientProperties().getApplicationName();
        try {
            PasswordCredential nullPasswordCredential = new PasswordCredential((String)null);
            getClient().authenticateSSOUserWithoutValidatingPassword(
                    new UserAuthenticationContext(username, nullPasswordCredential, new ValidationFactor[0], applicationName));
            return true;
        } catch (InactiveAccountException e) {
            appLog.debug("User (" + username + ") is not active");
            return false;
        } catch (ApplicationPermissionException e) {
            appLog.debug("User (" + username + ") is not configured to access " + applicationName);
            return false;
        }
    }

    @Override
    public AuthTok getToken(final HttpServletRequest request, final HttpServletResponse response) throws AuthenticationException {
        if (!ssoEnabled) {
            return null;
        }

        try {
            return withTimer("CrowdAuth.checkRequest()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {

                    if (!getAuthenticator().isAuthenticated(request, response)) {
                        return null;
                    } else {
                        // The token returned here becomes the initial token that
                        // isRequestUserStillValid later compares with.
                        return generateAuthToken(getAuthenticator().getUser(request), getAuthenticator().getToken(request));
                    }
                }
            });
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    @Override
    public boolean isRequestUserStillValid(
            final UserLogin user, final AuthTok au, final HttpServletRequest request, final HttpServletResponse response) throws AuthenticationException {

        if (!ssoEnabled) {
            return true;
        }
        try {
            // With no valid Crowd session, the login is still accepted only when the user's login
            // cookie has type 2.
            if (!getAuthenticator().isAuthenticated(request, response)) {
                LoginCookie cookie = user.getCookie();
                if (cookie != null) {
                    int type = cookie.getType();
                    return type == 2;
                }
                return false;
            }
            // Only CrowdAuthTok holds the token to compare with, so a token made by another auth
            // is never valid here.
            if (!(au instanceof CrowdAuthTok)) {
                return false;
            }
            CrowdAuthTok authTok = (CrowdAuthTok) au;

            String currentToken = getAuthenticator().getToken(request);
            // An unchanged token means the same session is in use, so Crowd is not asked for the
            // user.
            if (StringUtil.equal(authTok.initialToken, currentToken)) {
                return true;
            }
            User remoteUser = getAuthenticator().getUser(request);
            boolean sameUser = user.getUsername().equals(remoteUser.getName());
            if (!sameUser) {
                return false;
            }
            // The token changed but still belongs to the same user name, so the new token is
            // stored and the next request takes the fast path above. For example, stored token A
            // and request token B for the same user give true and store B; B for a different user
            // gives false and keeps A.
            authTok.initialToken = currentToken;
            return true;
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    private AuthTok generateAuthToken(User user, String initialToken) {
        return new CrowdAuthTok(user, initialToken);
    }

    @Override
    public void logout(UserLogin user, HttpServletRequest req, HttpServletResponse res)
            throws AuthenticationException {
        try {
            getAuthenticator().logout(req, res);
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    @Override
    public boolean supportsGroups() {
        return true;
    }


    /**
     * Lists every group name Crowd returns for a search with no restriction, asking from index 0
     * with MAX_ENTITIES as the limit.
     */
    public List<String> listGroupNames() throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.listGroups()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    return getClient().searchGroupNames(NullRestrictionImpl.INSTANCE, 0, MAX_ENTITIES);
                }
            });
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * Returns the names of direct and nested members in a new list. An unknown group is logged and
     * gives an empty list instead of an error.
     */
    public List<String> getUsersInGroup(final String group) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getUsersInGroup()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    return new ArrayList<String>(getClient().getNamesOfNestedUsersOfGroup(group, 0, MAX_ENTITIES));
                }
            });
        } catch (GroupNotFoundException e) {
            appLog.info("Unknown group " + group);
            return Collections.emptyList();
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * A null or empty user name is answered false before any Crowd call. Otherwise membership is
     * read from the cached nested groups, so the answer can be up to two minutes out of date.
     */
    public boolean isUserInGroup(final String group, final String username) throws AuthenticationException {
        try {
            if (StringUtils.isEmpty(username)) {
                return false;
            }
            return withTimer("CrowdAuth.isUserInGroup()", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return getGroupsForUser(username).contains(group);
                }
            }).booleanValue();
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * Reads the user's nested groups through groupcache, so repeated calls within two minutes do
     * not contact Crowd. An unknown user is logged as a warning and gives an empty list.
     */
    public List<String> getGroupsForUser(final String username) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getGroupsForUser()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    try {
                        return groupcache.get(username);
                    } catch (ExecutionException e) {
                        // The cache wraps loader failures in ExecutionException; unwrapping
                        // UserNotFoundException lets the outer catch turn an unknown user into an
                        // empty list, while any other load failure becomes
                        // AuthenticationException.
                        if (e.getCause() instanceof UserNotFoundException) {
                            throw (UserNotFoundException) e.getCause();
                        }
                        throw e;
                    }
                }
            });
        } catch (UserNotFoundException e) {
            appLog.warn("User not found: " + username);
            return Collections.emptyList();
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * Lists every user name Crowd returns for a search with no restriction, with the same start
     * index and limit as listGroupNames.
     */
    public List<String> listUserNames() throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getAllUserNames()", new Callable<List<String>>() {
                public List<String> call() throws Exception {

                    return getClient().searchUserNames(NullRestrictionImpl.INSTANCE, 0, MAX_ENTITIES);
                }
            });
        } catch (final Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }
}
