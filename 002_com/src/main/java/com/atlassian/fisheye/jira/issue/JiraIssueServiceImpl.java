/*
 * Looks up JIRA issues by key across the JIRA servers named in a query context, and keeps fetched
 * issues in memory so later lookups by the same user skip the remote call. getJiraIssue first
 * tries the (issue key, server) pairs already known for the key, then asks each remaining server
 * in context order. A cached issue is returned only if the current user's permission cache holds
 * that pair. All lookups run under a shared read lock. A successful remote fetch is recorded
 * afterwards by a CacheUpdate under the write lock. flushCache, which runs on any application link
 * event, and markAsStale also take the write lock.
 */
package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.OauthRequestsIgnoredException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.UserAppLink;
import com.evbevex.crucible.model.managers.UserAppLinkManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.LRUCache;
import com.evbevex.fisheye.util.LRUCacheSoft;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections.set.ListOrderedSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An in-memory cached implementation of JiraIssueService.  It allows recently
 * retrieved issues to be retrieved quickly, invalidates its in-memory cache upon any <code>ApplicationLinkEvent</code>.
 */
@Component
public class JiraIssueServiceImpl implements JiraIssueService {

    /**
     * Capacity of issueCache, and also the size above which a user's permission set is trimmed in
     * UserPermissionCache.permit.
     */
    static final int MAX_CACHED_ISSUES = 2000;

    /**
     * Capacity of duplicatedIssueAliasCache, counted in issue keys rather than (key, server)
     * pairs.
     */
    static final int MAX_DUPLICATE_ISSUES = 1000;

    private final EffectiveUserProvider userProvider;
    private final JiraServerService jiraServerService;
    private final UserAppLinkManager userAppLinkManager;
    private final RemoteExceptionHandler defaultRemoteExceptionHandler;
    private final QueryContextBuilderFactory queryContextFactory;

    /**
     * Readers run getJiraIssue lookups concurrently. CacheUpdate, flushCache and markAsStale need
     * exclusive access because they change the caches and permission sets together.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

    @Autowired
    public JiraIssueServiceImpl(EffectiveUserProvider effectiveUserProvider,
                                JiraServerService jiraServerService,
                                UserAppLinkManager userAppLinkManager,
                                EventPublisher eventPublisher,
                                RemoteExceptionHandler remoteExceptionHandler, QueryContextBuilderFactory queryContextBuilderFactory)
    {
        userProvider = effectiveUserProvider;
        this.jiraServerService = jiraServerService;
        this.userAppLinkManager = userAppLinkManager;
        this.defaultRemoteExceptionHandler = remoteExceptionHandler;
        this.queryContextFactory = queryContextBuilderFactory;

        // Registration lets onApplicationLinkEvent receive events. Field initializers have already
        // run at this point, so every cache exists before any event can arrive.
        eventPublisher.register(this);
    }

    /**
     * <p>
     * This LRU caches Sets of issue cache keys that corresponds to issue keys. These Sets are thread-safe.
     * The values in this cache are invalidated by flushCache, markAsStale and onApplicationLinkEvent.
     * </p>
     * <p>
     * Ideally only one mapping will exist per issue key, but an issue key could resolve to issues on
     * multiple servers.
     * </p>
     */
    private final LRUCache<String, Set<IssueCacheKey>> duplicatedIssueAliasCache = new LRUCacheSoft<String, Set<IssueCacheKey>>(MAX_DUPLICATE_ISSUES, null);
    /**
     * For an issue key with no entry, supplies an empty CopyOnWriteArraySet. CacheUpdate adds
     * pairs to the returned set in place. Readers in getJiraIssue copy it into a list, so they
     * never see it change during iteration.
     */
    private final LRUCache.ValueFactory<String, Set<IssueCacheKey>> duplicatedIssueAliasValueFactory = new LRUCache.ValueFactory<String, Set<IssueCacheKey>>() {
        public Set<IssueCacheKey> createValue() throws Exception {
            return new CopyOnWriteArraySet<IssueCacheKey>();
        }

        // No-op: alias sets are only changed by adding to them directly, never replaced through
        // the cache.
        public void updateValue(String key, Set<IssueCacheKey> newValue) throws Exception {
        }
    };


