/*
 * Delegates authentication to a plugin class named in the configuration, loaded and initialized
 * once in the constructor. Login, recreation by name and request checks each ask the plugin for an
 * AuthToken, and a non-null one is wrapped in a CustomAuthTok carrying the configured permission
 * cache lifetime. Repository access is decided by the plugin from the token, the repository name
 * and any custom constraint in that repository's config. If the plugin cannot be found, created or
 * initialized, a NullFishEyeAuthenticator takes its place, so mPlugin is never null.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.CustomRepositoryConfigType;
import com.evbevex.fisheye.config1.CustomSecurityConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.plugin.AuthToken;
import com.evbevex.fisheye.user.plugin.FishEyeAuthenticator;
import com.evbevex.fisheye.user.plugin.NullFishEyeAuthenticator;
import com.evbevex.fisheye.util.PropertiesUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CustomAuth extends BaseAuth {


    private static class CustomAuthTok extends AuthTok {
        /**
         * The plugin's token, which answers the email, username and display name queries.
         */
        final AuthToken tok;

        public CustomAuthTok(long permCacheTTL, AuthToken tok) {
            super(permCacheTTL);
            this.tok = tok;
        }

        public String getEmail() {
            return tok.getEmail();
        }

        public String getUsername() {
            return tok.getUsername();
        }

        public String getDisplayName() {
            return tok.getDisplayName();
        }

        public User.AuthType getAuthType() {
            return User.AuthType.CUSTOM;
        }
    }

    private final boolean autoAdd;
    /**
     * Assigned once at the end of the constructor; the other methods call it without a null check.
     */
    private final FishEyeAuthenticator mPlugin;

    public CustomAuth(CustomSecurityConfigType cfg) {
        this(cfg, Logs.APP_LOG);
    }

    public CustomAuth(CustomSecurityConfigType cfg, Logger appLog) {
        super(appLog);

        autoAdd = cfg.getAutoAdd();
        // Sets ttl from the configured positive cache interval; a badly formatted value logs a
        // warning and leaves caching off.
        setPermCacheTTL(cfg.getPositiveCacheTtl());
        // create the plugin
        String classname = cfg.getClassname();
        Properties p = new Properties();
        // The plugin's init receives these properties only when the config has them; otherwise it
        // gets an empty set.
        if (cfg.isSetProperties())
            PropertiesUtil.loadFromString(p, cfg.getProperties());

        FishEyeAuthenticator authenticator = null;
        try {
            ClassLoader cl = getClass().getClassLoader();
            // getClassLoader returns null for classes loaded by the bootstrap loader, so the
            // system loader is used instead.
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
            Class<?> authenticatorClazz = cl.loadClass(classname);
            // newInstance needs an accessible no-argument constructor; its failures fall to the
            // generic catch below.
            Object newAuth = authenticatorClazz.newInstance();

            if (newAuth instanceof FishEyeAuthenticator) {
                authenticator = (FishEyeAuthenticator) newAuth;
                try {
                    authenticator.init(p);
                } catch (Exception e) {
                    // A plugin whose init throws is discarded, so the fallback below replaces it.
                    authenticator = null;
                    appLog.error("Error calling init() on the custom authenticator", e);
                }
            } else {
                // A loaded class that does not implement FishEyeAuthenticator leaves authenticator
                // null.
                appLog.error("The custom authenticator you supplied (" + classname + ") does not implement " + FishEyeAuthenticator.class.getName());
            }
        } catch (ClassNotFoundException e) {
            appLog.error("Could not find your custom authenticator", e);
        } catch (Exception e) {
            appLog.error("Problem creating your custom authenticator", e);
        }
        // Each failure above leaves authenticator null, and this fallback gives the rest of the
        // class a plugin object to call.
        if (authenticator == null) {
            appLog.error("Could not create your custom authenticator, it will not be used.");
            authenticator = new NullFishEyeAuthenticator();
        }

        mPlugin = authenticator;
    }

    public void close() {
        mPlugin.close();
    }


    public boolean getAutoAdd() {
        return autoAdd;
    }

    public User.AuthType getAuthType() {
        return User.AuthType.CUSTOM;
    }

    public AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) {
        // The timing only feeds the debug line; for example, t0 = 1000 and t1 = 1120 log 120ms.
        long t0 = System.currentTimeMillis();
        AuthToken tok = mPlugin.checkPassword(username, password);
        long t1 = System.currentTimeMillis();
        if (appLog.isDebugEnabled())
            appLog.debug("custom password check for " + username + " in " + (t1 - t0) + "ms");
        return tok == null ? null : new CustomAuthTok(ttl, tok);
    }

    public AuthTok recreateAuth(String username) {
        AuthToken tok = mPlugin.recreateAuth(username);
        return tok == null ? null : new CustomAuthTok(ttl, tok);
    }

    public boolean hasPermissionToAccess(AuthTok authTok, boolean defaultResult, RepositoryHandle rep) {
        // Tokens made by another authenticator are refused outright; defaultResult is not
        // consulted, and the plugin's answer is final.
        if (!(authTok instanceof CustomAuthTok))
            return false;
        CustomAuthTok tok = (CustomAuthTok) authTok;
        AuthToken token = tok.tok;

        CustomRepositoryConfigType constraint = rep.getCfg().getCustomAuthConstraint();
        // A repository with no custom constraint passes null to the plugin.
        String constraintString = constraint == null ? null : constraint.getConstraint();

        String repname = rep.getName();
        return mPlugin.hasPermissionToAccess(token, repname, constraintString);
    }

    public AuthTok getToken(HttpServletRequest req, HttpServletResponse resp) {
        AuthToken tok = mPlugin.checkRequest(req);
        return tok == null ? null : new CustomAuthTok(ttl, tok);
    }

    @Override
    public boolean isRequestUserStillValid(UserLogin user, AuthTok authTok, HttpServletRequest request, HttpServletResponse response) {
        // The plugin sees only the session's username and the request; authTok is not passed on.
        return mPlugin.isRequestUserStillValid(user.getUsername(), request);
    }
}
