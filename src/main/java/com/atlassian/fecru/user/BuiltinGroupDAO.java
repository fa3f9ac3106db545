package com.atlassian.fecru.user;

/**
 * Interface of data access object for BuiltinGroup
 */
public interface BuiltinGroupDAO {

    /**
     * Counts groups whose name matches exactly and returns true when at least one is found.
     */
    boolean groupExists(String groupName);

    BuiltinGroup addGroup(BuiltinGroup builtinGroup);

    /**
     * The Hibernate implementation always returns true once the delete has been issued.
     */
    boolean deleteGroup(BuiltinGroup builtinGroup);

    /**
     * @param user user to be removed from all groups.
     */
    void removeUserFromAllGroups(User user);

    /**
     * The group must already exist. The Hibernate implementation looks it up by name and fails if
     * it is missing.
     */
    void addUserToGroup(String groupName, User user);

    void removeUserFromGroup(String groupName, User user);

    /**
     * @param groupName groupName group name of group to check
     * @param user      user to check for membership in group
     * @return true if user is a member of group, otherwise false
     */
    boolean isUserInGroup(String groupName, User user);

    Iterable<BuiltinGroup> listGroups();

    /**
     * @return List<String> names of all groups in the database
     */
    Iterable<String> listGroupNames();

    /**
     * @param user the user to return groups for
     * @return List<Group> of groups that the specified user has membership
     */
    Iterable<BuiltinGroup> listGroupsForUser(User user);

    /**
     * @param user the user to return group names for
     * @return List<String> of group names that the specified user has membership in
     */
    Iterable<String> listGroupNamesForUser(User user);


    /**
     * @param groupName list all users for group with this name.
     * @return List<User> users for the specified group name
     */
    Iterable<User> listUsersForGroup(String groupName);

    /**
     * @param groupName list all the usernames for the group with this name.
     * @return List<String> usernames of users for the specified group name
     */
    Iterable<String> listUsernamesForGroup(String groupName);


    /**
     * Returns null when no group has this name.
     */
    BuiltinGroup getGroupByName(String groupName);
}
