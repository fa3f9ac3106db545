package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.CustomSecurityConfigType;
import com.evbevex.fisheye.user.plugin.AuthToken;
import com.evbevex.fisheye.user.plugin.FishEyeAuthenticator;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Custom authentication: the authenticator class named in the config decides who may log in.
 */
public class CustomAuthTest {

    /**
     * Knows one user, whose password is set in the config's properties.
     */
    public static class OneUserAuthenticator implements FishEyeAuthenticator {
        private String password;

        public void init(Properties properties) {
            password = properties.getProperty("password");
        }

        public void close() {
        }

        public AuthToken checkPassword(String username, String password) {
            return "alice".equals(username) && this.password.equals(password) ? recreateAuth(username) : null;
        }

        public AuthToken recreateAuth(final String username) {
            return new AuthToken() {
                public String getUsername() {
                    return username;
                }

                public String getDisplayName() {
                    return "Alice";
                }

                public String getEmail() {
                    return "alice@example.com";
                }
            };
        }

        public AuthToken checkRequest(HttpServletRequest request) {
            return null;
        }

        public boolean hasPermissionToAccess(AuthToken token, String repositoryName, String constraint) {
            return true;
        }

        public boolean isRequestUserStillValid(String username, HttpServletRequest request) {
            return true;
        }
    }

    private static CustomAuth customAuth(String classname) {
        CustomSecurityConfigType cfg = CustomSecurityConfigType.Factory.newInstance();
        cfg.setClassname(classname);
        cfg.setAutoAdd(true);
        cfg.setPositiveCacheTtl("0");
        cfg.setProperties("password=secret");
        return new CustomAuth(cfg, Logger.getLogger(CustomAuthTest.class));
    }

    @Test
    public void configuredAuthenticatorChecksPassword() throws Exception {
        CustomAuth auth = customAuth(OneUserAuthenticator.class.getName());

        AuthTok tok = auth.authenticate("alice", "secret", null, null);
        assertEquals("alice", tok.getUsername());
        assertEquals("alice@example.com", tok.getEmail());
        assertEquals(User.AuthType.CUSTOM, tok.getAuthType());
        assertNull(auth.authenticate("alice", "wrong", null, null));
    }

    @Test
    public void missingAuthenticatorClassLetsNobodyIn() throws Exception {
        CustomAuth auth = customAuth("no.such.Authenticator");

        assertNull(auth.authenticate("alice", "secret", null, null));
        assertNull(auth.recreateAuth("alice"));
    }
}
