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
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.service.factory.CrowdClientFactory;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.guava.base.Strings;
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
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Authentication Service based on Atlassian Crowd
 */
public class CrowdAuth extends BaseAuth {

    /**
     * Time out for cached Union Group Queries
     */
    private static final long GROUP_CACHE_TTL = 1000 * 120;
    /**
     * Used as the result limit on every unpaged Crowd query; the Crowd client treats -1 as "return
     * all results".
     */
    private static final int MAX_ENTITIES = -1;
    /**
     * Crowd's default http connection timeout in milliseconds.
     */
    private static final String DEFAULT_CROWD_HTTP_TIMEOUT = "5000";
    /**
     * Crowd's default socket timeout in milliseconds.
     */
    private static final String DEFAULT_CROWD_SOCKET_TIMEOUT = "20000";


    /**
     * Caches each user's nested group names for GROUP_CACHE_TTL (120000 ms = 2 minutes) after
     * loading. Group changes in Crowd can therefore take up to two minutes to show here. Soft
     * values let the JVM drop entries under memory pressure, which only forces a reload.
     */
    private final Cache<String,List<String>> groupcache = CacheBuilder.newBuilder()
            .softValues()
            .expireAfterWrite(GROUP_CACHE_TTL, TimeUnit.MILLISECONDS)
            .build(new CacheLoader<String, List<String>>() {
                @Override
                public List<String> load(@Nonnull String username) throws Exception {
                    // The copy is immutable, so callers cannot change what other callers later
                    // read from the cache.
                    return ImmutableList.copyOf(getClient().getNamesOfGroupsForNestedUser(username, 0, MAX_ENTITIES));
                }
            });

    private final boolean autoadd;
    private final boolean ssoEnabled;
    private final boolean resync;
    private final long resyncPeriod;
    @Nonnull
    private final ImmutableSet<String> syncGroups;
    private final CrowdClient client;
    private final ClientProperties clientProperties;
    private final CrowdHttpAuthenticator authenticator;
    private final boolean refreshExistingUsers;

    /**
     * public ctor.
     * @param cfg the configuration
     */
    public CrowdAuth(CrowdAuthConfigType cfg) {
        this(cfg, Logs.APP_LOG);
    }

    /**
     * Constructor that helps the unit tests by passing in a log
     *
     * @param cfg    the config
     * @param appLog the log
     */
    public CrowdAuth(CrowdAuthConfigType cfg, Logger appLog) {
        this(cfg, new RestCrowdClientFactory(), appLog);
    }

    /**
     * Constructor that helps the unit tests by passing in a client factory and a log
     *
     * @param cfg                the config
     * @param crowdClientFactory the factory creating the Crowd client
     * @param appLog             the log
     */
    CrowdAuth(CrowdAuthConfigType cfg, CrowdClientFactory crowdClientFactory, Logger appLog) {
        super(appLog);
        this.autoadd = cfg.getAutoAdd();
        this.resync = cfg.getResync();
        // An unset or unparseable period falls back to 3600000 ms, which is one hour.
        this.resyncPeriod = IntervalUtils.convertStringToLong(cfg.getResyncPeriod(), 3600000L);
        this.ssoEnabled = cfg.getSsoEnabled();
        syncGroups = ImmutableSet.copyOf(ConfigUtil.getGroupNames(cfg.getResyncGroupsList()));
        this.refreshExistingUsers = cfg.getRefreshExistingUsers();
        // The order matters: the client needs the properties, and the authenticator needs both the
        // client and the properties.
        clientProperties = setupProps(cfg.getCrowdProperties());
        client = crowdClientFactory.newInstance(clientProperties);
        CrowdHttpTokenHelper tokenHelper = CrowdHttpTokenHelperImpl.getInstance(CrowdHttpValidationFactorExtractorImpl.getInstance());
        authenticator = new CrowdHttpAuthenticatorImpl(client, clientProperties, tokenHelper);
    }

