package com.evbevex.fisheye.util;

/**
 * A bounded cache that drops the least recently used entries; values are created on a miss by the
 * factory passed to get. Null values are cached like any other. Shared between threads.
 */
public abstract class LRUCache<K, V>
{
    /**
     * Creates the value for a key on a miss, and is told when an expired value was replaced.
     */
    public interface ValueFactory<K, V>
    {
        V createValue() throws Exception;

        /**
         * Called after an expired value under the key was replaced by a newly created one.
         */
        void updateValue(K key, V newval) throws Exception;
    }

    /**
     * The factory failed; the cause is its exception.
     */
    public static class ValueFactoryException extends Exception
    {
        public ValueFactoryException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * @return the cached value, or the factory's new value (then cached) when there is none or it
     *         has expired
     */
    public V get(K key, ValueFactory<K, V> factory) throws ValueFactoryException
    {
        synchronized (this)
        {
            if (isCached(key))
            {
                return lookup(key);
            }
        }
        boolean replacing;
        V value;
        try
        {
            synchronized (this)
            {
                replacing = isPresent(key);
            }
            value = factory.createValue();
            synchronized (this)
            {
                store(key, value);
            }
            if (replacing)
            {
                factory.updateValue(key, value);
            }
        }
        catch (Exception e)
        {
            throw new ValueFactoryException(e);
        }
        return value;
    }

    /**
     * @return whether a value that has not expired is held for the key
     */
    protected abstract boolean isCached(K key);

    /**
     * @return whether any value, expired or not, is held for the key
     */
    protected abstract boolean isPresent(K key);

    protected abstract V lookup(K key);

    protected abstract void store(K key, V value);

    public abstract void clear();
}
