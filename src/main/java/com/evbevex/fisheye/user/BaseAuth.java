/*
 * Gives authenticators shared defaults: a logger, a lifetime for cached repository permissions,
 * and no-op or negative answers for each optional feature. Subclasses must supply login, token
 * recreation and lookup, permission checks and closing. They override the group, resync and
 * request-validity methods only when they support them. A subclass that wants permission caching
 * calls setPermCacheTTL with an interval string and passes ttl to each token it creates.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Interval;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base class for authenticators, providing default implementations.
 */
public abstract class BaseAuth implements Auth {




    /**
     * 1000 * 60 * 60 = 3,600,000 milliseconds.
     */
    protected static final int DEFAULT_POLL_PERIOD = 1000 * 60 * 60; // every hour

    protected final Logger appLog;

    /**
     * How long, in milliseconds, tokens keep cached permission decisions; the default of 0 turns
     * AuthTok's cache off.
     */
    protected long ttl = 0;

    protected BaseAuth(Logger appLog) {
        this.appLog = appLog;
    }


    public abstract void close();

    public abstract boolean getAutoAdd();

    public abstract AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException;

    public abstract boolean hasPermissionToAccess(AuthTok authTok, boolean defaultResult, RepositoryHandle repository) throws AuthenticationException;

    public abstract User.AuthType getAuthType();

    protected void setPermCacheTTL(String ttl) {
        try {
            // Interval parses the text; on a NumberFormatException a warning is logged and ttl
            // keeps its previous value, so caching stays off if it was never set.
            Interval ttlInterval = new Interval(ttl);
            this.ttl = ttlInterval.getValueInMillis();
        } catch (NumberFormatException e) {
            appLog.warn("badly formatted interval " + e.getMessage());
        }

    }

    public boolean isRefreshExistingUsers() {
        return false;
    }

    public boolean isResync() {
        return false;
    }

    public long getResyncPeriod() {
        return 0;
    }


    /**
     * @return return false if not still valid.
     */
    public boolean isRequestUserStillValid(UserLogin user, AuthTok authTok, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        // By default a session stays valid on every request; AJPAuth and CustomAuth override this.
        return true;
    }

    public abstract AuthTok recreateAuth(String username) throws AuthenticationException;

    public abstract AuthTok getToken(HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    public void logout(UserLogin user, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        //nothing to do
    }


    /**
     * Groups are unsupported by default; authenticators can override to implement these.
     */
    public boolean supportsGroups() {
        // Consistent with this false, the group methods below return null lists and false
        // membership.
        return false;
    }

    public List<String> listGroupNames() throws AuthenticationException {
        return null;
    }

    public List<String> listGroupNames(String nameFilter) throws AuthenticationException {
        return null;
    }

    public List<String> getUsersInGroup(String name) throws AuthenticationException {
        return null;
    }

    public Page<String> getUsersInGroup(String name, PageRequest pageRequest) throws AuthenticationException {
        return null;
    }

    public boolean isUserInGroup(String name, String username) throws AuthenticationException {
        return false;
    }

    public List<String> getGroupsForUser(String username) throws AuthenticationException {
        return null;
    }

    public List<String> listUserNames() throws AuthenticationException {
        return null;
    }
}