    /**
     * Utility to wrap Crowd Exceptions in a call that times things.
     * <p/>
     * Note: The Callable MUST be capable of throwing what is returned, or none at all, so that it can deal
     * with all the explicit exceptions needed. (the compiler won't set up the thrown checked exception
     * for Exception, but will allow for checked exceptions to be thrown which appears inconsistent ...)
     *
     * @param name     the name used for the timer
     * @param callable a callable
     * @param <T>      the return type of the callable
     * @return anything {@link Callable} returns
     * @throws Exception
     */
    private static <T> T withTimer(final String name, Callable<T> callable) throws Exception {
        // A timer is only built when debug logging is on. The finally block ends it whether the
        // call returns or throws.
        Timer timer = Logs.APP_LOG.isDebugEnabled() ? new Timer(name) : null;
        try {
            // Exceptions pass through unwrapped, so callers can still catch the specific Crowd
            // exceptions.
            return callable.call();
        } finally {
            if (timer != null)
                timer.end();
        }
    }

    private static <T> T wrapWithContextClassloaderProxy(final T obj, Class[] interfaces) {
        return (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(), interfaces, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(obj.getClass().getClassLoader());
                    return method.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                } finally {
                    Thread.currentThread().setContextClassLoader(oldClassLoader);
                }
            }
        });
    }

    private CrowdHttpAuthenticator getAuthenticator() {
        return authenticator;
    }

    private CrowdClient getClient() {
        return client;
    }

    private ClientProperties getClientProperties() {
        return clientProperties;
    }

    /**
     * Checks if the admin wants existing users updated via {@link AuthenticationManager#recreateAuth(String)}
     * @return true if this {@link Auth} is configured to refresh users, false otherwise
     */
    public boolean isRefreshExistingUsers() {
        return refreshExistingUsers;
    }

    /**
     * @return true if the auth backend has resync enabled
     */
    public boolean isResync() {
        return resync;
    }

    /**
     * @return the configured resync period, in milliseconds. If not configured, the default value is 3600000.
     */
    public long getResyncPeriod() {
        return resyncPeriod;
    }

    private static ClientProperties setupProps(String props) {
        Properties properties = new Properties();
        // The defaults are set before the admin's properties are loaded, so any of them can be
        // overridden.
        properties.setProperty("session.validationinterval", "0");  //check validity each time
        properties.setProperty("http.timeout", DEFAULT_CROWD_HTTP_TIMEOUT);
        properties.setProperty("socket.timeout", DEFAULT_CROWD_SOCKET_TIMEOUT);

        properties.setProperty("cookie.tokenkey", "crowd.token_key");
        // A null property string counts as empty, which leaves only the defaults. This load runs
        // before the lastvalidation line below, so that name always wins.
        PropertiesUtil.loadFromString(properties, Strings.nullToEmpty(props));
        // The lastvalidation cookie name is unique to FishEye/Crucible and cannot be overridden
        properties.setProperty("session.lastvalidation", "fisheye.crowd.session.lastvalidation");
        return ClientPropertiesImpl.newInstanceFromProperties(properties);
    }

    public void close() {
        // do nothing
    }

    /**
     * Check if automatic adding of users on creating sessions is enabled.
     * (If enabled, then when a session is being instantiated for a user that
     * has not previously had an account created via administration, then that
     * ac account must be created on demand)
     *
     * @return true if enabled
     */
    public boolean getAutoAdd() {
        return autoadd;
    }

    /**
     * Try to log in using the supplied username and password.
     * May return null if authentication fails.
     *
     * @param username
     * @param password
     * @param request
     * @param response
     * @return the AuthTok for this user, or null if the login attempt failed.
     * @throws {@link com.evbevex.fisheye.user.AuthenticationException} if communicating with Crowd failed for any other reason
     */
    public AuthTok authenticate(final String username, final String password, final HttpServletRequest request, final HttpServletResponse response) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.authenticate()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {
                    CrowdHttpAuthenticator authenticator = CrowdAuth.this.getAuthenticator();
                    CrowdClient client = CrowdAuth.this.getClient();

                    User user;
                    String token;
                    // The SSO path needs both request and response, because it reads and writes
                    // the Crowd cookie. Without either one, or with SSO off, the password is
                    // checked directly and no token is kept.
                    if (request != null && response != null && ssoEnabled) {
                        user = authenticator.authenticate(request, response, username, password);
                        token = authenticator.getToken(request);
                    } else {
                         user = client.authenticateUser(username, password);
                         token = null;
                    }

                    // The sync-group check only applies to a user Crowd returned, and only when
                    // sync groups are configured. It reads the cached groups, so it can be up to
                    // two minutes stale.
                    if (user != null && !syncGroups.isEmpty() && !isUserPermittedBySyncGroups(username)) {
                        appLog.info("User (" + username + ") is not permitted by sync groups");
                        return null;
                    } else
                        return generateAuthToken(user, ssoEnabled ? token : null);
                }
            });
        } catch (UserNotFoundException e) {
            // Rejections of the user end in null, meaning a failed login. Every other failure
            // becomes an AuthenticationException. These catches must come before the generic one
            // or they would never be reached.
            appLog.info("User (" + username + ") could not be found");
        } catch (InactiveAccountException e) {
            appLog.info("User (" + username + ") is not active");
        } catch (ExpiredCredentialException e) {
            appLog.info("User's credentials have expired for '" + username + "\'");
        } catch (ApplicationPermissionException e) {
            appLog.info("User (" + username + ") is not authorized to connect on " + AppConfig.getProductName());
        } catch (InvalidAuthenticationException e) {
            appLog.info("User (" + username + ") is not authorized to connect on " + AppConfig.getProductName());
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
        return null;
    }

    /**
     * See if the given user is allowed to access the given repository
     *
     * @param authTok
     * @param defaultResult
     * @param repo
     * @return
     */
    public boolean hasPermissionToAccess(AuthTok authTok, boolean defaultResult, RepositoryHandle repo) {
        return defaultResult;
    }

    public com.atlassian.fecru.user.User.AuthType getAuthType() {
        return com.atlassian.fecru.user.User.AuthType.CROWD;
    }

    /**
     * Recreate an {@link AuthTok} for the given username.  for example after a backend
     * has been refreshed to see if the user is still known, what their details
     * are, etc.
     *
     * @param username
     * @return AuthTok, maybe null if the user is rejected for some reason.
     */
    public AuthTok recreateAuth(final String username) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.recreateAuth()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {
                    boolean toSync;
                    // With no sync groups, whether the user may stay depends on Crowd's own active
                    // and application-permission check. Otherwise it depends on membership in a
                    // sync group.
                    if (syncGroups.isEmpty()) {
                        // Attempting to authenticate the user will force Crowd to determine if
                        // the user can log into the associated application.
                        appLog.debug("Groups to Synchronize is empty. Checking if user: '" + username + "' can authenticate with Crowd.");
                        toSync = canAuthenticate(username);
                        appLog.debug(username + " can authenticate with Crowd? " + toSync);
                    }
                    else
                        toSync = isUserPermittedBySyncGroups(username);

                    if (toSync) {
                        // A user deleted in Crowd makes getUser throw UserNotFoundException, which
                        // ends in null below.
                        User user = CrowdAuth.this.getClient().getUser(username);
                         return generateAuthToken(user, null);
                    } else {
                        appLog.debug(username + " does not have permission to access FishEye/Crucible via Crowd.");
                    }
                    return null;
                }
            });
        } catch (UserNotFoundException e) {
            // An unknown user is not an error here. The method returns null, just as it does for a
            // user who is not permitted.
            appLog.debug("User ("+username+") was not found");
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
        return null;
    }

    /**
     * Checks if the given user is permitted based on the set of user groups to be synchronized,
     * if any.
     * @param username the username to check
     * @return true if the user should be synchronized, false otherwise
     * @throws AuthenticationException in case of network failure, proxy failure, etc.
     */
    private boolean isUserPermittedBySyncGroups(final String username) throws AuthenticationException {
         // An empty group list never matches, so a user with no groups, or one not found, is not
         // permitted.
         List<String> groupsForUser = getGroupsForUser(username);
        boolean permitted = CollectionUtils.containsAny(syncGroups, groupsForUser);
        if (appLog.isDebugEnabled()) {
            appLog.debug("User in groups to sync? " + permitted + ". Groups to Synchronize are: " + syncGroups + ". Groups for user: '" + username + "' are: " + groupsForUser);
        }
        return permitted;
    }

    /**
     * Returns true if the given user will be able to log in when Resync is enabled, which
     * is accomplished by checking if the user is active and is configured properly for the
     * given application.
     * @param username
     * @throws ApplicationAccessDeniedException
     * @throws InvalidAuthenticationException
     * @throws OperationFailedException
     */
    private boolean canAuthenticate(final String username)
            throws ApplicationAccessDeniedException, InvalidAuthenticationException,
            OperationFailedException {
        // Only inactive and not-permitted users give false. Other Crowd failures propagate to the
        // caller.
        String applicationName = getClientProperties().getApplicationName();
        try {
            // No password is known here, so an empty credential is used.
            PasswordCredential credential = new PasswordCredential((String) null);
            // Authenticate without validating the password to check the user's status.
            getClient().authenticateSSOUserWithoutValidatingPassword(
                new UserAuthenticationContext(username, credential, new ValidationFactor[0], applicationName));
            return true;
        } catch (InactiveAccountException e) {
            appLog.debug("User (" + username + ") is not active");
        } catch (ApplicationPermissionException e) {
            appLog.debug("User (" + username + ") is not configured to access " + applicationName);
        }
        return false;

    }


    /**
     * called for every request, lets us figure out if there's an
     * auth token present in the request.  Should be very fast.
     * Null means no auth token found.
     * May throw if the auth backend is broken.
     * Never permitted to return null for some but not all requests according to
     * any particular user - use requestUserStillValid() to do that.
     *
     * @param request
     * @param response
     */
    public AuthTok getToken(final HttpServletRequest request, final HttpServletResponse response) throws AuthenticationException {
        // Quick return of null if SSO is not enabled.
        if (!ssoEnabled)
            return null;
        try {
            return withTimer("CrowdAuth.checkRequest()", new Callable<AuthTok>() {
                public AuthTok call() throws Exception {
                    // Without a valid Crowd session there is no token, so null is returned.
                    // Otherwise the token records the Crowd token seen now, for later comparison.
                    if (!getAuthenticator().isAuthenticated(request, response))
                        return null;
                    else
                        return generateAuthToken(getAuthenticator().getUser(request), getAuthenticator().getToken(request));
                }
            });
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * called for each request once a user has been logged in successfully.
     * implementation should be fast
     * returning false causes the cookie to be invalidated
     * May throw if the auth backend is broken, which will cause the request
     * to fail
     */
    public boolean isRequestUserStillValid(UserLogin user, AuthTok tok, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // Immediately return true if SSO not enabled.
        if (!ssoEnabled)
            return true;
        try {
            // This check runs on every request while SSO is enabled.
            if (!getAuthenticator().isAuthenticated(request, response)) {
                // Without a Crowd session only a login cookie of type 2 stays valid
                LoginCookie cookie = user.getCookie();
                if (cookie != null) {
                    int type = cookie.getType();
                    return type == 2;
                }
                else
                    return false;
            } else {
                // A token from another backend cannot be checked against Crowd, so the login is
                // invalidated.
                if (!(tok instanceof CrowdAuthTok))
                    return false;

                CrowdAuthTok crowdTok = (CrowdAuthTok) tok;

                String currentToken = getAuthenticator().getToken(request);
                boolean sameTokens = StringUtil.equal(crowdTok.initialToken, currentToken);
                // A changed Crowd token is accepted only if it still belongs to the same user. In
                // that case the stored token is updated in place, so the next request compares
                // against the new one.
                if (!sameTokens) {
                    User loggedUser = getAuthenticator().getUser(request);
                    boolean sameUser = user.getUsername().equals(loggedUser.getName());
                    // Another user signed in through Crowd in this browser, so the current login
                    // must end.
                    if (!sameUser) {
                        return false;
                    } else {
                        crowdTok.initialToken = currentToken;
                        return true;
                    }
                } else
                    return true;
            }
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }


    /**
     * convert a user to an AuthTok
     */
    private CrowdAuthTok generateAuthToken(User user, String token) {
        // ttl is handed on as the token's permission-cache lifetime.
        return new CrowdAuthTok(ttl, user, token);
    }

    /**
     * on logout of a user - will allow us to clean up any local state if necessary.
     * If cookies are used, the caller should invalidate the cookie after this call
     *
     * @param user
     * @param request
     * @param response
     */
    public void logout(UserLogin user, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        try {
            // This ends the Crowd SSO session and clears its cookie, even when SSO is disabled.
            getAuthenticator().logout(request, response);
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * @return true if this backend supports group membership queries
     */
    public boolean supportsGroups() {
        return true;
    }

    /**
     * @return list of group names
     */
    public List<String> listGroupNames() throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.listGroups()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    return getClient().searchGroupNames(NullRestrictionImpl.INSTANCE, 0, MAX_ENTITIES);
                }
            });
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    @Override
    public List<String> listGroupNames(final String prefix) throws AuthenticationException {
        // A null or empty prefix returns every group, because an empty prefix would match
        // everything anyway.
        if(Strings.isNullOrEmpty(prefix)) {
            return listGroupNames();
        }
        try {
            return withTimer("CrowdAuth.listGroups()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    // The prefix is matched against group names with STARTS_WITH.
                    return getClient().searchGroupNames(new PropertyRestriction<String>() {

                        public Property<String> getProperty() {
                            return GroupTermKeys.NAME;
                        }

                        public MatchMode getMatchMode() {
                            return MatchMode.STARTS_WITH;
                        }

                        public String getValue() {
                            return prefix;
                        }
                    }, 0, MAX_ENTITIES);
                }
            });
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * @return list of usernames in named group
     */
    public List<String> getUsersInGroup(final String group) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getUsersInGroup()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    // The result is copied so that callers get a mutable list.
                    return new ArrayList<String>(getClient().getNamesOfNestedUsersOfGroup(group, 0, MAX_ENTITIES));
                }
            });
        } catch (GroupNotFoundException e) {
            // An unknown group is logged and gives an empty list rather than an error.
            appLog.info("Unknown group " + group);
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
        return Collections.emptyList();
    }

    @Override
    public Page<String> getUsersInGroup(final String group, final PageRequest pageRequest) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getUsersInGroup()", new Callable<Page<String>>() {
                public Page<String> call() throws Exception {
                    // One more entry than the page limit is requested, so the builder can tell
                    // whether another page exists. For example, a limit of 25 asks for 26, and
                    // getting 26 back means there is a next page.
                    final List<String> result = getClient().getNamesOfNestedUsersOfGroup(group,
                        pageRequest.getStart(), pageRequest.getLimit()+1);
                    return Page.Builder.buildFromLimitPlusOneCollection(result, pageRequest);
                }
            });
        } catch (GroupNotFoundException e) {
            appLog.info("Unknown group " + group);
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
        // An unknown group gives an empty page rather than an error.
        return Page.empty();
    }

    /**
     * Check if the given user belongs to the given group.
     *
     * @return true if the user is a member of the group.
     */
    public boolean isUserInGroup(final String group, final String username) throws AuthenticationException {
        try {
            // An empty or null username returns false at once, without querying Crowd or the
            // cache.
            if (StringUtils.isEmpty(username)) {
                return false;
            }
            return withTimer("CrowdAuth.isUserInGroup()", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // This uses the cached group list, so it can lag Crowd by up to two minutes.
                    // The group name must match exactly.
                    return getGroupsForUser(username).contains(group);
                }
            });
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }

    /**
     * Get a list of groups that this user has permission for.
     *
     * @param username The user to get the list of groups for.
     * @return A list of group names that the given user belongs to.
     */
    public List<String> getGroupsForUser(final String username) throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getGroupsForUser()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    // On a cache miss, the loader above fetches the user's nested groups from
                    // Crowd.
                    try {
                        return groupcache.get(username);
                    } catch (ExecutionException e) {
                        if (e.getCause() instanceof UserNotFoundException) {
                            throw (UserNotFoundException) e.getCause();
                        }
                        throw e;
                    }
                }
            });

        } catch (UserNotFoundException e) {
            // An unknown user is only logged, and an empty list is returned.
            appLog.warn("User not found: " + username);
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
        return Collections.emptyList();
    }

    /**
     * Get all usernames.
     *
     * @return a list of user names.
     */
    public List<String> listUserNames() throws AuthenticationException {
        try {
            return withTimer("CrowdAuth.getAllUserNames()", new Callable<List<String>>() {
                public List<String> call() throws Exception {
                    // MAX_ENTITIES makes this fetch every username in one call.
                    return getClient().searchUserNames(NullRestrictionImpl.INSTANCE, 0, MAX_ENTITIES);
                }
            });
        } catch (Exception e) {
            throw new AuthenticationException("Problem communicating with Crowd", e);
        }
    }
}
