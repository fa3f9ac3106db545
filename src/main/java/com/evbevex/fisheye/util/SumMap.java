package com.evbevex.fisheye.util;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.objects.AbstractObject2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

/**
 * A map from keys to int totals (missing keys count as 0) that values are added into, e.g. line
 * counts per author. It is backed by the map given at construction, which decides the key order.
 */
public class SumMap<K> extends AbstractObject2IntMap<K>
{
    private final Object2IntMap<K> map;

    public SumMap(Object2IntMap<K> map)
    {
        this.map = map;
        map.defaultReturnValue(0);
    }

    /**
     * @return an empty hash-backed map
     */
    public static <K> SumMap<K> getInstance()
    {
        return new SumMap<K>(new Object2IntOpenHashMap<K>());
    }

    /**
     * @param sampleKey only fixes the key type; it is not added
     * @return an empty hash-backed map
     */
    public static <K> SumMap<K> getInstance(K sampleKey)
    {
        return getInstance();
    }

    /**
     * @return a hash-backed map holding the one entry
     */
    public static <K> SumMap<K> getInstance(K key, int value)
    {
        SumMap<K> sumMap = getInstance();
        sumMap.addValue(key, value);
        return sumMap;
    }

    /**
     * @param sampleKey only fixes the key type; it is not added
     * @return an empty map with its keys in natural order
     */
    public static <K> SumMap<K> getTreeInstance(K sampleKey)
    {
        return new SumMap<K>(new Object2IntAVLTreeMap<K>());
    }

    /**
     * @return minuend minus subtrahend per key, leaving out keys whose difference is 0; a null
     *         subtrahend counts as empty. E.g. {a:10, b:3} minus {a:8, b:3, c:1} gives {a:2, c:-1}.
     */
    public static <K> SumMap<K> getDifference(SumMap<K> minuend, SumMap<K> subtrahend)
    {
        SumMap<K> result = getInstance();
        result.addAllValues(minuend);
        if (subtrahend != null)
        {
            result.subtractAllValues(subtrahend);
        }
        ObjectSet<K> keys = result.map.keySet();
        for (Object key : keys.toArray())
        {
            if (result.map.getInt(key) == 0)
            {
                result.map.removeInt(key);
            }
        }
        return result;
    }

    /**
     * Adds value to the key's total.
     */
    public void addValue(K key, int value)
    {
        map.put(key, map.getInt(key) + value);
    }

    public void addAllValues(SumMap<K> other)
    {
        for (Object2IntMap.Entry<K> e : other.object2IntEntrySet())
        {
            addValue(e.getKey(), e.getIntValue());
        }
    }

    public void subtractAllValues(SumMap<K> other)
    {
        for (Object2IntMap.Entry<K> e : other.object2IntEntrySet())
        {
            addValue(e.getKey(), -e.getIntValue());
        }
    }

    /**
     * @return the sum of all values
     */
    public int getTotal()
    {
        int total = 0;
        for (int v : map.values())
        {
            total += v;
        }
        return total;
    }

    public Object2IntMap<K> getMap()
    {
        return map;
    }

    @Override
    public int getInt(Object key)
    {
        return map.getInt(key);
    }

    @Override
    public int put(K key, int value)
    {
        return map.put(key, value);
    }

    @Override
    public int removeInt(Object key)
    {
        return map.removeInt(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    public ObjectSet<Object2IntMap.Entry<K>> object2IntEntrySet()
    {
        return map.object2IntEntrySet();
    }

    @Override
    public ObjectSet<K> keySet()
    {
        return map.keySet();
    }

    @Override
    public IntCollection values()
    {
        return map.values();
    }
}
