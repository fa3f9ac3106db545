/*
 * Wraps another UniqueStringTable with two in-memory maps, id to string and string to id, which
 * fill themselves on a miss by calling the delegate; all other calls pass straight through.
 * Strings go through a weak Interner, so both maps and callers share one instance per value. The
 * id map holds its values softly and the string map holds its keys softly, so the garbage
 * collector can drop entries under memory pressure, and they are reloaded on the next access. add
 * writes a new string through the delegate and seeds both maps; clearCaches empties the maps and
 * starts a fresh interner.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.base.Function;
import com.google.common.collect.ComputationException;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Unique strings table that caches lookups of its delegate in memory.
 */
public final class CachingUniqueStringTable implements UniqueStringTable {
    private static final int DEFAULT_INITIAL_CACHE_SIZE = 65536;
    /**
     * Single marker thrown by the id loader when the delegate has no string for an id; Cache.get
     * turns it into a null result.
     */
    private static final Null npe = new Null();

    private final UniqueStringTable delegate;
    private final Cache<Long, String> strings;
    private final Cache<String, Long> longs;
    /**
     * Not final because clearCaches swaps in a new interner.
     */
    private Interner<String> interner = Interners.newWeakInterner();

    public CachingUniqueStringTable(final UniqueStringTable delegate) {
        this.delegate = delegate;

        // Both maps are sized from the delegate's current maximum id; see initialCacheSize.
        final int initialCacheSize = initialCacheSize(delegate);
        strings = new Cache<Long, String>(initialCacheSize,
                new Function<Long, String>() {
            public String apply(Long id) {
                try {
                    final String s = delegate.get(id);
                    if (s == null) {
                        throw npe;
                    }
                    // MapMaker soft keys compare by identity, so returning the interned instance
                    // keeps this value identical to the key that find looks up.
                    return interner.intern(s);
                } catch (DbException e) {
                    // Wrapped so it can leave Function.apply, which declares no checked
                    // exceptions; Cache.get unwraps it back into a DbException.
                    throw new ComputationException(e);
                }
            }
        }) {
            @Override
            MapMaker configure(MapMaker m) {
                return m.softValues();
            }
        };
        longs = new Cache<String, Long>(initialCacheSize,
                new Function<String, Long>() {
            public Long apply(String s) {
                try {
                    return delegate.find(s);
                } catch (DbException e) {
                    throw new ComputationException(e);
                }
            }
        }) {
            @Override
            MapMaker configure(MapMaker m) {
                return m.softKeys();
            }
        };
    }

    public String get(long id) throws DbException {
        // Id 0 stands for null and never reaches the cache; an id the delegate cannot resolve also
        // yields null, through the Null marker.
        if (id == 0) {
            return null;
        } else {
            return strings.get(id);
        }
    }

    public long find(String s) throws DbException {
        if (s == null) {
            return 0;
        } else {
            // The key is interned first because the soft-keyed map matches keys by identity, not
            // by equals.
            return (long) longs.get(interner.intern(s));
        }
    }

    /**
     * A string is added only when find returns -1: it is interned, stored in the delegate, and put
     * into both maps so the next get or find is served from memory.
     */
    public long add(String s) throws DbException {
        long id = find(s);
        if (id == -1) {
            if (s == null) {
                return 0;
            }
            s = interner.intern(s);
            id = delegate.add(s);
            longs.put(s, id);
            strings.put(id, s);
        }
        return id;
    }

    public Object getTableId() {
        return delegate.getTableId();
    }

    public long getMaxId() throws DbException {
        return delegate.getMaxId();
    }

    public SortedIntSet search(Pattern pattern) throws DbException {
        return delegate.search(pattern);
    }

    public SortedIntSet search(AntGlob pattern) throws DbException {
        return delegate.search(pattern);
    }

    public <V extends Visitor> V visit(V v, int startId) throws DbException {
        return delegate.visit(v, startId);
    }

    public void clearCaches() {
        strings.clear();
        longs.clear();
        // A fresh interner drops the old canonical instances along with the cached entries.
        interner = Interners.newWeakInterner();
    }

    public String toString() {
        return getClass().getSimpleName() + "[delegate=" + delegate + "]";
    }

    private static int initialCacheSize(UniqueStringTable delegate)
            throws RuntimeException {
        int maxId;
        try {
            maxId = (int) delegate.getMaxId();
        } catch (DbException e) {
            throw new RuntimeException(e);
        }
        // Clamped to the range 16..65536; e.g. maxId 5 gives 16, maxId 1000 gives 1000, and maxId
        // 200000 gives 65536.
        return maxId < 16 ? 16 : Math.min(maxId, DEFAULT_INITIAL_CACHE_SIZE);
    }

    /**
     * Thin wrapper over a Guava computing map that unwraps loader failures. Subclasses choose soft
     * keys or soft values in configure, which the constructor calls before the map is built, so an
     * override must not rely on subclass fields.
     */
    abstract static class Cache<K, V> {
        private final Map<K, V> map;

        Cache(int initialCacheSize, Function<K, V> create) {
            // concurrencyLevel(1) sizes the map's internal locking for a single updating thread.
            this.map = configure(
                    new MapMaker().concurrencyLevel(1).initialCapacity(initialCacheSize))
                    .makeComputingMap(create);
        }

        abstract MapMaker configure(MapMaker m);

        /**
         * A Null from the loader becomes a null result. A ComputationException caused by a
         * DbException is rethrown as that DbException; any other one propagates unchanged.
         */
        V get(K k) throws DbException {
            try {
                return map.get(k);
            } catch (Null npe) {
                return null;
            } catch (ComputationException e) {
                Throwable t = e.getCause();
                if (t instanceof DbException) {
                    throw (DbException) t;
                }
                throw e;
            }
        }

        void remove(K key) {
            map.remove(key);
        }

        void put(K key, V value) {
            map.put(key, value);
        }

        void clear() {
            map.clear();
        }
    }

    /**
     * Passing a null cause and returning this from fillInStackTrace means no stack trace is
     * captured, so the shared instance costs nothing extra to throw.
     */
    private static final class Null extends ComputationException {
        public Null() {
            super(null);
        }

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
}
