/*
 * Checks how the detector recognises a user without a session, using proxy fakes for UserManager
 * and the request. The fake user manager answers only its login methods. It records each call in
 * logins and accepts only alice's token with id 7 and rnd "abc", or her password "pw". The fake
 * request serves parameters, headers and cookies from the maps it is given, and stores
 * setAttribute calls in attributes. JUnit creates a new instance for each test, so these lists and
 * maps start empty every time.
 */
package com.evbevex.fisheye.web.security;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.user.LoginCookieToken;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Recognising the user of a request without a session: remember-me cookie, FEAUTH token and basic
 * credentials.
 */
public class UserDetectorTest {
    /**
     * This is the only login the fake user manager ever returns.
     */
    private final UserLogin alice = new UserLogin(new User("alice"), null, null);
    /**
     * Calls are recorded in order as "token user/id" or "password user", which shows the path
     * taken and how many login calls were made.
     */
    private final List<String> logins = new ArrayList<String>();
    /**
     * The request attributes, which is where a login error is checked.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /** A user manager that accepts only alice's cookie token 7/abc and her password. */
    private final UserManager userManager = (UserManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[]{UserManager.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Every other user manager method answers null.
                    if (!method.getName().equals("login"))
                        return null;
                    // The three-argument login carries a cookie token as its third argument. Any
                    // other login is treated as a password login, with the user name at index 2
                    // and the password at index 3.
                    if (args.length == 3) {
                        LoginCookieToken token = (LoginCookieToken) args[2];
                        logins.add("token " + token.getUsername() + "/" + token.getLoginId());
                        // Both the id and the rnd must match, so a token for alice with rnd
                        // "forged" is refused.
                        return token.getLoginId() == 7 && "abc".equals(token.getRnd()) ? alice : null;
                    }
                    logins.add("password " + args[2]);
                    return "alice".equals(args[2]) && "pw".equals(args[3]) ? alice : null;
                }
            });

    private HttpServletRequest request(final Map<String, String> params, final Map<String, String> headers, final Cookie... cookies) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getParameter"))
                    return params.get(args[0]);
                if (name.equals("getHeader"))
                    return headers.get(args[0]);
                if (name.equals("getCookies"))
                    return cookies;
                // setAttribute is recorded, and it returns null like every other unlisted method.
                if (name.equals("setAttribute"))
                    attributes.put((String) args[0], args[1]);
                return null;
            }
        });
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * An empty map, used when a request has no parameters or headers.
     */
    private final Map<String, String> none = new HashMap<String, String>();

    @Test
    public void rememberMeCookieLogsIn() throws Exception {
        // The encoded token becomes the value of a cookie named "remember".
        String cookie = new LoginCookieToken(7, "alice", "abc").encode();
        UserLogin user = new UserDetector(userManager).process(request(none, none, new Cookie("remember", cookie)), null);

        assertEquals("alice", user.getUsername());
        // Exactly one token login happened, made for alice with id 7.
        assertEquals(Arrays.asList("token alice/7"), logins);
    }

    @Test
    public void invalidFeauthTokenIsRecorded() throws Exception {
        String token = new LoginCookieToken(7, "alice", "forged").encode();
        // The forged token comes in as the FEAUTH parameter. No user is returned, and the error is
        // left on the request under LOGIN_ERROR.
        assertNull(new UserDetector(userManager).process(request(map("FEAUTH", token), none), null));
        assertEquals(UserManager.LoginError.FEAUTH_TOKEN_INVALID, attributes.get(UserManager.LOGIN_ERROR));
    }

    @Test
    public void basicCredentialsLogIn() throws Exception {
        // "alice:pw" in Base64 after "Basic " forms the header the detector decodes into user
        // alice and password pw.
        String credentials = java.util.Base64.getEncoder().encodeToString("alice:pw".getBytes("UTF-8"));
        UserLogin user = new UserDetector(userManager).process(request(none, map("Authorization", "Basic " + credentials)), null);

        assertEquals("alice", user.getUsername());
        // Exactly one password login happened, and it was for alice.
        assertEquals(Arrays.asList("password alice"), logins);
    }
}
