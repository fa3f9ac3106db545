package com.atlassian.fecru.user;

import java.util.List;

/**
 * "Active" means FishEye or Crucible enabled. Most lookups here skip users with both flags off.
 */
public interface UserDAO
{
    /**
     * Checks to see if the username currently exists. Excludes inactive users.
     *
     * @param username username
     * @return true if the username exists, false otherwise
     */
    boolean exists(String username);

    /**
     * Checks to see if the username currently exists. Includes inactive users
     *
     * @param username username
     * @return true if the username exists, false otherwise
     */
    boolean existsAny(String username);

    /**
     * Create this user for the first time and populate each related hibernate object
     */
    void create(User user);
    
    /**
     * Saves the given profile on its own.
     */
    void create(UserProfile userProfile);
    
    /**
     * Renames the user and flushes the session.
     * @return the User
     */
    User rename(User user, String newName);

    /**
     * Update just the User
     *
     * @param user the user
     */
    void update(User user);

    /**
     * Merge just the User
     *
     * @param user the user
     */
    User merge(User user);
    
    void update(UserProfile userProfile);

    /**
     * Deactivate a user. This clears the FishEye and Crucible enabled flags and the password hash.
     *
     * @param username the user
     */
    void deactivate(String username);

    /**
     * Delete this user and its profile.
     *
     * @param username username
     */
    void delete(String username);

    int countActiveUsers();
    int countFishEyeUsers();
    int countCrucibleUsers();

    /**
     * getByUsername finds active users only. getInactiveByUsername finds only users with both
     * flags off. Both return null when nothing matches.
     */
    User getByUsername(String username);
    User getInactiveByUsername(String username);

    /**
     * Returns the username with the specified email address. Excludes inactive users
     *
     * @param email the email address
     * @return the user with the specified email address
     */
    String getUsernameByEmail(String email);

    List<User> listAll();

    /**
     * List all active users, excluding inactive users.
     */
    List<User> listActive();
    
    /**
     * List all FishEye-enabled users.
     */
    List<User> listFishEyeEnabled();
    
    /**
     * List all Crucible-enabled users.
     */
    List<User> listCrucibleEnabled();

    /**
     * ALL also includes inactive users. The other three restrict to the named product or to active
     * users.
     */
    enum UserSet {FISHEYE, CRUCIBLE, ALL_ACTIVE, ALL};

    /**
     * Matches a case-insensitive prefix of the username, email or display name, or the start of a
     * later space-separated word in the display name.
     */
    List<User> fuzzyFind(String s, UserSet userSet, int maxResults);

    /**
     * In-memory counterpart of fuzzyFind for a single user.
     */
    boolean fuzzyPredicate(User u, String prefix);

    List<String> listUsernames();

    List<String> listActiveUsernames();

    List<String> listFishEyeUsernames();

    List<String> listCrucibleUsernames();

    /**
     * Find the User associated with the commiter. FE will assume that a commit committer represents
     * the user who performed the commit.
     *
     * It will find a FishEye-enabled user with the given username, or with email address set to extractEmail(committer)
     *
     * @param committer commit username from the repo
     * @return the User, null if no User associated with this commiter
     */
    User getImplicitUserForCommitter(String committer);

}
