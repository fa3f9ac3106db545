package com.evbevex.fisheye.web.security;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.user.LoginCookieToken;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the user a request comes from, trying in turn: the login already held in the session, an
 * "FEAUTH" login token parameter (pre-cooked and RSS URLs), HTTP basic credentials, the
 * "remember" cookie, and finally the external authenticator's own sign-on (delegated login).
 * A token or credentials that are given but rejected are recorded in the request under
 * {@link UserManager#LOGIN_ERROR}.
 */
public class UserDetector {
    static final String FEAUTH_PARAM = "FEAUTH";
    private static final String BASIC_PREFIX = "Basic ";

    private final UserManager userManager;

    public UserDetector() {
        this(AppConfig.getsConfig().getUserManager());
    }

    UserDetector(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * @return the request's user, or null for an anonymous request
     * @throws LicensePolicyException if the user would have to be imported but the licence allows
     * no more users
     */
    public UserLogin process(HttpServletRequest request, HttpServletResponse response) throws LicensePolicyException {
        UserLogin user = userManager.validateCurrentUser(request, response);
        if (user != null)
            return user;

        String feauth = request.getParameter(FEAUTH_PARAM);
        if (feauth != null) {
            user = loginWithToken(request, response, feauth);
            if (user != null)
                return user;
            request.setAttribute(UserManager.LOGIN_ERROR, UserManager.LoginError.FEAUTH_TOKEN_INVALID);
        }

        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length())) {
            user = loginWithBasicCredentials(request, response, authorization.substring(BASIC_PREFIX.length()).trim());
            if (user != null)
                return user;
            request.setAttribute(UserManager.LOGIN_ERROR, UserManager.LoginError.BASIC_AUTH_INVALID);
        }

        String remembered = getCookieValue(request, UserManager.REMEMBERME_COOKIE_NAME);
        if (remembered != null && remembered.length() > 0) {
            user = loginWithToken(request, response, remembered);
            if (user != null)
                return user;
        }

        return userManager.tryRequestDelegatedLogin(request, response);
    }

    private UserLogin loginWithToken(HttpServletRequest request, HttpServletResponse response, String encodedToken) {
        LoginCookieToken token = LoginCookieToken.decode(encodedToken);
        return token == null ? null : userManager.login(request, response, token);
    }

    private UserLogin loginWithBasicCredentials(HttpServletRequest request, HttpServletResponse response, String encoded) throws LicensePolicyException {
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(encoded), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon <= 0)
            return null;
        return userManager.login(request, response, decoded.substring(0, colon), decoded.substring(colon + 1), false);
    }

    private static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName()))
                    return cookie.getValue();
            }
        }
        return null;
    }
}
