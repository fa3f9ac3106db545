/*
 * Stores named long properties in the database and serves reads through a per-key cache. Each key
 * is mapped to an id by the property-key string table, and its value is written as the component
 * after that id under the indexing-properties prefix. On a cache miss, reads go through the
 * loader; writes update the database and then the cache. A read-write lock lets reads run together
 * while a write runs alone.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CommonUtilDAO {
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;

    /**
     * The read lock covers getProperty and hasProperty and the write lock covers setProperty, so
     * no cache load can run between a write's database update and its cache put.
     */
    private final ReadWriteLock accessLock = new ReentrantReadWriteLock();

    /**
     * The cache is unbounded and has a single segment. Guava caches reject null values, so a key
     * with no stored value is cached as Optional.absent(), and later lookups skip the database
     * until setProperty replaces that entry.
     */
    private Cache<String, Optional<Long>> cache = CacheBuilder.newBuilder().concurrencyLevel(1).build(
            new CacheLoader<String, Optional<Long>>() {
                @Override
                public Optional<Long> load(String key) throws Exception {
                    // Load value from DB
                    try {
                        Long result = null;
                        _ItemSpace db = dbh.get();
                        // find returns -1 for a key that was never added; then the result stays
                        // null and the database is not read.
                        long keyId = stringTables.propKeyDB.find(key);
                        if (keyId != -1) {
                            _Cu buf = _Cu.alloc();
                            buf.append(CommonSchema.E_INDEXING_PROPS);
                            buf.append(keyId);
                            int prefixLength = buf.length();
                            // Reads the first entry under the key-id prefix and takes the long
                            // right after the prefix, matching the layout setProperty writes.
                            result = db.next(buf, prefixLength) ? buf.longAt(prefixLength) : null;
                        }
                        return Optional.fromNullable(result);
                    } catch (IOException e) {
                        throw new DbException(e);
                    }
                }
            });

    public CommonUtilDAO(InfinityDbHandle dbh, CommonStringTables stringTables) {
        this.dbh = dbh;
        this.stringTables = stringTables;
    }

    public void setProperty(String key, long value) throws DbException {
        try {
            accessLock.writeLock().lock();
            // Check if property is already set to requested value
            Optional<Long> cached = cache.asMap().get(key);
            if (cached != null && cached.isPresent() && cached.get() == value) {
                return;
            }
            // Store value in DB
            try {
                _ItemSpace db = dbh.get();
                // Unlike find in the loader, add yields an id even for a key not seen before.
                long keyId = stringTables.propKeyDB.add(key);
                _Cu buf= _Cu.alloc();
                buf.append(CommonSchema.E_INDEXING_PROPS);
                buf.append(keyId);
                int prefixLength= buf.length();
                buf.append(value);
                db.update(buf, prefixLength);
                // Update cache
                cache.asMap().put(key, Optional.of(value));
            } catch (IOException e) {
                throw new DbException(e);
            }
        } finally {
            accessLock.writeLock().unlock();
        }
    }

    public long getProperty(String key, long defaultValue) throws DbException {
        try {
            accessLock.readLock().lock();
            // On a miss the loader runs under the read lock. Anything it throws, such as the
            // DbException wrapping an IOException, arrives wrapped in ExecutionException and is
            // rewrapped as DbException.
            Optional<Long> cached = cache.get(key);
            return cached.isPresent() ? cached.get() : defaultValue;
        } catch (ExecutionException e) {
            throw new DbException(e);
        } finally {
            accessLock.readLock().unlock();
        }
    }

    public boolean hasProperty(String key) throws DbException {
        try {
            accessLock.readLock().lock();
            Optional<Long> cached = cache.get(key);
            return cached.isPresent();
        } catch (ExecutionException e) {
            throw new DbException(e);
        } finally {
            accessLock.readLock().unlock();
        }
    }
}
