/*
 * Holds the names of the included and excluded repositories for a cross-repository search, and
 * lazily acquires one RepositoryEngine per included repository name. Engines are cached until
 * invalidateCache() clears them.
 */
package com.atlassian.fecru.search.common.lucene;

import com.atlassian.fugue.Option;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.Collection;
import java.util.Map;

/**
 * State used by {@code CrossRepoSearcher} instances. Contains a list of all possible repositories in the index, and
 * provides a caching facility for efficiently looking up {@code RepositoryEngine} instances.
 */
public class CrossRepoSearcherState {
    private final Map<String, RepositoryHandle> includeRepos;
    private final Collection<String> excludeRepos;
    private final Cache<String, Option<RepositoryEngine>> engines;

    public CrossRepoSearcherState(Map<String, RepositoryHandle> includeRepos, Collection<String> excludeRepos) {
        this.includeRepos = includeRepos;
        this.excludeRepos = excludeRepos;
        // A repository name that is missing from includeRepos, or whose handle throws
        // StateException, loads as Option.none(). That empty result is also cached, so the lookup
        // is not retried until the cache is invalidated.
        engines = CacheBuilder.newBuilder().build(new CacheLoader<String, Option<RepositoryEngine>>() {
            @Override
            public Option<RepositoryEngine> load(String repositoryName) {
                try {
                    final RepositoryHandle handle = includeRepos.get(repositoryName);
                    if (handle != null) {
                        return Option.some(handle.acquireEngine());
                    }
                } catch (RepositoryHandle.StateException e) {
                    Logs.APP_LOG.debug("Couldn't acquire an repository: " + repositoryName + ", ignoring it.");
                }
                return Option.none();
            }
        });
    }

    /**
     * Returns the key set view of the include map, not a copy.
     */
    public Collection<String> getIncludeRepos() {
        return includeRepos.keySet();
    }

    public Collection<String> getExcludeRepos() {
        return excludeRepos;
    }

    /**
     * Clears every cached entry, including cached empty results, so the next getEngine call
     * acquires the engine again.
     */
    public void invalidateCache() {
        engines.invalidateAll();
    }

    public Option<RepositoryEngine> getEngine(String repository) {
        return engines.getUnchecked(repository);
    }
}
