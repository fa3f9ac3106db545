package com.evbevex.fisheye.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An {@link LRUCache} holding its values by strong reference, up to a number of entries, optionally
 * for a limited time each.
 */
public class LRUCacheStrong<K, V> extends LRUCache<K, V>
{
    private final Long expiryMillis;
    private final Map<K, Holder<V>> map;

    /**
     * @param maxSize how many entries are kept
     * @param expiryMillis how long a value stays valid, or null for as long as it is kept
     */
    public LRUCacheStrong(final int maxSize, Long expiryMillis)
    {
        this.expiryMillis = expiryMillis;
        this.map = new LinkedHashMap<K, Holder<V>>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Holder<V>> eldest)
            {
                return size() > maxSize;
            }
        };
    }

    private static final class Holder<V>
    {
        final V value;
        final long created = System.currentTimeMillis();

        Holder(V value)
        {
            this.value = value;
        }
    }

    protected boolean isCached(K key)
    {
        Holder<V> e = map.get(key);
        return e != null && (expiryMillis == null || System.currentTimeMillis() - e.created < expiryMillis);
    }

    protected boolean isPresent(K key)
    {
        return map.containsKey(key);
    }

    protected V lookup(K key)
    {
        Holder<V> e = map.get(key);
        return e == null ? null : e.value;
    }

    protected void store(K key, V value)
    {
        map.put(key, new Holder<V>(value));
    }

    public synchronized void clear()
    {
        map.clear();
    }
}