    /**
     * Soft referenced in-memory cache of rendered issues.
     */
    private final LRUCache<IssueCacheKey, JiraIssue> issueCache = new LRUCacheSoft<IssueCacheKey, JiraIssue>(MAX_CACHED_ISSUES, null);
    /**
     * Returns null on a miss, so getJiraIssueFromCache yields null and getJiraIssue falls through
     * to a remote fetch. Issues enter this cache only through StaticValueFactory in CacheUpdate.
     */
    private final LRUCache.ValueFactory<IssueCacheKey, JiraIssue> issueCacheValueFactory = new LRUCache.ValueFactory<IssueCacheKey, JiraIssue>() {
        public JiraIssue createValue() throws Exception {
            return null;
        }

        public void updateValue(IssueCacheKey key, JiraIssue newValue) throws Exception {
        }
    };

    /**
     * Maps user names to the issue cache keys that the user has been permitted to view, so that cached issues
     * can be returned without querying the remote JIRA instances again.
     */
    private final Map<String, UserPermissionCache> permissionCaches = makeComputingPermissionCache();


    /**
     * See comments for permissionCaches.  This is the permission cache of the anonymous user.
     */
    private final UserPermissionCache anonymousPermissionCache = new UserPermissionCache();

    /**
     * Uses a default-built context and the injected exception handler.
     */
    public JiraIssue getJiraIssue(String issueKey) {
        return getJiraIssue(issueKey, queryContextFactory.builder().build(), defaultRemoteExceptionHandler);
    }

    /**
     * Keeps the caller's context but reports remote failures to the injected handler.
     */
    public JiraIssue getJiraIssue(String issueKey, QueryContext context) {
        return getJiraIssue(issueKey, context, defaultRemoteExceptionHandler);
    }

