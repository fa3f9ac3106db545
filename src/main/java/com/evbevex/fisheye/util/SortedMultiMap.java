package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A map from keys, in their natural order, to the list of values added under each key (in the order
 * added).
 */
public class SortedMultiMap<K, V>
{
    private final SortedMap<K, List<V>> map;

    public SortedMultiMap()
    {
        this(new TreeMap<K, List<V>>());
    }

    private SortedMultiMap(SortedMap<K, List<V>> map)
    {
        this.map = map;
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
     * Adds every entry of the map.
     */
    public void addAll(Map<? extends K, ? extends V> entries)
    {
        for (Map.Entry<? extends K, ? extends V> e : entries.entrySet())
        {
            add(e.getKey(), e.getValue());
        }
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

    public boolean containsKey(K key)
    {
        return map.containsKey(key);
    }

    /**
     * @return the keys in ascending order
     */
    public Set<K> keySet()
    {
        return map.keySet();
    }

    /**
     * @return all values, by ascending key
     */
    public Collection<V> values()
    {
        List<V> all = new ArrayList<V>();
        for (List<V> values : map.values())
        {
            all.addAll(values);
        }
        return all;
    }

    /**
     * @return a view of the entries with keys below toKey
     */
    public SortedMultiMap<K, V> headMap(K toKey)
    {
        return new SortedMultiMap<K, V>(map.headMap(toKey));
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }
}
