package com.evbevex.fisheye.user.os;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.HostAuthRepositoryConfigType;
import com.evbevex.fisheye.config1.HostauthConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.AuthTok;
import com.evbevex.fisheye.user.AuthenticationException;
import com.evbevex.fisheye.user.BaseAuth;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;

/**
 * Authenticator that checks passwords against the accounts of the host through PAM. The config's
 * domain names the PAM service; users outside the required group, when one is set, cannot log in.
 */
public class HostAuth extends BaseAuth {

    /**
     * The PAM service used when the config names none.
     */
    public static final String DEFAULT_SERVICE = "login";

    /**
     * Keeps the host groups the user had when the token was made, for the per-repository checks.
     */
    private static class HostAuthTok extends AuthTok {
        final String username;
        final String displayName;
        final Set<String> groups;

        HostAuthTok(long permCacheTTL, String username, String displayName, Set<String> groups) {
            super(permCacheTTL);
            this.username = username;
            this.displayName = displayName;
            this.groups = groups;
        }

        public String getEmail() {
            return null;
        }

        public String getUsername() {
            return username;
        }

        public String getDisplayName() {
            return displayName;
        }

        public User.AuthType getAuthType() {
            return User.AuthType.HOST;
        }
    }

    private final String service;
    private final String requiredGroup;
    private final boolean autoAdd;

    public HostAuth(HostauthConfigType cfg) {
        this(cfg, Logs.APP_LOG);
    }

    public HostAuth(HostauthConfigType cfg, Logger appLog) {
        super(appLog);
        this.service = cfg.getDomain() == null ? DEFAULT_SERVICE : cfg.getDomain();
        this.requiredGroup = cfg.getRequiredGroup();
        this.autoAdd = cfg.getAutoAdd();
        setPermCacheTTL(cfg.getPositiveCacheTtl());
    }

    public void close() {
        // each check opens and disposes its own PAM handle
    }

    public boolean getAutoAdd() {
        return autoAdd;
    }

    public User.AuthType getAuthType() {
        return User.AuthType.HOST;
    }

    public AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // An account without a password may pass PAM with an empty one, so empty input never
        // reaches the host.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            appLog.debug("host: can't check an empty username or password");
            return null;
        }
        long t0 = System.currentTimeMillis();
        UnixUser user = checkPassword(username, password);
        long t1 = System.currentTimeMillis();
        if (appLog.isDebugEnabled()) {
            appLog.debug("host password check for " + username + " with PAM service '" + service + "' in " + (t1 - t0) + "ms");
        }
        return user == null ? null : makeToken(username, user);
    }

    /**
     * Builds a token from the host's account details, with no password check. It returns null when
     * the host has no such user.
     */
    public AuthTok recreateAuth(String username) throws AuthenticationException {
        UnixUser user = lookUpUser(username);
        return user == null ? null : makeToken(username, user);
    }

    /**
     * A repository whose host constraint names a group is open only to host tokens whose user was
     * in that group; other repositories get the caller's default.
     */
    public boolean hasPermissionToAccess(AuthTok token, boolean defaultResult, RepositoryHandle repository) {
        HostAuthRepositoryConfigType constraint = repository.getCfg().getHostAuthConstraint();
        if (constraint == null || constraint.getRequiredGroup() == null) {
            return defaultResult;
        }
        if (!(token instanceof HostAuthTok)) {
            return false;
        }
        return ((HostAuthTok) token).groups.contains(constraint.getRequiredGroup());
    }

    /**
     * Users are only recognised through authenticate.
     */
    public AuthTok getToken(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    /**
     * @return the host user when PAM accepts the password, null when it refuses it
     * @throws AuthenticationException if the PAM service cannot be started
     */
    protected UnixUser checkPassword(String username, String password) throws AuthenticationException {
        PAM pam;
        try {
            pam = new PAM(service);
        } catch (PAMException e) {
            throw new AuthenticationException("host: could not start the PAM service '" + service + "'", e);
        }
        try {
            return pam.authenticate(username, password);
        } catch (PAMException e) {
            appLog.debug("host: PAM refused " + username + ": " + e.getMessage());
            return null;
        } finally {
            pam.dispose();
        }
    }

    /**
     * @return the host user, or null when there is none of that name
     */
    protected UnixUser lookUpUser(String username) throws AuthenticationException {
        if (!UnixUser.exists(username)) {
            appLog.debug("host: no user " + username);
            return null;
        }
        try {
            return new UnixUser(username);
        } catch (PAMException e) {
            throw new AuthenticationException("host: could not read the account of " + username, e);
        }
    }

    /**
     * The display name is the first field of the account's GECOS entry.
     */
    private AuthTok makeToken(String username, UnixUser user) {
        Set<String> groups = user.getGroups();
        if (requiredGroup != null && !groups.contains(requiredGroup)) {
            appLog.debug("host: " + username + " is not in the required group " + requiredGroup);
            return null;
        }
        String displayName = StringUtils.substringBefore(user.getGecos(), ",");
        return new HostAuthTok(ttl, username, displayName, groups);
    }
}