    /**
     * Builds a default context but reports remote failures to the caller's handler.
     */
    public JiraIssue getJiraIssue(String issueKey, RemoteExceptionHandler exceptionHandler) {
        return getJiraIssue(issueKey, queryContextFactory.builder().build(), exceptionHandler);
    }
    /**
     * Returns the first issue found and null when no applicable server yields one. All three
     * arguments must be non-null. Cached pairs for servers outside the context are skipped. A
     * server whose cached pair failed to fetch is not queried again by the second loop.
     */
    public JiraIssue getJiraIssue(String issueKey, QueryContext context, RemoteExceptionHandler exceptionHandler) {
        Preconditions.checkNotNull(issueKey, "issueKey");
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(exceptionHandler, "exceptionHandler");
        // Deferred so the write lock is taken only after the read lock is released.
        // ReentrantReadWriteLock cannot upgrade a held read lock, so calling write.lock() inside
        // the read section would block forever.
        Runnable cacheUpdate = null;
        try {
            read.lock();
            UserPermissionCache permissionCache = getContextUserPermissionCache();
            Set<ApplicationId> searchedServers = new HashSet<ApplicationId>();
            // Restricts cached pairs to the servers the caller asked about. A pair for an unlisted
            // server is ignored, even if its issue is cached.
            Set<ApplicationId> applicableServers = Sets.newHashSet(context.getJiraServerIds());

            if (context.isWithCache()) {
                // Copies the alias set into a list, so the loop works on a fixed snapshot of the
                // pairs.
                List<IssueCacheKey> cacheKeys = new ArrayList<IssueCacheKey>(getIssueCacheKeysForIssueKey(issueKey));
                for (IssueCacheKey cacheKey : cacheKeys) {
                    if (!applicableServers.contains(cacheKey.getApplicationId())) {
                        continue;
                    }
                    // Serves the cached issue only to a user who has fetched this pair before.
                    // Anyone else causes a remote fetch, even when the issue is in issueCache.
                    if (permissionCache.hasPermission(cacheKey)) {
                        JiraIssue issue = getJiraIssueFromCache(cacheKey);
                        if (issue != null) {
                            return issue;
                        }
                    }
                    // Also reached when the user is permitted but the entry has been evicted or
                    // expired, because getJiraIssueFromCache then returns null.
                    JiraIssue issue = retrieveJiraIssue(cacheKey, exceptionHandler);
                    if (issue != null) {
                        cacheUpdate = new CacheUpdate(permissionCache, cacheKey, issue);
                        return issue;
                    }
                    // Example: alias set {(ABC-1, A)}, context servers A and B. If the fetch from
                    // A fails, searchedServers becomes {A}, so the loop below queries only B.
                    searchedServers.add(cacheKey.getApplicationId());
                }
            }

            // Queries servers in the order the context returns them and stops at the first
            // non-null issue.
            for (JiraServer jiraServer : context.getJiraServers()) {
                if (searchedServers.contains(jiraServer.getApplicationLink().getId())) {
                    continue;
                }
                JiraIssue issue = retrieveJiraIssue(issueKey, jiraServer, exceptionHandler);
                if (issue != null) {
                    IssueCacheKey cacheKey = new IssueCacheKey(issueKey, jiraServer.getApplicationLink().getId());
                    cacheUpdate = new CacheUpdate(permissionCache, cacheKey, issue);
                    return issue;
                }
            }
        } finally {
            // The read lock is released before the deferred update runs under the write lock. Any
            // other thread's update can interleave between the two steps.
            read.unlock();
            if (cacheUpdate != null) {
                try {
                    write.lock();
                    cacheUpdate.run();
                } finally {
                    write.unlock();
                }
            }
        }
        // Also the result when caching is disabled and every server returns null or fails.
        return null;
    }

    @EventListener
    public void onApplicationLinkEvent(ApplicationLinkEvent event) {
        // Any application link change discards every cached issue, alias and permission, because a
        // cached pair could refer to a link that has changed.
        flushCache();
    }

    /**
     * If the alias cache fails, returns a fresh HashSet that the cache does not hold. The caller
     * then sees no pairs, and anything CacheUpdate adds to that set is not kept.
     */
    private Set<IssueCacheKey> getIssueCacheKeysForIssueKey(String issueKey) {
        Set<IssueCacheKey> cacheKeySet;
        try {
            cacheKeySet = duplicatedIssueAliasCache.get(issueKey, duplicatedIssueAliasValueFactory);
        } catch (LRUCache.ValueFactoryException e) {
            Logs.APP_LOG.warn("Couldn't resolve IssueCacheKeys for " + issueKey, e);
            cacheKeySet = new HashSet<IssueCacheKey>();
        }
        return cacheKeySet;
    }

    /**
     * Returns null on a miss, an expired entry or a factory failure. getJiraIssue treats all three
     * the same.
     */
    private JiraIssue getJiraIssueFromCache(IssueCacheKey issueCacheKey) {
        JiraIssue issue = null;
        try {
            issue = issueCache.get(issueCacheKey, issueCacheValueFactory);
        } catch (LRUCache.ValueFactoryException e) {
            Logs.APP_LOG.warn("Couldn't resolve JIRA issue from cache", e);
        }
        return issue;
    }

    /**
     * Returns null when jiraServerService no longer knows the pair's server, for example after the
     * link was removed. getJiraIssue then marks that server as searched.
     */
    private JiraIssue retrieveJiraIssue(IssueCacheKey issueCacheKey, RemoteExceptionHandler exceptionHandler) {
        Preconditions.checkNotNull(issueCacheKey);
        JiraServer jiraServer = jiraServerService.getJiraServer(issueCacheKey.getApplicationId());
        if (jiraServer == null) {
            return null;
        }

        return retrieveJiraIssue(issueCacheKey.getIssueKey(), jiraServer, exceptionHandler);
    }

