/*
 * Declares the contract for user handling: logging in from passwords, cookie tokens, delegated
 * requests or trusted names, and logging out. It also covers finding, adding, renaming,
 * deactivating and deleting users, built-in and external group membership, synchronisation,
 * FishEye and Crucible enablement, and permission and admin checks. Shared constants, such as the
 * attribute key, the remember-me cookie name and the naming rule for users and groups, are fixed
 * here for callers and implementations to read directly.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;

public interface UserManager {

    /**
     * Callers use this constant string as an attribute key. Its value must stay stable for
     * anything already stored under it.
     */
    final public String USER_ATTR_KEY = "feuser";

    final public String REMEMBERME_COOKIE_NAME = "remember";

    /**
     * Matches one or more ASCII letters, digits, '-', '_', '.', '@' or backslash. For example,
     * "dom\jo.smith" matches, "jo smith" fails on the space, and the empty string fails because
     * '+' needs at least one character.
     */
    final public Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-_\\.@\\\\]+");

    /**
     * The text form of USERNAME_PATTERN used in messages. It has to be changed together with the
     * pattern.
     */
    final public String USERNAME_PATTERN_DESC = "alphanumeric, underscore, at ('@'), dot, dash or backslash";

    /**
     * Group names follow exactly the user name rule, so editing USERNAME_PATTERN changes both.
     */
    final public Pattern GROUPNAME_PATTERN = USERNAME_PATTERN;
    final public String GROUPNAME_PATTERN_DESC = USERNAME_PATTERN_DESC;


    /**
     * Three failure kinds: too many attempts, an invalid feauth token, or invalid basic-auth
     * credentials.
     */
    public static enum LoginError {EXCEEDED_MAX_LOGIN_ATTEMPTS, FEAUTH_TOKEN_INVALID, BASIC_AUTH_INVALID}

    /**
     * The key is derived from LoginError's fully qualified class name rather than written out, so
     * moving or renaming the enum changes it.
     */
    final public String LOGIN_ERROR = LoginError.class.getName();

    /**
     * Notifies the UserManager that the license has been updated.
     */
    void notifyLicenseUpdate();

    void reload(ConfigDocument.Config c) throws ConfigException;

    public boolean isCrucibleEnabled(String username);

    public void setCrucibleEnabled(String username, boolean enabled) throws LicenseException;

    public UserLogin validateCurrentUser(HttpServletRequest request, HttpServletResponse response);

    public UserLogin getCurrentUser(HttpServletRequest request);

    public UserLogin getCurrentUser(JspContext ctx);

    /**
     * The returned LoginCookie's matches accepts a request only if its path equals url, or starts
     * with url when recursive is true.
     */
    LoginCookie preCookUrl(HttpServletRequest request, String url, boolean recursive);

    UserLogin login(HttpServletRequest request, HttpServletResponse response, String username, String password, boolean setRemember) throws LicensePolicyException;

    boolean hasUserExceededLoginAttempts(String username);

    /**
     * Takes a LoginCookieToken, the same type that LoginCookie.matches compares against a stored
     * cookie.
     */
    UserLogin login(HttpServletRequest request, HttpServletResponse response, LoginCookieToken loginCookieToken);

    void synchroniseUsers() throws Exception;

    /**
     * UserSynchroniserJob calls this with false on each scheduled run.
     */
    void synchroniseUsers(boolean createUsers) throws Exception;

    UserLogin tryRequestDelegatedLogin(HttpServletRequest request, HttpServletResponse response) throws LicensePolicyException;

    UserLogin createTrustedUserLogin(String username, boolean forceCreate, boolean external) throws LicensePolicyException;

    UserLogin createTrustedUserLogin(String username) throws LicensePolicyException;

    void logout(HttpServletRequest request, HttpServletResponse response);

    void logout2(HttpServletRequest request, HttpServletResponse response, boolean removeAllCookies, boolean removePersistentLogins);

    void logout2User(String userName, boolean removeAllCookies, boolean removePersistentLogins);

    String makeSecureRnd();

    String makeSecureRnd(int len);

    List<String> getAllActiveUsernames();

    List<String> getAllFishEyeEnabledUsernames();

    List<String> getAllCrucibleEnabledUsernames();

    List<User> getUsersWithTextPrefix(String prefix);

    List<User> getUsersWithTextPrefix(String prefix, UserDAO.UserSet filter, int limit);

    Iterable<GroupOfUsers> getGroupsWithTextPrefix(String prefix, int limit, int offset);

    boolean filterUserByTextPrefix(User user, String prefix);

    List<String> getGroupsForUser(String user);

    Page<String> getGroupsForUser(String user, PageRequest pageRequest);

    boolean isUserInGroup(String username, String groupName);

    Map<String, GroupInfo> getGroupInfos();

    GroupInfo getGroupInfo(String groupName);

    List<String> getExternalGroupNames();

    boolean builtInGroupExists(String groupName);

    void addBuiltInGroup(String groupName);

    void deleteBuiltInGroup(String groupName);

    void addUserToBuiltInGroup(String username, String groupName);

    void removeUserFromBuiltInGroup(String username, String groupName);

    List<String> getUsersInGroup(String group);

    Page<String> getUsersInGroup(String group, PageRequest pageRequest);

    List<User> getActiveUsers();

    public Page<User> searchUsers(UserSearchCriteria criteria, PageRequest pageRequest);

    public Page<GroupInfo> searchGroups(GroupSearchCriteria criteria, PageRequest pageRequest);

    User getImplicitUserForCommitter(String committerNode);

    List<User> getFishEyeUsers();

    List<User> getCrucibleUsers();

    /**
     * The list-returning counterparts getActiveUsers, getFishEyeUsers and getCrucibleUsers remain
     * available.
     */
    @Deprecated
    int getActiveUsersCount();

    @Deprecated
    int getFishEyeUsersCount();

    @Deprecated
    int getCrucibleUsersCount();

    void renameUser(String oldname, String newname);

    User addUser(User user, String password) throws LicensePolicyException;

    void changePassword(User currentUser, String newPassword);

    void requestPasswordReset(User user, String baseURL);

    void resetPassword(User user, String passwordToken);

    void updateUser(User user);

    boolean userExists(String username);

    User ensureUserExists(String username) throws NotFoundException;

    GroupInfo ensureGroupExists(String groupName) throws NotFoundException;

    User getActiveUser(String username);

    User getActiveUser(int id);

    User getUser(String username);

    User getUserById(int id);

    String getUsernameByEmail(String email);

    void deleteUser(User user);

    boolean deleteUserAndRemoveCommitterMappings(String username);

    boolean deleteMultipleUsersAndRemoveCommitterMappings(List<String> usernames);

    void deactivateUser(User user);

    void deactivateUser(User user, boolean disableLogin);

    boolean hasPermissionToAccess(Principal user, RepositoryHandle rh);

    boolean isLoginPossible();

    boolean hasSysAdminPrivileges(String username);

    boolean hasSysAdminPrivileges(HttpServletRequest req);

    /**
     * Looks up the {@link User} for the given {@link Principal}.
     *
     * @param user  The {@link Principal} from which to load the user.
     */
    User getUserFor(Principal user);

    boolean isValidPassword(String name, String password);

    String encodePassword(String password);

    Auth getAuthenticationProvider();

    boolean isUserNameValid(String name);

    boolean isGroupNameValid(String name);

    boolean isAdminGroup(String name);

    void setAdminGroup(String name, boolean setIsAdmin);
}
