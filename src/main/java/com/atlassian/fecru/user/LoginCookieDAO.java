/*
 * Declares lookups, inserts, updates and deletes for login cookies, most of them scoped to a user;
 * in findCookies a null filter argument means that field is not filtered.
 */
package com.atlassian.fecru.user;

import com.evbevex.fisheye.user.LoginCookie;

import javax.annotation.Nullable;

public interface LoginCookieDAO {

    LoginCookie findCookie(Long loginId);

    LoginCookie findCookie(User user, Long loginId);

    Iterable<LoginCookie> findCookies(User user, @Nullable String rnd, @Nullable Integer type, @Nullable String url, @Nullable Boolean recursiveUrl);

    LoginCookie addCookie(LoginCookie loginCookie);

    void updateCookie(LoginCookie loginCookie);

    boolean deleteCookie(User user, Long loginId);

    boolean deleteCookies(User user, int type);

    boolean deleteCookiesForUser(User user);

}