    private JiraIssue retrieveJiraIssue(String issueKey, JiraServer jiraServer, RemoteExceptionHandler exceptionHandler) {
        Preconditions.checkNotNull(issueKey);
        Preconditions.checkNotNull(jiraServer);
        User user = userProvider.getEffectiveUser();
        // Only a non-null effective user is checked. If that user chose to ignore OAuth requests
        // for this link, the handler is told and no remote call is made.
        if (user != null) {
            UserAppLink userAppLink = userAppLinkManager.getUserAppLink(user, jiraServer.getApplicationLink());
            if (userAppLink != null && userAppLink.isIgnore()) {
                exceptionHandler.acceptException(jiraServer, new OauthRequestsIgnoredException(issueKey, jiraServer.getApplicationLink().getName(), jiraServer.getApplicationLink().getDisplayUrl()));
                return null;
            }
        }
        JiraIssue issue = null;
        try {
            // Failures go to the handler and are logged at debug level. The method still returns
            // null, so getJiraIssue moves on to the next server.
            issue = jiraServer.getIssue(issueKey);
        } catch (CredentialsRequiredException e) {
            exceptionHandler.acceptCredentialsRequired(jiraServer, e);
            logException(e, issueKey, jiraServer);
        } catch (Exception e) {
            exceptionHandler.acceptException(jiraServer, e);
            logException(e, issueKey, jiraServer);
        }
        return issue;
    }

    private void logException(Exception e, String issueKey, JiraServer jiraServer) {
        Logs.APP_LOG.debug(logMessage(issueKey, jiraServer), e);
    }

    private String logMessage(String issueKey, JiraServer jiraServer) {
        return "Error retrieving issue '" + issueKey + "' from JIRA server at " + jiraServer.getUrlForIssue(issueKey);
    }

    /**
     * permissionCaches.clear() drops every per-user cache. The computing map creates an empty one
     * the next time a user is looked up.
     */
    public void flushCache() {
        try {
            write.lock();
            anonymousPermissionCache.clear();
            permissionCaches.clear();
            duplicatedIssueAliasCache.expireAll();
            issueCache.expireAll();
        } finally {
            write.unlock();
        }
    }

    /**
     * Expires only the alias set for the key. The issue and the permissions stay cached but cannot
     * be reached, so the next lookup asks each context server again. The resulting CacheUpdate
     * then overwrites the cached issue.
     */
    public void markAsStale(String issueKey) {
        try {
            write.lock();
            duplicatedIssueAliasCache.expire(issueKey);
        } finally {
            write.unlock();
        }
    }

    /**
     * The anonymous principal is matched by identity and shares one cache. Every other user gets a
     * per-username cache, which the computing map creates on first access.
     */
    private UserPermissionCache getContextUserPermissionCache() {
        Principal user = userProvider.getEffectivePrincipal();
        if (user == Principal.Anonymous.ANON) {
            return anonymousPermissionCache;
        }
        return permissionCaches.get(user.getUserName());
    }

    /**
     * Creates a cache that creates new, blank mappings automatically for each user
     * @return ComputingMap of user name to UserPermissionCache
     */
    private Map<String, UserPermissionCache> makeComputingPermissionCache()
    {
        // A Guava computing map calls the function for an absent key and stores the result, so
        // permissionCaches.get never returns null for a non-null name.
        return new MapMaker().makeComputingMap(new Function<String, UserPermissionCache>()
        {
            public UserPermissionCache apply(String s)
            {
                return new UserPermissionCache();
            }
        });
    }

    /**
     * Set of (issue key, server) pairs a single user has fetched successfully. getJiraIssue uses
     * it to decide whether a cached issue may be returned to that user.
     */
    private static class UserPermissionCache {
        /**
         * The issue cache keys a user has been permitted to view, in insertion order. Once it grows beyond
         * MAX_CACHED_ISSUES only the most recent tenth is kept.
         */
        private final ListOrderedSet permissableKeys = ListOrderedSet.decorate(new CopyOnWriteArraySet<IssueCacheKey>());

