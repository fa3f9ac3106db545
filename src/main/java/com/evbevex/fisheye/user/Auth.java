package com.evbevex.fisheye.user;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic auth interface
 */
public interface Auth {


    /**
     * Authenticate the specified user/pass
     *
     * @param userName
     * @param password
     * @param request  the current http servlet request
     * @param response the current http servlet response
     * @return null if user does not exist or could not be authenticated
     * @throws AuthenticationException if there was an error during authentication
     */
    AuthTok authenticate(String userName, String password, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException;

    /**
     * Decides repository access for a token. defaultPermission is the answer for authenticators
     * that leave authorization to others. AJPAuth returns it unchanged, while CustomAuth ignores
     * it and asks its plugin instead. CustomAuth denies tokens it did not create. Callers should
     * pass the result they would use if this authenticator had no say.
     */
    boolean hasPermissionToAccess(AuthTok authTok, boolean defaultPermission, RepositoryHandle repository) throws AuthenticationException;

    /**
     * Tokens report the same type as the authenticator that issued them. BaseAuth's group methods
     * return null, not empty lists, unless an implementation overrides them, so check
     * supportsGroups before listing.
     */
    User.AuthType getAuthType();

    /**
     * if true then store this user in the database
     */
    boolean getAutoAdd();

    /**
     * if true, then refresh existing users details
     */
    boolean isRefreshExistingUsers();


    /**
     * @return true if we want to do periodic re-syncing
     */
    boolean isResync();

    /**
     * @return the period in millis for re-syncing. see isResync
     */
    long getResyncPeriod();

    /**
     * @param user the name of the user
     * @return an auth tok for the user, or null
     * @throws AuthenticationException if there was an error during authentication.
     */
    AuthTok recreateAuth(String user) throws AuthenticationException;

    /**
     * Used to extract the current login token from the request
     */
    AuthTok getToken(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException;

    /**
     * Event fired when a user logs out
     *
     * @param user the current user
     * @param req  the logout request
     * @param resp the logout response
     */
    void logout(UserLogin user, HttpServletRequest req, HttpServletResponse resp) throws AuthenticationException;

    /**
     * true if supports groups
     */
    boolean supportsGroups();

    /**
     * List group names
     */
    List<String> listGroupNames() throws AuthenticationException;

    /**
     * List group names
     */
    List<String> listGroupNames(String prefix) throws AuthenticationException;

    /**
     * list users
     */
    List<String> listUserNames() throws AuthenticationException;

    /**
     * Get the Users in the specified group
     */
    List<String> getUsersInGroup(String name) throws AuthenticationException;

    /**
     * Get the Users in the specified group, pageable
     */
    Page<String> getUsersInGroup(String name, PageRequest req) throws AuthenticationException;

    /**
     * Get the Groups for the specified user
     */
    List<String> getGroupsForUser(String username) throws AuthenticationException;

    /**
     * Is User in group
     */
    boolean isUserInGroup(String name, String username) throws AuthenticationException;

    /**
     * return true if still valid.
     */
    boolean isRequestUserStillValid(UserLogin user, AuthTok authTok, HttpServletRequest request, HttpServletResponse response) throws AuthenticationException;

    /**
     * When the UserManager is being destroyed
     */
    void close();
}
