package com.evbevex.fisheye.user;

import java.io.Serializable;

/**
 * The value a browser presents for a stored login cookie: the cookie's id, the user's name and the
 * cookie's random value. Encoded as "username:loginId:rnd"; the name may itself contain ':', so
 * the other two parts are taken from the right.
 */
public class LoginCookieToken implements Serializable {
    private static final char SEPARATOR = ':';

    private final long loginId;
    private final String username;
    private final String rnd;

    public LoginCookieToken(long loginId, String username, String rnd) {
        this.loginId = loginId;
        this.username = username;
        this.rnd = rnd;
    }

    /**
     * @return the token, or null if the value is not an encoded token
     */
    public static LoginCookieToken decode(String value) {
        if (value == null)
            return null;
        int rndStart = value.lastIndexOf(SEPARATOR);
        if (rndStart <= 0)
            return null;
        int idStart = value.lastIndexOf(SEPARATOR, rndStart - 1);
        if (idStart <= 0)
            return null;
        try {
            long id = Long.parseLong(value.substring(idStart + 1, rndStart));
            return new LoginCookieToken(id, value.substring(0, idStart), value.substring(rndStart + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String encode() {
        return username + SEPARATOR + loginId + SEPARATOR + rnd;
    }

    public long getLoginId() {
        return loginId;
    }

    public String getUsername() {
        return username;
    }

    public String getRnd() {
        return rnd;
    }

    public String toString() {
        return "LoginCookieToken{username=" + username + ", loginId=" + loginId + '}';
    }
}