        private boolean hasPermission(IssueCacheKey key) {
            return permissableKeys.contains(key);
        }

        /**
         * Synchronized so that trimming and adding do not interleave for one user. Trimming
         * happens only when the size already exceeds the limit before the add. Example: at 2001
         * entries, subList(2001 - 200, 2001) keeps the newest 200, and adding the key makes 201.
         */
        private synchronized void permit(IssueCacheKey key) {
            int size = permissableKeys.size();
            if (size > MAX_CACHED_ISSUES) {
                // Copies the tail first because asList is a view of the set that clear() would
                // empty.
                List reducedSet = Lists.newArrayList(permissableKeys.asList().subList(size - (size / 10), size));
                permissableKeys.clear();
                permissableKeys.addAll(reducedSet);
            }
            permissableKeys.add(key);
        }

        private void clear() {
            permissableKeys.clear();
        }
    }

    /**
     * Provides the facility to determine if an Issue Key has a rendered version in a given JiraServer application link.
     */
    private static class IssueCacheKey {
        /**
         * Identifies one issue on one server. The same issue key on two servers gives two distinct
         * keys. equals and hashCode compare both fields and accept nulls.
         */
        private final String issueKey;
        private final ApplicationId applicationId;

        private IssueCacheKey(String issueKey, ApplicationId applicationId) {
            this.issueKey = issueKey;
            this.applicationId = applicationId;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public ApplicationId getApplicationId() {
            return applicationId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IssueCacheKey that = (IssueCacheKey) o;

            if (applicationId != null ? !applicationId.equals(that.applicationId) : that.applicationId != null)
                return false;
            if (issueKey != null ? !issueKey.equals(that.issueKey) : that.issueKey != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = issueKey != null ? issueKey.hashCode() : 0;
            result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return issueKey + " from " + applicationId;
        }
    }

    /**
     * Always hands back the fixed value it was built with. CacheUpdate uses it to push a known
     * issue into an LRUCache that only accepts values through get.
     */
    private static class StaticValueFactory<K,V> implements LRUCache.ValueFactory<K,V> {

        private final V value;

        private StaticValueFactory(V value) {
            this.value = value;
        }

        public V createValue() throws Exception {
            return value;
        }

        public void updateValue(K key, V value) throws Exception {
        }
    }

    /**
     * Joins updates of the volatile caches at the same time.
     */
    private class CacheUpdate implements Runnable {
        /**
         * Holds the result of a successful remote fetch until getJiraIssue has released the read
         * lock.
         */
        private final UserPermissionCache permissionCache;
        private final IssueCacheKey cacheKey;
        private final JiraIssue issue;

        private CacheUpdate(UserPermissionCache permissionCache, IssueCacheKey cacheKey, JiraIssue issue) {
            this.permissionCache = Preconditions.checkNotNull(permissionCache);
            this.cacheKey = cacheKey;
            this.issue = issue;
        }

        @GuardedBy("write")
        public void run() {
            try {
                // this ensures we always override whatever is here.
                issueCache.expire(cacheKey);
                // After the expiry, this get misses and stores the fetched issue through
                // StaticValueFactory.
                issueCache.get(cacheKey, new StaticValueFactory<IssueCacheKey, JiraIssue>(issue));
                // Records the pair under its issue key, so later lookups try this server first.
                getIssueCacheKeysForIssueKey(cacheKey.getIssueKey()).add(cacheKey);
                // Permits the pair only for the user who fetched it. If an earlier step throws
                // ValueFactoryException, neither the alias nor the permission is recorded.
                permissionCache.permit(cacheKey);
            } catch (LRUCache.ValueFactoryException e) {
                Logs.APP_LOG.warn("Couldn't update issueCache with " + cacheKey, e);
            }
        }
    }
}
