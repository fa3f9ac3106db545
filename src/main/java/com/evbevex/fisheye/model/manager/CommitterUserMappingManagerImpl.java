package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.model.CommitterUserMapping;
import com.evbevex.fisheye.model.ImplicitCommitterUserMapper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.TriggersRemove;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.evbevex.fisheye.util.StringUtil.nullOrEmpty;
import static com.google.common.base.Predicates.and;
import static com.google.common.collect.Iterables.addAll;
import static com.google.common.collect.Iterables.filter;

/**
 * This bean name must match the name looked up in setBeanFactory, or self cannot be replaced by
 * the proxy.
 */
@Component("committerUserMappingManager")
@AvailableToPlugins(CommitterUserMappingManager.class)
public class CommitterUserMappingManagerImpl implements BeanFactoryAware, CommitterUserMappingManager
{
    /**
     * Read methods open no transaction of their own and run in whatever session is current.
     */
    private static Session session() { return HibernateUtil.currentSession(); }

    @Autowired private UserManager userManager;
    @Autowired private RepositoryManager repositoryManager;

    /**
     * Calls made through self pass the container proxy, so the cache annotations apply to them; a
     * plain this-call skips the cache. Until setBeanFactory replaces it, self is the raw object
     * and nothing is cached.
     */
    private CommitterUserMappingManager self = this; // self-reflective proxy so the cache will work

    /**
     * Ensure that the given strings are not null or empty.
     * @param params the strings to check
     */
    private void assertArguments(String... params)
    {
        // One bad argument aborts before any transaction begins.
        for (String s : params) if (nullOrEmpty(s))
            throw new IllegalArgumentException("Cannot have null or empty arguments for functions in CommitterUserMappingManager");
    }

