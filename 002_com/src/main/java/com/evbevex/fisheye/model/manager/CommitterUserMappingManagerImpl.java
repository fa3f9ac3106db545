/*
 * Stores, removes and looks up links from a repository committer name to an application user, kept
 * as CommitterUserMapping rows through Hibernate, and merges them with implicit matches found by
 * scanning each repository's author set. Each write method runs in its own transaction and clears
 * the whole "userCommitterMappings" cache, while most read methods store their results in that
 * cache. Internal calls go through the self field, so nested lookups also pass through the caching
 * bean. Committer-to-user resolution tries an explicit mapping, then a same-named user, then
 * implicit matching; user-to-committer queries return lists keyed by repository name.
 */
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
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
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

/**
 * Registered under the bean name that setBeanFactory looks up, and exported to plugins under the
 * interface type.
 */
@Component("committerUserMappingManager")
@AvailableToPlugins({CommitterUserMappingManager.class})
public class CommitterUserMappingManagerImpl implements BeanFactoryAware, CommitterUserMappingManager {

    // Turns usernames into User objects, supplies the full user list and does the implicit
    // committer-to-user match.
    @Autowired
    private UserManager userManager;

    // Supplies the repository handles that the per-user queries loop over and the
    // single-repository lookup.
    @Autowired
    private RepositoryManager repositoryManager;

    /**
     * Reference used for internal calls so that they go through the bean proxy (and thus the cache).
     * Replaced by the container-managed bean in {@link #setBeanFactory(BeanFactory)}.
     */
    private CommitterUserMappingManager self = this;

    // Every query and write here uses this session, so the write methods' transactions from
    // HibernateUtil cover their lookups too.
    private static Session session()
    {
        return HibernateUtil.currentSession();
    }

    // Rejects empty strings as well as null, and throws on the first bad value before any
    // transaction is opened.
    private void assertArguments(String... params) {
        for(String s: params) {
            if (StringUtil.nullOrEmpty(s)) {
                throw new IllegalArgumentException("Cannot have null or empty arguments for functions in CommitterUserMappingManager");
            }
        }
    }

