package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.model.CommitterUserMapping;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

/**
 * Manages the creation and retrieval of the mapping between users and committer names.
 * <p/>
 * A <code>CommitterUserMapping</code> exists only for those committer names that have
 * been explicitly set up by means of the <code>addMapping()</code> method.
 * <p/>
 * Some committer names will have implicit mappings for Fisheye users that cannot explicitly
 * 'own' that committer name, i.e. the Fisheye user is unable to pick up a mapping from
 * CRUC-CRU. These users might exist in CRU, but not CRUC, and hence are only implicitly
 * linked to the committer name. Unknown users do not get any implicit mappings.
 * <p/>
 * When there is an explicit mapping, Fisheye users can have their own implicit mapping as
 * well. That is, a Fisheye user can explicitly own {jsmith, jsmalls} and implicitly own
 * {jmalls@example.com}.
 */
public interface CommitterUserMappingManager
{
    /**
     * Explicitly adds a new mapping between user <code>userName</code> and committer <code>committer</code> in
     * repository <code>rep</code>.
     *
     *
     * @throws IllegalArgumentException if <code>userName</code>, <code>committer</code>, or <code>rep</code>
     *                                  are <code>null</code>, or empty strings.
     * @param userName          username to be mapped to the committer name.
     * @param rep               name of the repository in which this committer is valid.
     * @param committer         committer name.
     */
    void addMapping(String userName, String rep, String committer);

    /**
     * Delete the specified mapping.
     *
     * @throws IllegalArgumentException if <code>userName</code>, <code>committer</code>, or <code>rep</code>
     *                                  are <code>null</code>, or empty strings.
     * @param userName          fisheye user to be unmapped from the specified committer name.
     * @param rep               name of the repository in which this committer is valid.
     * @param committer         committer name.
     *
     * @return boolean          true, if the transaction was committed
     */
    boolean delete(String userName, String rep, String committer);

    /**
     * Delete all explicit mappings for the specified Fisheye user.
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, or an
     *                                  empty string.
     * @param userName          username to be unmapped.
     *
     * @return boolean          true, if the transaction was committed
     */
    boolean deleteAllForUser(String userName);

    /**
     * Updates a mapping from one combination of Fisheye user, repo name and committer name to another.
     * If the new entry is identical to an existing entry, then this replaces the existing entry.
     *
     * @param oldMapping The mapping that is to be replaced by newMapping
     * @param newMapping The new mapping to add
     */
    void updateMapping(CommitterUserMapping oldMapping, CommitterUserMapping newMapping);

    /**
     * Returns true if an explicit mapping exists for the committer in the designated repository.
     * Avoids the need to manually inspect the result of a findByRepositoryAndCommitter call.
     *
     * @param repository in which to search for the committer
     * @param committer the committer name to look for
     * @return true if an explicit mapping exists for the committer
     * @throws DbException if a database error occurs.
     */
    boolean explicitMappingExists(String repository, String committer) throws DbException;

    /**
     * Returns the mapping associated with the specified committer <code>committer</code> and repository
     * <code>rep</code> or <code>null</code> if no mapping could be found.
     *
     * @throws IllegalArgumentException if <code>committer</code> or <code>rep</code> are <code>null</code>, or empty
     *                                  strings.
     * @param committer         committer name.
     * @param rep               name of the repository in which this committer is valid.
     *
     * @return CommitterUserMapping if a mapping was found; null otherwise.
     */
    CommitterUserMapping findByRepositoryAndCommitter(String rep, String committer);

    /**
     * Return all explicit mappings.
     *
     * @return List<CommitterUserMapping> all explicit mappings.
     * @throws DbException if a database error occurs.
     */
    List<CommitterUserMapping> findAll() throws DbException;

    /**
     * Get all the mappings that are explicitly defined for given user. This method does not return mappings to who match implicitly.
     *
     * @param userName  username whose mappings need to be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, or an empty string.
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getExplicitCommittersForUser(String userName);

    /**
     * Get all the mappings that are explicitly defined for given user. This method does not return mappings that match implicitly.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getExplicitCommittersForUser(User committerUser) throws DbException;

    /**
     * Get all the mappings based on implicit matching. This method does not return mappings that match explicitly.
     *
     * @param userName  the username whose mappings should be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getImplicitCommittersForUser(String userName) throws DbException;

    /**
     * Get all the mappings based on implicit matching. This method does not return mappings that match explicitly.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getImplicitCommittersForUser(User committerUser) throws DbException;

    /**
     * Get all the explicit and implicit mappings for given user.
     *
     * @param userName the username whose committers should be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, empty, or not an active user
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getAllCommittersForUser(String userName) throws DbException;

    /**
     * Get all the explicit and implicit mappings for given user.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     * @throws DbException if a database error occurs.
     */
    Multimap<String, String> getAllCommittersForUser(User committerUser) throws DbException;

