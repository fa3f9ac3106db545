/*
 * Renames a user in the database after deleting that user's login cookies. It refuses a target
 * name that is already taken.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.LoginCookieDAO;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.evbevex.fisheye.rep.DbException;

public class UserRenamer {
    private final LoginCookieDAO loginCookieDAO;
    private final UserDAO userDAO;

    public UserRenamer(LoginCookieDAO loginCookieDAO, UserDAO userDAO) {
        this.loginCookieDAO = loginCookieDAO;
        this.userDAO = userDAO;
    }

    public void rename(String oldname,  String newname) throws DbException {
        // This check comes first, so no cookies are deleted when the rename cannot go ahead.
        if (userDAO.exists(newname)) {
            throw new DbException("New name "+newname+" already exists");
        }

        // delete the logincookies for this user in case the old username is used.
        User user = userDAO.getActiveByUsername(oldname);
        // Both cookie kinds are deleted because stored tokens carry the old username, and
        // LoginCookie.matches compares usernames.
        loginCookieDAO.deleteCookies(user, LoginCookie.PRECOOKED_URL);
        loginCookieDAO.deleteCookies(user, LoginCookie.REMEMBER_ME);

        userDAO.rename(user, newname);
    }
}