    // Works as an upsert keyed by repository and case-insensitive committer, so this method never
    // creates a second row for the same pair. For example, with a stored row (alice, repo, Bob),
    // addMapping("carol", "repo", "bob") keeps the committer spelling Bob and only changes the
    // user to carol.
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public void addMapping(String userName, String rep, String committer) {
        assertArguments(userName, rep, committer);
        try {
            HibernateUtil.beginTransaction();

            // Called on this rather than self, so the call skips the caching bean and queries the
            // database inside the open transaction.
            CommitterUserMapping mapping = findByRepositoryAndCommitter(rep, committer);
            if (mapping == null) {
                // mapping does not exist yet
                mapping = new CommitterUserMapping(userName, rep, committer);
            } else {
                // mapping existed and we have to update it (just set user on it)
                Logs.APP_LOG.debug("Overriding existing mapping [" + mapping + "] with " + userName);
                mapping.setUserName(userName);
            }
            session().save(mapping);
            HibernateUtil.commitTransaction();
        } finally {
            // Runs on every exit; if the lookup or save threw before the commit, the transaction
            // is rolled back and nothing is written.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    // Returns true whenever the commit succeeds, including when no row matched or the row belongs
    // to a different user; any failure propagates as an exception instead of returning false.
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public boolean delete(String userName, String rep, String committer) {
        boolean result = false;
        assertArguments(userName, rep, committer);
        try {
            HibernateUtil.beginTransaction();
            CommitterUserMapping mapping = findByRepositoryAndCommitter(rep, committer);
            // Only delete existing mapping if fisheye username matches
            if (mapping != null && userName.equals(mapping.getUserName())) {
                session().delete(mapping);
            } else {
                Logs.APP_LOG.warn("Deletion of mapping [" + userName + " <-> " + rep + "/" + committer
                    + "] requested, but existing mapping is [" + mapping + "]");
            }
            HibernateUtil.commitTransaction();
            result = true;
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return result;
    }

    // A bulk HQL delete that removes every mapping of the user without loading the rows; it
    // returns true after the commit even when no row matched.
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public boolean deleteAllForUser(String userName) {
        assertArguments(userName);
        boolean result = false;

        try {
            HibernateUtil.beginTransaction();
            final Query q =
                session().createQuery("Delete from CommitterUserMapping mapping where " + "mapping.userName = :userName");
            q.setString("userName", userName);
            q.executeUpdate();
            HibernateUtil.commitTransaction();
            result = true;
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return result;
    }

    // Deletes the old mapping only if the stored row equals oldMapping, then upserts newMapping as
    // addMapping does. Both steps share one transaction, so a failed save also undoes the delete.
    @TriggersRemove(cacheName = "userCommitterMappings", removeAll = true)
    public void updateMapping(CommitterUserMapping oldMapping, CommitterUserMapping newMapping) {
        // All six fields of both mappings must be non-empty, and this check runs before the
        // transaction starts.
        assertArguments(newMapping.getUserName(), newMapping.getRepositoryName(), newMapping.getCommitterName(),
            oldMapping.getUserName(), oldMapping.getRepositoryName(), oldMapping.getCommitterName());
        try {
            HibernateUtil.beginTransaction();

            CommitterUserMapping mapping = findByRepositoryAndCommitter(oldMapping.getRepositoryName(), oldMapping.getCommitterName());
            // delete old mapping first
            if (oldMapping.equals(mapping)) {
                session().delete(mapping);
            } else {
                Logs.APP_LOG.debug("Deletion of mapping [" + oldMapping.toString()
                    + "] requested, but existing mapping is [" + mapping + "]");
            }

            // update new mapping
            mapping = findByRepositoryAndCommitter(newMapping.getRepositoryName(), newMapping.getCommitterName());
            if (mapping == null) {
                // mapping does not exist yet
                mapping = newMapping;
            } else {
                // mapping existed and we have to update it (just set user on it)
                Logs.APP_LOG.debug("Overriding existing mapping [" + mapping + "] with " + newMapping.getUserName());
                mapping.setUserName(newMapping.getUserName());
            }
            session().save(mapping);
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    // Goes through self so that repeated checks, such as one per author in NoMappingExists, can be
    // answered from the cache.
    public boolean explicitMappingExists(String repository, String committer) throws DbException {
        return self.findByRepositoryAndCommitter(repository, committer) != null;
    }

    // Throws on empty input instead of returning null. The repository name must match exactly and
    // the committer is compared in upper case; if several rows differ only in committer case, the
    // first row the query returns wins, and null means no mapping.
    @Cacheable(cacheName = "userCommitterMappings")
    public CommitterUserMapping findByRepositoryAndCommitter(String repositoryName, String committerName) {
        if(StringUtil.nullOrEmpty(repositoryName) || StringUtil.nullOrEmpty(committerName)) {
            throw new IllegalArgumentException("committerName and repositoryName cannot be null: committerName="
                + committerName +",repositoryName=" + repositoryName);
        }
        // committer names are matched case-insensitively
        Query q = session().createQuery("Select mapping from CommitterUserMapping mapping where " +
            "upper(mapping.committerName) = upper(:committerName) and " +
            "mapping.repositoryName = :rep");
        q.setString("committerName", committerName);
        q.setString("rep", repositoryName);
        List<CommitterUserMapping> mappings = (List<CommitterUserMapping>) q.list();
        if(mappings.isEmpty()) {
            return null;
        }
        return mappings.get(0);
    }

    // Returns the whole table, cached until the next write clears the cache.
    @Cacheable(cacheName = "userCommitterMappings")
    public List<CommitterUserMapping> findAll() throws DbException {
        Query q = session().createQuery("Select user from CommitterUserMapping user");
        return (List<CommitterUserMapping>) q.list();
    }

    // Returns a map from repository name to the committer names explicitly mapped to this user.
    @Cacheable(cacheName = "userCommitterMappings")
    public MultiMap<String, String> getExplicitCommittersForUser(String userName) {
        if (StringUtil.nullOrEmpty(userName)) {
            throw new IllegalArgumentException("userName cannot be null: userName=" + userName);
        }

        Query q = session().createQuery("Select user from CommitterUserMapping user where user.userName = :userName");
        q.setString("userName", userName);
        // Uses a Hibernate iterator, which the finally block closes with Hibernate.close even if
        // building the map fails.
        Iterator<CommitterUserMapping> i = (Iterator<CommitterUserMapping>) q.iterate();

        try {
            MultiMap<String, String> mappings = new MultiMap<String, String>();
            while (i.hasNext()) {
                CommitterUserMapping mapping = i.next();
                mappings.add(mapping.getRepositoryName(), mapping.getCommitterName());
            }
            return mappings;
        } finally {
            Hibernate.close(i);
        }
    }

    // A null user is passed on as a null name, which the String overload rejects with
    // IllegalArgumentException.
    @Cacheable(cacheName = "userCommitterMappings")
    public MultiMap<String, String> getExplicitCommittersForUser(User user) throws DbException {
        return self.getExplicitCommittersForUser(user != null ? user.getUsername() : (String) null);
    }

    // Does no check of its own; if userManager returns null for the name, the User overload
    // throws.
    public MultiMap<String, String> getImplicitCommittersForUser(String userName) throws DbException {
        return self.getImplicitCommittersForUser(userManager.getUser(userName));
    }

    // Asks every repository in turn; repositories with no matches are left out of the map rather
    // than mapped to an empty list.
    @Cacheable(cacheName = "userCommitterMappings")
    public MultiMap<String, String> getImplicitCommittersForUser(User user) throws DbException {
        if (user == null) {
            throw new IllegalArgumentException("Cannot call getImplicitCommittersForUser with null or empty arguments");
        }
        List<RepositoryHandle> reps = repositoryManager.getHandles();
        MultiMap<String, String> mappings = new MultiMap<String, String>();
        for (RepositoryHandle rep : reps) {
            List<String> committers = self.getImplicitCommittersForUserInRep(rep.getName(), user);
            if (!committers.isEmpty()) {
                mappings.addAll(rep.getName(), committers);
            }
        }
        return mappings;
    }

    // Unlike the implicit String variant, this checks both that the name is non-empty and that the
    // user exists before delegating.
    public MultiMap<String, String> getAllCommittersForUser(String userName) throws DbException {
        if (StringUtil.nullOrEmpty(userName)) {
            throw new IllegalArgumentException("Cannot call getAllCommittersForUser with null or empty userName");
        }
        User feUser = userManager.getUser(userName);
        if (feUser == null) {
            throw new IllegalArgumentException("cannot get committers for a non-existent Fisheye user [" + userName + "]");
        }
        return self.getAllCommittersForUser(feUser);
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public MultiMap<String, String> getAllCommittersForUser(User user) throws DbException {
        if (user == null) {
            throw new IllegalArgumentException("Cannot call getAllCommittersForUser with null user");
        }

        List<RepositoryHandle> reps = repositoryManager.getHandles();

        MultiMap<String, String> mappings = new MultiMap<String, String>();
        for (RepositoryHandle rep : reps) {
            List<String> committers = self.getAllCommittersForUserInRep(rep.getName(), user);
            if (!committers.isEmpty()) {
                mappings.addAll(rep.getName(), committers);
            }
        }
        return mappings;
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public User getUserForCommitter(String repositoryName, String committerName) throws DbException {
        if (StringUtil.nullOrEmpty(committerName) || StringUtil.nullOrEmpty(repositoryName)) {
            return null;
        }

        CommitterUserMapping mapping = self.findByRepositoryAndCommitter(repositoryName, committerName);
        if (mapping != null) {
            // Once a mapping is found no fallback is tried, whatever getUser returns for the
            // mapped name.
            return userManager.getUser(mapping.getUserName());
        }

        // If a user with the same username as the committer exists then the committer is the user
        User user = userManager.getUser(committerName);
        if (user != null) {
            return user;
        }

        // Otherwise fall back to implicit matching of the committer to a user
        return userManager.getImplicitUserForCommitter(committerName);
    }

    // A name that userManager cannot resolve becomes a null user, which the User overload rejects.
    public List<String> getImplicitCommittersForUserInRep(String rep, String userName) throws DbException {
        return self.getImplicitCommittersForUserInRep(rep, userManager.getUser(userName));
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public List<String> getImplicitCommittersForUserInRep(String rep, User user) throws DbException {
        List<String> committers = new LinkedList<String>();
        if (user == null || StringUtil.nullOrEmpty(rep)) {
            throw new IllegalArgumentException("Cannot call getImplicitCommittersForUserInRep with null or empty arguments");
        }

        RepositoryHandle repHandle = repositoryManager.getRepository(rep);
        if (repHandle == null) {
            // unknown repository - ignore
        } else {
            // add the repository's authors that implicitly match the user and have no explicit mapping
            try {
                // Guava's and stops at the first false predicate, so the database check in
                // NoMappingExists runs only for authors the implicit matcher has already accepted.
                Predicate<String> matcher = Predicates.and(ImplicitCommitterUserMapper.byUser(user), new NoMappingExists(rep));
                Set<String> allAuthors = repHandle.acquireEngine().getRevisionCache().getAllAuthors();
                Iterables.addAll(committers, Iterables.filter(allAuthors, matcher));
            } catch (RepositoryHandle.StateException e) {
                // repository not available - ignore
            }
        }
        // Sorted ignoring case, so "bob" and "Carl" come out in alphabetical order regardless of
        // capitals.
        Collections.sort(committers, String.CASE_INSENSITIVE_ORDER);
        return committers;
    }

    /**
     * Predicate that is true for all committers that do not have an explicit mapping to a user
     */
    class NoMappingExists implements Predicate<String> {
        private final String rep;

        NoMappingExists(String rep) {
            this.rep = rep;
        }

        /**
         * False as soon as the author is mapped in this repository to any user, not only to the
         * user being matched.
         */
        public boolean apply(String author) {
            return !self.explicitMappingExists(rep, author);
        }
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public List<String> getExplicitCommittersForUserInRep(String rep, String userName) throws DbException {
        if (StringUtil.nullOrEmpty(userName) || StringUtil.nullOrEmpty(rep)) {
            throw new IllegalArgumentException("userName and rep cannot be null: userName=" + userName + ",rep=" + rep);
        }
        Query q = session().createQuery("Select user from CommitterUserMapping user where user.userName = :userName " +
            "and user.repositoryName = :rep");
        q.setString("userName", userName);
        q.setString("rep", rep);

        List<String> committers = new ArrayList<String>();
        for (CommitterUserMapping c : (List<CommitterUserMapping>) q.list()) {
            committers.add(c.getCommitterName());
        }
        return committers;
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public List<String> getAllCommittersForUserInRep(String rep, String userName) throws DbException {
        return self.getAllCommittersForUserInRep(rep, userManager.getUser(userName));
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public List<String> getAllCommittersForUserInRep(String rep, User user) throws DbException {
        List<String> allCommitters = new ArrayList<String>();
        if (user != null) {
            allCommitters.addAll(self.getExplicitCommittersForUserInRep(rep, user.getUsername()));
            allCommitters.addAll(self.getImplicitCommittersForUserInRep(rep, user));
        }
        return allCommitters;
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public List<CommitterDisplayDetails> constructUserListFromCommitters(String rep, List<String> committerNames) throws DbException {
        List<CommitterDisplayDetails> userList = new ArrayList<CommitterDisplayDetails>();
        for (String committer : committerNames) {
            User user = self.getUserForCommitter(rep, committer);
            if (user != null) {
                userList.add(new CommitterDisplayDetails(user.getDisplayName(), committer));
            } else {
                userList.add(new CommitterDisplayDetails(committer, committer));
            }
        }
        Collections.sort(userList);
        return userList;
    }

    @Cacheable(cacheName = "userCommitterMappings")
    public MultiMap<String, String> getDisplayNameToCommitterMap(String repname) throws DbException {
        // explicitly set committers only
        Query q = session().createQuery("from CommitterUserMapping user where user.repositoryName = :rep");
        q.setString("rep", repname);

        MultiMap<String, String> explicitUsernameToCommitter = new MultiMap<String, String>();
        for(CommitterUserMapping element: (List<CommitterUserMapping>)q.list()){
            explicitUsernameToCommitter.add(element.getUserName(), element.getCommitterName());
        }
        Collection<String> explicitlyMappedCommitters = explicitUsernameToCommitter.values();

        MultiMap<String, String> result = new MultiMap<String, String>();

        // for each user we get all of it's committers. We add those committers explicitly mapped to this user
        for(User user: userManager.getFishEyeUsers()) {
            String displayName = user.getDisplayName();
            if (explicitUsernameToCommitter.containsKey(user.getUsername())) {
                result.addAll(displayName, explicitUsernameToCommitter.get(user.getUsername()));
            }
            // Add the FishEye username as one of the committers this user can be identified by, if the
            // username is not used as a commiterName for a different user.
            if (!explicitlyMappedCommitters.contains(user.getUsername())) {
                result.add(displayName, user.getUsername());
            }
        }

        return result;
    }

    // Until the container calls this, self is this and internal calls skip the cache. The name
    // looked up matches the @Component name, so self becomes the same bean the container gives to
    // other callers, where the caching annotations take effect.
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // use the container-managed bean so that internal calls go through the cache
        Object bean = beanFactory.getBean("committerUserMappingManager");
        self = (CommitterUserMappingManager) bean;
    }
}