    /**
     * Get the FE(internal) user for a committer in a repository. This function will first check explicit mappings,
     * then look for an active user whose username is the committer name, and finally ask the user manager
     * for an implicit user for the committer.
     *
     * @param repositoryName the repository under which the committer name is valid
     * @param committerName  the committer name to look up
     *
     * @throws DbException if a database error occurs.
     * @return the user for the committer name, or <code>null</code> if either argument is <code>null</code> or empty
     */
    User getUserForCommitter(String repositoryName, String committerName) throws DbException;

    /**
     * Get implicit committers for a user name in a given repository.
     * @param rep the repository name
     * @param userName The Fisheye user name whose implicit mappings you want to discover
     *
     * @return a List of string committer names which the user could have authored.
     * @throws DbException if a database error occurs.
     */
    List<String> getImplicitCommittersForUserInRep(String rep, String userName) throws DbException;

    /**
     * Get implicit committers for an user in a given repository. This is done
     * by matching usernames in FE with committers in a repository.
     *
     * @param rep the repository name
     * @param committerUser The user whose implicit mappings you want to discover
     *
     * @return a List of string committer names which the user could have authored.
     * @throws DbException if a database error occurs.
     */
    List<String> getImplicitCommittersForUserInRep(String rep, User committerUser) throws DbException;

    /**
     * Get the explicit mappings that are satisfied for this user.
     *
     * @param rep the repository name
     * @param userName the username of the user whose mappings you need
     *
     * @return the mapped committers for this user
     */
    List<String> getExplicitCommittersForUserInRep(String rep, String userName) throws DbException;

    /**
     * Get the implicit and explicit mappings for a given user.
     *
     * @param rep the repository name
     * @param userName the username for which you need the mappings
     *
     * @return a List of string committer names which the user could have authored.
     * @throws DbException if a database error occurs.
     */
    List<String> getAllCommittersForUserInRep(String rep, String userName) throws DbException;

    /**
     * Get the implicit and explicit mappings for a given user.
     *
     * @param rep the repository name
     * @param committerUser the User for which you need the mappings
     * @return a List of string committer names which the user could have authored.
     * @throws DbException if a database error occurs.
     */
    List<String> getAllCommittersForUserInRep(String rep, User committerUser) throws DbException;

    /**
     * Takes a list of strings representing committer names, and returns a List of appropriately sorted
     * List of <code>CommitterDisplayDetails</code> objects, representing a list of displayable user objects.
     * <pre>
     * Name = {best fit displayname, explict committer name, (in FE) username}
     * Committer = {name}
     * </pre>
     *
     * @param rep               the repository name
     * @param committerNames  List of committer names
     * @return List<CommitterDisplayDetails> List of CommitterDisplayDetails objects representing the displayable user information.
     * @throws DbException if a database error occurs.
     */
    List<CommitterDisplayDetails> constructUserListFromCommitters(String rep, List<String> committerNames) throws DbException;

    /**
     * Each committer name is resolved through getUserForCommitter, so an explicit mapping wins
     * over a same-named active user, which wins over an implicit user. Names that resolve to no
     * user are dropped, and a null or empty name always resolves to none. An empty list gives an
     * empty set. The returned set is ordered by display name and uses that comparator for
     * equality, so two different users with the same display name appear only once. The
     * implementation declares DbException while this signature does not, which the language allows
     * only for an unchecked exception, so database errors can still escape from here.
     */
    Set<User> getUsersForCommittersInRep(String rep, List<String> committerNames);

    /**
     * Gets a map of display names to strings. 
     * If a committerUserMapping exists for a read fisheye user
     * in this repository, it maps FE user's display name to its committer names.
     * Otherwise the name of the committer is itself.
     * @param repname the repository name
     * @return map of display name -> string of usernames
     * @throws DbException if a database error occurs.
     */
    Multimap<String,String> getDisplayNameToCommitterMap(String repname) throws DbException;
}
