/*
 * Models a stored login cookie record of one of two kinds: a remember-me login, or a pre-cooked
 * login bound to one URL or URL prefix. The two static factories set the creation time, user,
 * random string and type, but leave loginId null until setLoginId assigns it. getLoginCookieToken
 * and encode turn the record into a LoginCookieToken built from loginId, username and rnd. matches
 * checks an incoming token against the record and, for the URL kind only, checks the request path
 * as well.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.ServletUtils;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class LoginCookie implements Serializable {
    /**
     * These are the values stored in type. matches treats any value other than PRECOOKED_URL as a
     * token-only check, with no URL test.
     */
    public static final int REMEMBER_ME = 1;
    public static final int PRECOOKED_URL = 2;


    public static LoginCookie createRememberMeCookie(User user, String rnd) {
        LoginCookie loginCookie = new LoginCookie();
        loginCookie.setType(REMEMBER_ME);
        loginCookie.setCreateDate(System.currentTimeMillis());
        loginCookie.setUser(user);
        loginCookie.setRnd(rnd);
        return loginCookie;
    }

    public static LoginCookie createPreCookedUrlCookie(User user, String rnd, String url, boolean recursiveUrl) {
        LoginCookie loginCookie = new LoginCookie();
        loginCookie.setType(PRECOOKED_URL);
        loginCookie.setCreateDate(System.currentTimeMillis());
        loginCookie.setUser(user);
        loginCookie.setRnd(rnd);
        loginCookie.setUrl(url);
        loginCookie.setRecursiveUrl(recursiveUrl);
        return loginCookie;
    }


    private Long loginId;
    private User user;
    protected String rnd;
    private long createDate;
    private int type;
    private String url;
    private boolean recursiveUrl; // also match sub-urls

    /**
     * Needs user and loginId to be set. The token carries only the username, not the User object.
     */
    public LoginCookieToken getLoginCookieToken() {
        return new LoginCookieToken(loginId, user.getUsername(), rnd);
    }

    public String encode() {
        return getLoginCookieToken().encode();
    }

    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRnd() {
        return rnd;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isRecursiveUrl() {
        return recursiveUrl;
    }

    public void setRecursiveUrl(boolean recursiveUrl) {
        this.recursiveUrl = recursiveUrl;
    }

    public void setRnd(String rnd) {
        this.rnd = rnd;
    }

    public boolean matches(LoginCookieToken given, HttpServletRequest req) {
        // loginId, username and rnd must all be equal. loginId must already be set, because it is
        // unboxed here.
        boolean success = (getLoginId().longValue() == given.getLoginId())
                && (getUser().getUsername().equals(given.getUsername()))
                && (getRnd().equals(given.getRnd()));
        if (!success) {
            // Only whether rnd matched is logged, never either rnd value.
            Logs.APP_LOG.debug("invalid cookie token:\n" +
                    " expected loginid=" + getLoginId() + ", actual loginid=" + given.getLoginId() + "\n" +
                    " expected username=" + getUser().getUsername() + ", actual username=" + given.getUsername() + "\n" +
                    " rnd matches=" + getRnd().equals(given.getRnd()));
            return false;
        }

        // The token check has passed, so for the URL kind the result now depends only on the
        // request path. With url "/browse", a recursive cookie accepts "/browse/a/b", while a
        // non-recursive one accepts only "/browse".
        if (getType() == PRECOOKED_URL) {
            String u = ServletUtils.getOriginalPostContextPath(req);
            if (isRecursiveUrl()) {
                success = u.startsWith(getUrl());
            } else {
                success = u.equals(getUrl());
            }
        }

        return success;

    }

    public String toString() {
        return "LoginCookie{" +
                "user=" + user +
                ", loginId=" + loginId +
                ", type=" + type +
                ", url='" + url + '\'' +
                ", recursiveUrl=" + recursiveUrl +
                '}';
    }
}
