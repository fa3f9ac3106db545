package com.atlassian.fecru.user;

import com.evbevex.fisheye.user.UserSearchCriteria;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Abstract Data Access Object facade for basic functionality with user data.
 */
public interface UserDAO {

    /**
     * Whether a username exists in the hive.
     * <p/>
     * Refer to {@link #existsAny(String)} for a non-selective version.
     *
     * @param username a unique identifier, non-null
     *
     * @return true of the user is enabled in the hive and it has the given username
     *
     */
    boolean exists(String username);

    /**
     * Whether a username exists in the hive.
     * <p/>
     * If the user is present in the hive and is disabled then it will still exist.
     * Use {@link #exists(String)} for a filtering version.
     *
     * @param username a unique identifier, non-null
     * @return true of the user is in the hive and it has the given username
     */
    boolean existsAny(String username);

    /**
     * Rename a user
     * @param user - the user to rename, not null
     * @param newUsername - cannot already exist
     * @return newly updated user
     */
    public User rename(User user, String newUsername);

    /**
     * Create a new user instance in the hive
     * @param user internal user object, not null
     */
    void create(User user);

    /**
     * Creates a new profile in the hive.
     * @param profile profile entity, not null
     */
    void create(UserProfile profile);

    /**
     * Stores the state of the user in the hive.
     * @param user internal user object, not null
     */
    void update(User user);

    /**
     * Stores the state of the user in the hive.
     *
     * @param user internal user object, not null
     * @return returned user object with the state of the updated user object
     */
    User merge(User user);

    /**
     * Stores the state of the profile in the hive.
     * @param profile internal profile object, not null
     */
    void update(UserProfile profile);

    /**
     * Marks a user as inactive.
     *
     * @param username a unique identifier, non-null
     */
    void deactivate(String username);

    /**
     * Deletes a user from the hive.
     *
     * @param username a unique identifier, non-null
     */
    void delete(String username);

    /* *************************************************************************************************************
     * Direct lookups
     * ************************************************************************************************************/

    /**
     * Number of on active users
     * @return number of users that are active
     */
    int countActiveUsers();

    /**
     * Number of users with FishEye rights
     * @return number of users that have FishEye permissions
     */
    int countFishEyeUsers();

    /**
     * Number of users with Crucible rights.
     * @return number of users that have Crucible permissions
     */
    int countCrucibleUsers();

    /**
     * Find an internal user object by its username, only if that user is active.
     * Active users retain FishEye and/or Crucible rights and are candidates for authorisation.
     *
     * @param username a unique identifier to lookup
     * @return a user object, or null if not found
     */
    User getActiveByUsername(String username);

    /**
     * Find an internal user object by its user key, only if that user is active.
     *
     * @param key the primary key in the hive, a non-negative integer
     * @return a user object, or null if not found
     */
    User getActiveByUserKey(int key);

    /**
     * Find an internal user object by its user key.
     *
     * @param key the primary key in the hive, a non-negative integer
     * @return a user object, or null if not found
     */
    User getByUserKey(int key);

    /**
     * Find an internal user object by its username, regardless of the state of that user.
     *
     * @param username a unique identifier to lookup
     * @return a user object, or null if not found
     */
    User getByUsername(String username);

    /**
     * Find an internal user object by its username, only if that user is inactive.
     * Inactive users have lost their FishEye and Crucible rights and are candidates for deletion.
     *
     * @param username a unique identifier to lookup
     * @return a user object, or null if not found
     */
    User getInactiveByUsername(String username);

    /**
     * Reverse lookup the username in the hive based on its email address.
     *
     * @param email an arbitrary email address, non-null
     * @return a username, or null if not found
     */
    String getUsernameByEmail(String email);

    /**
     * List the active users in the hive.
     *
     * @return active users in arbitrary order - but stable
     */
    List<User> listActive();

    /**
     * List the active users in the hive.
     *
     * @param start                zero based index to start from
     * @param limit                max number of results to fetch
     * @param userSearchCriteria   set of search criteria to narrow the resulting set down
     * @return active users ordered by username
     */
    List<User> list(int start, int limit, @Nullable UserSearchCriteria userSearchCriteria);

    /**
     * List active users who have access to FishEye in the hive. Only returns "internal" users, not profiles.
     *
     * @return active users in arbitrary order - but stable
     */
    List<User> listFishEyeEnabled();


    /**
     * List active users who have access to Crucible in the hive. Only returns "internal" users, not profiles.
     *
     * @return active users in arbitrary order - but stable
     */
    List<User> listCrucibleEnabled();

    /**
     * @param prefix a prefix to search for
     * @param userSet a user set to search in
     * @param maxResults maximum number of users to return
     * @return a list of users that meet this criteria
     */
    List<User> fuzzyFind(String prefix, UserSet userSet, int maxResults);

    /**
     * Tests in memory whether a user would match a fuzzyFind prefix, on username, email or the
     * start of a display-name word. Lets callers filter users already loaded without another
     * query; the UserSet restriction is not part of this test.
     */
    public boolean fuzzyPredicate(User user, String prefix);

    /**
     * List all the usernames of all users in the hive alphabetically
     *
     * @return usernames ordered by username
     */
    List<String> listUsernames();

    /**
     * List all the usernames of active users in the hive alphabetically
     *
     * @return usernames ordered by username
     */
    List<String> listActiveUsernames();

    /**
     * List all the usernames of active FishEye users in the hive alphabetically
     *
     * @return usernames ordered by username
     */
    List<String> listFishEyeUsernames();

    /**
     * List all the usernames of active Crucible users in the hive alphabetically
     *
     * @return usernames ordered by username
     */
    List<String> listCrucibleUsernames();

    /**
     * Try to find a FishEye enabled user whose username matches the committer name,
     * or whose email matches the email extracted from it, ignoring case.
     *
     * @param committerName in either "username" or "name <email>" format
     * @return a matching user, or null if unknown. If several users match,
     *         an arbitrary one of them is returned.
     */
    User getImplicitUserForCommitter(String committerName);

    /**
     * Chooses which users fuzzyFind searches. Each value maps to its own restriction; the
     * implementation rejects any value without one.
     */
    enum UserSet {
        FISHEYE,   // active FishEye users
        CRUCIBLE,  // active Crucible users
        ALL_ACTIVE,// active FishEye or Crucible users
        ALL        // all users, including inactive ones
    }
}
