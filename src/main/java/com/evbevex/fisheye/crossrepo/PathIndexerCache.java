/*
 * Keeps a bounded, in-memory map from path document key to the newest known modification date,
 * shared by the PathIndexer write actions. Entries are evicted beyond PATH_INDEXER_CACHE_SIZE or
 * after two hours without access. A lookup for an unknown key loads and returns Option.none
 * instead of null. Deleting any repository, or a failed batch write, clears every entry.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fugue.Option;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.config.SpringContext;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this under the name that getInstance uses for lookups.
 */
@Component("pathIndexerCache")
public class PathIndexerCache {

    /**
     * path -> integer (most recent modified date)
     */
    private final Cache<String, Option<Integer>> cache
            = CacheBuilder.newBuilder()
            .maximumSize(FishEyeSysProps.PATH_INDEXER_CACHE_SIZE)
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(CacheLoader.from(new Supplier<Option<Integer>>() {
                @Override
                public Option<Integer> get() {
                    return Option.none();
                }
            }));

    @Autowired
    public PathIndexerCache(final EventPublisher eventPublisher) {
        // Registration wires onRepositoryDeleted to repository deletion events.
        eventPublisher.register(this);
    }

    @EventListener
    public void onRepositoryDeleted(final RepositoryDeletedEvent event) {
        invalidateAll();
    }

    /**
     * Drops every cached path, regardless of repository.
     */
    public void invalidateAll() {
        cache.invalidateAll();
    }

    public Option<Integer> get(String docKey) {
        // getUnchecked runs the loader on a miss, so the Option.none it returns is also stored
        // under that key.
        return cache.getUnchecked(docKey);
    }

    public CacheStats stats() {
        return cache.stats();
    }

    public Option<Integer> put(String docKey, Option<Integer> timestamp) {
        // Writes through the map view, skipping the loader, and returns the previous value, or
        // null if the key was absent.
        return cache.asMap().put(docKey, timestamp);
    }

    public static PathIndexerCache getInstance() {
        return SpringContext.getComponent(PathIndexerCache.class, "pathIndexerCache");
    }
}
