package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to the list of values added under it, in the order added. Not thread-safe.
 */
public class MultiMap<K, V>
{
    private final Map<K, List<V>> map;

    public MultiMap()
    {
        this(new HashMap<K, List<V>>());
    }

    /**
     * @param map the (empty) backing map, which decides the key order
     */
    public MultiMap(Map<K, List<V>> map)
    {
        this.map = map;
    }

    public static <K, V> MultiMap<K, V> newInstance()
    {
        return new MultiMap<K, V>();
    }

    public void add(K key, V value)
    {
        List<V> values = map.get(key);
        if (values == null)
        {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * @return the values under the key, or null when there are none
     */
    public List<V> get(K key)
    {
        return map.get(key);
    }

    /**
     * @return the values under the key; empty when there are none
     */
    public List<V> getList(K key)
    {
        List<V> values = map.get(key);
        return values == null ? Collections.<V>emptyList() : values;
    }

    /**
     * @return the first value added under the key, or null
     */
    public V getFirst(K key)
    {
        List<V> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * @return the values that were under the key, or null
     */
    public List<V> remove(K key)
    {
        return map.remove(key);
    }

    public Set<K> keySet()
    {
        return map.keySet();
    }

    public Set<Map.Entry<K, List<V>>> entrySet()
    {
        return map.entrySet();
    }

    /**
     * @return the number of keys
     */
    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * @return the backing map (live)
     */
    public Map<K, List<V>> map()
    {
        return map;
    }

    @Override
    public String toString()
    {
        return map.toString();
    }
}
