package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.evbevex.fisheye.util.LRUCache;

import java.io.IOException;

/**
 * An LRU cache of values fetched from a remote tracker: a failed fetch reaches the caller as the
 * exception the fetch threw, not wrapped by the cache.
 */
public class JiraSoapCache<K, V> {
    private final LRUCache<K, V> cache;

    public JiraSoapCache(LRUCache<K, V> cache) {
        this.cache = cache;
    }

    public V get(K key, LRUCache.ValueFactory<K, V> factory)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException {
        try {
            return cache.get(key, factory);
        } catch (LRUCache.ValueFactoryException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RemoteJiraException) {
                throw (RemoteJiraException) cause;
            }
            if (cause instanceof CredentialsRequiredException) {
                throw (CredentialsRequiredException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RemoteJiraException(String.valueOf(cause.getMessage()), cause);
        }
    }
}