    /**
     * Every write clears the whole cache. Cached results are keyed by users, repositories,
     * committers and name lists, and one mapping can feed many of them, so no single entry can be
     * targeted.
     */
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public void addMapping(String userName, String rep, String committer)
    {
        assertArguments(userName, rep, committer);
        try {
            HibernateUtil.beginTransaction();
            // This is a direct call, so the lookup reaches the database inside this transaction
            // instead of returning a cached entity.
            CommitterUserMapping mapping = findByRepositoryAndCommitter(rep, committer);
            // Because the lookup ignores case, adding "JSmith" when "jsmith" is already mapped
            // gives the existing row to the new user, keeps its stored spelling, and creates no
            // second row.
            if (mapping == null) {
                mapping = new CommitterUserMapping(userName, rep, committer);
            } else {
                Logs.APP_LOG.debug("Overriding existing mapping [" + mapping + "] with " + userName);
                mapping.setUserName(userName);
            }
            session().save(mapping);
            HibernateUtil.commitTransaction();
        } finally {
            // This rolls back only when the commit above was not reached, so any exception leaves
            // no partial change.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public boolean delete(String userName, String rep, String committer)
    {
        boolean result = false;
        assertArguments(userName, rep, committer);
        try {
            HibernateUtil.beginTransaction();
            CommitterUserMapping mapping = findByRepositoryAndCommitter(rep, committer);
            // The row is removed only if it belongs to exactly this user. Otherwise the call only
            // logs, still commits and still returns true, so true means the transaction committed,
            // not that a row was deleted.
            if (mapping != null && userName.equals(mapping.getUserName())) {
                session().delete(mapping);
            } else {
                Logs.APP_LOG.warn("Deletion of mapping [" + userName + " <-> " + rep + "/" + committer + "] requested, but existing mapping is [" + mapping + "]");
            }
            HibernateUtil.commitTransaction();
            result = true;
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return result;
    }

    /**
     * Delete all explicit mappings for the specified Fisheye user.
     *
     * @param userName          username to be unmapped.
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, or an
     *                                  empty string.
     * @return boolean          true, if the transaction was committed
     */
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public boolean deleteAllForUser(String userName)
    {
        assertArguments(userName);
        boolean result = false;
        try {
            HibernateUtil.beginTransaction();
            // This removes the user's explicit mappings in every repository. Matching no rows
            // still commits and returns true.
            Query q = session().createQuery("Delete from CommitterUserMapping mapping where mapping.userName = :userName");
            q.setString("userName", userName);
            q.executeUpdate();
            HibernateUtil.commitTransaction();
            result = true;
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return result;
    }

    /**
     * Updates a mapping from one combination of Fisheye user, repo name and committer name to another.
     * If the new entry is identical to an existing entry, then this replaces the existing entry.
     *
     * @param oldMapping The mapping that is to be replaced by newMapping
     * @param newMapping The new mapping to add
     */
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public void updateMapping(CommitterUserMapping oldMapping, CommitterUserMapping newMapping)
    {
        assertArguments(newMapping.getUserName(), newMapping.getRepositoryName(), newMapping.getCommitterName(),
                        oldMapping.getUserName(), oldMapping.getRepositoryName(), oldMapping.getCommitterName());
        try {
            HibernateUtil.beginTransaction();
            {
                // The old row is deleted only if the stored row for its repository and committer
                // equals oldMapping. If not, it is left in place and the new mapping is still
                // written. Both steps share one transaction, so a failure in the second undoes the
                // first.
                CommitterUserMapping mapping = findByRepositoryAndCommitter(oldMapping.getRepositoryName(),
                                                            oldMapping.getCommitterName());
                if (oldMapping.equals(mapping)) {
                    session().delete(mapping);
                } else {
                    Logs.APP_LOG.debug("Deletion of mapping [" + oldMapping.toString() + "] requested, but existing mapping is [" + mapping + "]");
                }
            } {
                CommitterUserMapping mapping = findByRepositoryAndCommitter(newMapping.getRepositoryName(),
                                                            newMapping.getCommitterName());
                // This is the same upsert as addMapping. If a row already exists, it takes
                // newMapping's user name and newMapping itself is not saved.
                if (mapping == null) {
                    mapping = newMapping;
                } else {
                    Logs.APP_LOG.debug("Overriding existing mapping [" + mapping + "] with " + newMapping.getUserName());
                    mapping.setUserName(newMapping.getUserName());
                }
                session().save(mapping);
            }
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    public boolean explicitMappingExists(String repository, String committer) throws DbException
    {
        // This goes through self so the result is cached. NoMappingExists calls it once per
        // candidate author. Null or empty arguments throw IllegalArgumentException.
        return self.findByRepositoryAndCommitter(repository, committer) != null;
    }

    /**
     * Returns the mapping associated with the specified committer <code>committer</code> and repository
     * <code>rep</code> or <code>null</code> if no mapping could be found.
     *
     *
     * @param repositoryName         name of the repository in which this committer is valid.
     * @param committerName         committer name.
     *
     * @throws IllegalArgumentException if <code>committer</code> or <code>rep</code> are <code>null</code>, or empty
     *                                  strings.
     * @return CommitterUserMapping if a mapping was found; null otherwise.
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public CommitterUserMapping findByRepositoryAndCommitter(String repositoryName, String committerName)
    {
        if (nullOrEmpty(repositoryName) || nullOrEmpty(committerName)) {
            throw new IllegalArgumentException("committerName and repositoryName cannot be null: committerName=" + committerName + ",repositoryName=" + repositoryName);
        }
        // The committer name is compared case-insensitively and the repository exactly, so
        // "JSmith" finds a row stored as "jsmith". With no ordering, if rows differ only in case,
        // whichever comes first wins.
        Query q = session().createQuery("Select mapping from CommitterUserMapping mapping where upper(mapping.committerName) = upper(:committerName) and mapping.repositoryName = :rep");
        q.setString("committerName", committerName);
        q.setString("rep", repositoryName);

        List<CommitterUserMapping> mappings = q.list();

        return mappings.isEmpty() ? null : mappings.get(0);
    }

    @SuppressWarnings("unchecked")
    @Cacheable(cacheName = "userCommitterMappings")
    public List<CommitterUserMapping> findAll() throws DbException
    {
        final Query q = session().createQuery("Select user from CommitterUserMapping user");
        return q.list();
    }

    /**
     * Get all the mappings that are explicitly defined for given user. This method does not return mappings to who match implicitly.
     *
     * @param userName  username whose mappings need to be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, or an empty string.
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public Multimap<String, String> getExplicitCommittersForUser(String userName)
    {
        if (nullOrEmpty(userName)) {
            throw new IllegalArgumentException("userName cannot be null: userName=" + userName);
        }
        Query q = session().createQuery("Select user from CommitterUserMapping user where user.userName = :userName");
        q.setString("userName", userName);

        // A Hibernate iterate() result holds database resources until closed; the finally block
        // closes it even if building the map fails.
        Iterator<CommitterUserMapping> i = q.iterate();

        try {
            // HashMultimap collapses duplicate repository/committer pairs and keeps no order.
            Multimap<String, String> mappings = HashMultimap.create();
            while (i.hasNext()) {
                CommitterUserMapping mapping = i.next();
                mappings.put(mapping.getRepositoryName(), mapping.getCommitterName());
            }
            return mappings;
        } finally {
            Hibernate.close(i);
        }
    }

    /**
     * Get all the mappings that are explicitly defined for given user. This method does not return mappings to who match implicitly.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public Multimap<String, String> getExplicitCommittersForUser(User committerUser) throws DbException
    {
        // A null user passes null on, which the String overload rejects with
        // IllegalArgumentException.
        return self.getExplicitCommittersForUser(committerUser != null ? committerUser.getUsername() : null);
    }

    /**
     * Get all the mappings based on implicit matching. This method does not return mappings that match explicitly.
     *
     * @param userName  the username whose mappings should be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    public Multimap<String, String> getImplicitCommittersForUser(String userName) throws DbException
    {
        // If no active user is found, null is passed on and the User overload throws
        // IllegalArgumentException.
        return self.getImplicitCommittersForUser(userManager.getActiveUser(userName));
    }

    /**
     * Get all the mappings based on implicit matching. This method does not return mappings that match explicitly.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public Multimap<String, String> getImplicitCommittersForUser(User committerUser) throws DbException
    {
        if (committerUser == null)
        {
            throw new IllegalArgumentException("Cannot call getImplicitCommittersForUser with null or empty arguments");
        }

        // Repositories with no implicit committers get no key, so a user with none gets an empty
        // multimap.
        List<RepositoryHandle> reps = repositoryManager.getHandles();
        Multimap<String, String> mappings = HashMultimap.create();

        for (RepositoryHandle rep : reps) {
            List<String> committers = self.getImplicitCommittersForUserInRep(rep.getName(), committerUser);
            if (!committers.isEmpty()) {
                mappings.putAll(rep.getName(), committers);
            }
        }
        return mappings;
    }


    /**
     * Get all the explicit and implicit mappings for given user.
     *
     * @param userName the username whose committers should be fetched
     *
     * @throws IllegalArgumentException if <code>userName</code> is <code>null</code>, empty, or not an active user
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    public Multimap<String, String> getAllCommittersForUser(String userName) throws DbException
    {
        if (nullOrEmpty(userName))
        {
            throw new IllegalArgumentException("Cannot call getAllCommittersForUser with null or empty userName");
        }

        // This is checked here so the message names the missing user; the User overload would only
        // report a null user.
        User feUser = userManager.getActiveUser(userName);
        if (feUser == null)
        {
            throw new IllegalArgumentException("cannot get committers for a non-existent Fisheye user [" + userName + "]");
        }
        return self.getAllCommittersForUser(feUser);
    }

    /**
     * Get all the explicit and implicit mappings for given user.
     *
     * @param committerUser the user whose committers should be fetched
     * @throws IllegalArgumentException if <code>committerUser</code> is <code>null</code>,
     * @return the mappings of users --> [ [repo1 --> [cmtr1, cmtr2], repo2 --> [cmtr3, cmtr4] ] ...]
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public Multimap<String, String> getAllCommittersForUser(User committerUser) throws DbException
    {

        if (committerUser == null)
        {
            throw new IllegalArgumentException("Cannot call getAllCommittersForUser with null user");
        }

        List<RepositoryHandle> reps = repositoryManager.getHandles();

        // Explicit committers are keyed by repository, then each repository's implicit committers
        // are added under the same key.
        Multimap<String, String> mappings = HashMultimap.create(self.getExplicitCommittersForUser(committerUser));
        for (RepositoryHandle rep : reps) {
            List<String> committers = self.getImplicitCommittersForUserInRep(rep.getName(), committerUser);
            if (!committers.isEmpty()) {
                mappings.putAll(rep.getName(), committers);
            }
        }

        return mappings;
    }

    /**
     * Get the FE(internal) user for a committer in a repository. This function will first check explicit mappings,
     * then look for an active user whose username is the committer name, and finally ask the user manager
     * for an implicit user for the committer.
     *
     * @param repositoryName the repository under which the committer name is valid
     * @param committerName  the committer name to look up
     * @return the user for the committer name, or <code>null</code> if either argument is <code>null</code> or empty
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public User getUserForCommitter(String repositoryName, String committerName) throws DbException
    {
        // Null or empty arguments return null here instead of throwing as
        // findByRepositoryAndCommitter does.
        if (!nullOrEmpty(committerName) && !nullOrEmpty(repositoryName)) {
            CommitterUserMapping mapping = self.findByRepositoryAndCommitter(repositoryName, committerName);

            // When an explicit mapping exists, its user wins even if that user is not active; the
            // result is then null, and the committer name is not tried as a username.
            if (mapping != null) {
                return userManager.getActiveUser(mapping.getUserName());
            } else {
                User user = userManager.getActiveUser(committerName);
                if (user == null) {
                    user = userManager.getImplicitUserForCommitter(committerName);
                }
                return user;
            }
        }
        return null;
    }

    /**
     * Get implicit committers for a user name in a given repository. This is done
     * by matching usernames in FE with committers in a repository.
     *
     * @param rep the repository name
     * @param userName The Fisheye user name whose implicit mappings you want to discover
     *
     *
     * @return a List of string committer names which the user could have authored.
     */
    public List<String/*Committer*/> getImplicitCommittersForUserInRep(String rep, String userName) throws DbException
    {
        return self.getImplicitCommittersForUserInRep(rep, userManager.getActiveUser(userName));
    }

    /**
     * Get implicit committers for an user in a given repository. This is done
     * by matching usernames in FE with committers in a repository.
     *
     * @param rep the repository name
     * @param committerUser The user whose implicit mappings you want to discover
     *
     *
     * @return a List of string committer names which the user could have authored.
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public List<String/*Committer*/> getImplicitCommittersForUserInRep(String rep, User committerUser) throws DbException
    {
        List<String> committers = new LinkedList<String>();

        // An unknown repository is not an error: a null handle leaves the list empty.
        if (committerUser == null || nullOrEmpty(rep)) {
            throw new IllegalArgumentException("Cannot call getImplicitCommittersForUserInRep with null or empty arguments");
        }
        RepositoryHandle repHandle = repositoryManager.getRepository(rep);

        if (repHandle != null) {
            try {
                // An author is reported only if it matches the user implicitly and has no explicit
                // mapping in this repository to anyone. Explicitly mapped names are therefore
                // never listed twice. The and() stops at the first failing predicate, so the
                // mapping lookup runs only for authors that already match the user.
                Predicate<String> matcher = and(ImplicitCommitterUserMapper.byUser(committerUser),
                                                        new NoMappingExists(rep));
                // If the repository engine cannot be acquired, StateException is caught and this
                // repository adds no committers.
                Set<String> allAuthors = repHandle.acquireEngine().getRevisionCache().getAllAuthors();
                addAll(committers, filter(allAuthors, matcher));
            } catch (RepositoryHandle.StateException e) {
                // engine not available: no implicit committers from this repository
            }
        }

        // The sort ignores case, e.g. "alice", "Bob", "carol".
        java.util.Collections.sort(committers, String.CASE_INSENSITIVE_ORDER);
        return committers;
    }

    /**
     * This is an inner class so it can reach self and use the cached mapping check.
     */
    class NoMappingExists implements Predicate<String> {
        private final String rep;

        NoMappingExists(String rep) {
            this.rep = rep;
        }

        public boolean apply(String author) {
            return !self.explicitMappingExists(rep, author);
        }
    }

    /**
     * Get the explicit mappings that are satisfied for this user.
     *
     * @param rep the repository name
     * @param userName the username of the user whose mappings you need
     *
     *
     * @return the mapped committers for this user
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public List<String/*Committer*/> getExplicitCommittersForUserInRep(String rep, String userName) throws DbException
    {
        if (nullOrEmpty(userName) || nullOrEmpty(rep)) {
            throw new IllegalArgumentException("userName and rep cannot be null: userName=" + userName + ",rep=" + rep);
        }
        Query q = session().createQuery("Select user from CommitterUserMapping user where user.userName = :userName and user.repositoryName = :rep");
        q.setString("userName", userName);
        q.setString("rep", rep);
        final List<String> committers = new ArrayList<String>();
        for (CommitterUserMapping c : (List<CommitterUserMapping>) q.list()) {
            committers.add(c.getCommitterName());
        }
        return committers;
    }

    /**
     * Get the implicit and explicit mappings for a given user.
     *
     * @param rep the repository name
     * @param userName the username for which you need the mappings
     *
     *
     *
     * @return a List of string committer names which the user could have authored.
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public List<String/*Committer*/> getAllCommittersForUserInRep(String rep, String userName) throws DbException
    {
        // An unknown or inactive user gives null, for which the User overload returns an empty
        // list. The implicit-only String overloads throw instead.
        return self.getAllCommittersForUserInRep(rep, userManager.getActiveUser(userName));
    }


    /**
     * Get the implicit and explicit mappings for a given user.
     *
     * @param rep the repository name
     * @param committerUser the User for which you need the mappings
     *
     *
     *
     * @return a List of string committer names which the user could have authored.
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public List<String/*Committer*/> getAllCommittersForUserInRep(String rep, User committerUser) throws DbException
    {
        // Explicit committers come first, then implicit ones. Because implicit results exclude
        // explicitly mapped authors, the two parts do not overlap. A null user returns an empty
        // list without checking rep.
        List<String> allCommitters = new ArrayList<String>();

        if (committerUser != null) {

            allCommitters.addAll(self.getExplicitCommittersForUserInRep(rep, committerUser.getUsername()));
            allCommitters.addAll(self.getImplicitCommittersForUserInRep(rep, committerUser));
        }
        return allCommitters;
    }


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
     *
     * @return List<CommitterDisplayDetails> List of CommitterDisplayDetails objects representing the displayable user information.
     */
    @Cacheable(cacheName = "userCommitterMappings")
    public List<CommitterDisplayDetails> constructUserListFromCommitters(String rep, List<String/*Committer*/> committerNames) throws DbException
    {
        // Each name is resolved through self so lookups are cached. An unresolved name is shown as
        // itself, and duplicate input names give duplicate entries.
        List<CommitterDisplayDetails> userList =
                new ArrayList<CommitterDisplayDetails>();
        for (String committer : committerNames) {
            // if the username is passed, getUserForCommitter explicitly performs a user lookup
            User user = self.getUserForCommitter(rep, committer);
            if (user != null) {
                userList.add(new CommitterDisplayDetails(user.getDisplayName(), committer));
            } else {
                // no user found: display the committer name itself
                userList.add(new CommitterDisplayDetails(committer, committer));
            }
        }
        // The order is CommitterDisplayDetails' natural order.
        Collections.sort(userList);
        return userList;
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public Set<User> getUsersForCommittersInRep(String rep, List<String/*Committer*/> committerNames) throws DbException
    {
        // The TreeSet treats users with the same display name as equal, so only one of them is
        // kept.
        Set<User> users = Sets.newTreeSet(User.DISPLAYNAME_COMPARATOR);

        for (String committer : committerNames) {
            // if the username is passed, getUserForCommitter explicitly performs a user lookup
            User user = getUserForCommitter(rep, committer);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @SuppressWarnings("unchecked")
    @Cacheable(cacheName = "userCommitterMappings")
    public Multimap<String,String> getDisplayNameToCommitterMap(String repname) throws DbException
    {
        Query q = session().createQuery("from CommitterUserMapping user where user.repositoryName = :rep");
        q.setString("rep", repname);
        Multimap<String,String> explicitUsernameToCommitter = HashMultimap.create();
        for (CommitterUserMapping element : (List<CommitterUserMapping>)q.list()) {
            explicitUsernameToCommitter.put(element.getUserName(), element.getCommitterName());
        }

        Collection<String> explicitlyMappedCommitters = explicitUsernameToCommitter.values();

        Multimap<String,String> result = HashMultimap.create();
        // Users who share a display name are merged under one key. Mappings whose user is not
        // returned by getFishEyeUsers do not appear.
        for (final User fishEyeUser : userManager.getFishEyeUsers()) {
            String displayName = fishEyeUser.getDisplayName();

            if (explicitUsernameToCommitter.containsKey(fishEyeUser.getUsername())) {
                result.putAll(displayName,
                        explicitUsernameToCommitter.get(fishEyeUser.getUsername()));
            }

            // A user's own username is also listed as a committer unless some explicit mapping in
            // this repository, for any user, uses that exact string. For example, "jsmith" shown
            // as "Jane Smith" with mapping jsmith->"js" gets {"js", "jsmith"}. If another user has
            // mapped "jsmith", Jane gets only "js".
            if (!explicitlyMappedCommitters.contains(fishEyeUser.getUsername())) {
                result.put(displayName, fishEyeUser.getUsername());
            }
        }

        return result;
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException
    {
        // The bean the factory returns is the proxied one, which is what makes calls through self
        // cacheable.
        Object bean = beanFactory.getBean("committerUserMappingManager");
        self = (CommitterUserMappingManager) bean;
    }
}
