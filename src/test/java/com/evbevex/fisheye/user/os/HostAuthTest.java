package com.evbevex.fisheye.user.os;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.HostauthConfigType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.AuthTok;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jvnet.libpam.UnixUser;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Host authentication: the rules around the PAM check, with the host replaced by one known account.
 */
public class HostAuthTest {

    /**
     * The host knows bob (password "secret", groups staff and dev) and nobody else.
     */
    private static HostAuth hostAuth(String requiredGroup, String positiveCacheTtl) {
        HostauthConfigType cfg = HostauthConfigType.Factory.newInstance();
        if (requiredGroup != null) {
            cfg.setRequiredGroup(requiredGroup);
        }
        cfg.setPositiveCacheTtl(positiveCacheTtl);
        return new HostAuth(cfg, Logger.getLogger(HostAuthTest.class)) {
            protected UnixUser checkPassword(String username, String password) {
                return "secret".equals(password) ? lookUpUser(username) : null;
            }

            protected UnixUser lookUpUser(String username) {
                if (!"bob".equals(username)) {
                    return null;
                }
                return new UnixUser("bob", "Bob Smith,Room 1,,", "/home/bob", "/bin/sh", 1000, 1000,
                        new HashSet<String>(Arrays.asList("staff", "dev"))) {
                };
            }
        };
    }

    @Test
    public void refusedPasswordGivesNoToken() throws Exception {
        HostAuth auth = hostAuth(null, "0");

        assertNull(auth.authenticate("bob", "wrong", null, null));
        assertNull(auth.authenticate("bob", "", null, null));
        AuthTok tok = auth.authenticate("bob", "secret", null, null);
        assertEquals("bob", tok.getUsername());
        assertEquals("Bob Smith", tok.getDisplayName());
        assertEquals(User.AuthType.HOST, tok.getAuthType());
    }

    @Test
    public void requiredGroupKeepsOthersOut() throws Exception {
        assertNull(hostAuth("wheel", "0").authenticate("bob", "secret", null, null));
        assertNull(hostAuth("wheel", "0").recreateAuth("bob"));
        assertEquals("bob", hostAuth("dev", "0").recreateAuth("bob").getUsername());
        assertNull(hostAuth(null, "0").recreateAuth("alice"));
    }

    @Test
    public void positiveCacheTtlCachesRepositoryDecisions() throws Exception {
        AuthTok tok = hostAuth(null, "1h").authenticate("bob", "secret", null, null);
        RepositoryHandle rep = new RepositoryHandle("repo", null, null, null);
        final boolean[] answer = {true};
        Callable<Boolean> checker = new Callable<Boolean>() {
            public Boolean call() {
                return answer[0];
            }
        };

        assertTrue(tok.hasPermissionToAccess(rep, checker));
        answer[0] = false;
        assertTrue(tok.hasPermissionToAccess(rep, checker));
        assertFalse(hostAuth(null, "0").authenticate("bob", "secret", null, null).hasPermissionToAccess(rep, checker));
    }
}
