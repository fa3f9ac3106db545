/*
 * Reads, stores and deletes login cookie records with Hibernate in the current session. Most
 * lookups are scoped to a user. findCookies builds its filter from whichever optional arguments
 * are given. Deletes run as bulk HQL statements that report whether any row was removed.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.fisheye.user.LoginCookie;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateLoginCookieDAO implements LoginCookieDAO {

    private CurrentSessionProvider currentSessionProvider;

    @Autowired
    public void setCurrentSessionProvider(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    private Session session() {
        return currentSessionProvider.currentSession();
    }

    @Override
    public LoginCookie findCookie(Long loginId) {
        // Looks up by primary key alone, with no user check, and returns null when the cookie is
        // absent.
        return (LoginCookie) session().get(LoginCookie.class, loginId);
    }

    @Override
    public List<LoginCookie> findCookies(User user, @Nullable String rnd, @Nullable Integer type, @Nullable String url, @Nullable Boolean recursiveUrl) {
        // Only non-null arguments add a restriction. For example, a user with type 2 and every
        // other argument null matches all of that user's type 2 cookies.
        Preconditions.checkNotNull(user);
        Criteria criteria = session().createCriteria(LoginCookie.class);
        criteria.add(Restrictions.eq("user", user));
        if (rnd != null) {
            criteria.add(Restrictions.eq("rnd", rnd));
        }
        if (type != null) {
            criteria.add(Restrictions.eq("type", type));
        }
        if (url != null) {
            criteria.add(Restrictions.eq("url", url));
        }
        if (recursiveUrl != null) {
            criteria.add(Restrictions.eq("recursiveUrl", recursiveUrl));
        }
        return criteria.list();
    }

    /**
     * Not part of the LoginCookieDAO interface; returns every cookie for all users.
     */
    public List<LoginCookie> listCookies() {
        return session().createCriteria(LoginCookie.class).list();
    }

    @Override
    public LoginCookie findCookie(User user, Long loginId) {
        // Requires both the id and the owner to match, so another user's cookie id gives null.
        return (LoginCookie) session().createCriteria(LoginCookie.class)
                .add(Restrictions.eq("loginId", loginId))
                .add(Restrictions.eq("user", user))
                .uniqueResult();
    }

    @Override
    public LoginCookie addCookie(LoginCookie loginCookie) {
        session().save(loginCookie);
        return loginCookie;
    }

    @Override
    public void updateCookie(LoginCookie loginCookie) {
        // merge copies the given state onto the session's instance; the argument itself is not
        // attached to the session.
        session().merge(loginCookie);
    }

    @Override
    public boolean deleteCookie(User user, Long loginId) {
        // Returns true when at least one row was deleted. As a bulk statement, it does not update
        // entities already loaded in the session.
        return session().createQuery("delete from LoginCookie lc where lc.loginId = :loginId and lc.user = :user")
                .setParameter("loginId", loginId)
                .setParameter("user", user)
                .executeUpdate() > 0;
    }

    @Override
    public boolean deleteCookies(User user, int type) {
        return session().createQuery("delete from LoginCookie lc where lc.type = :type and lc.user = :user")
                .setParameter("type", type)
                .setParameter("user", user)
                .executeUpdate() > 0;
    }

    @Override
    public boolean deleteCookiesForUser(User user) {
        return session().createQuery("delete from LoginCookie lc where lc.user = :user")
                .setParameter("user", user)
                .executeUpdate() > 0;
    }
}
