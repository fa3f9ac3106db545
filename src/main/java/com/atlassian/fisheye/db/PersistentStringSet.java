/*
 * Implements a java.util.Set of strings on top of InfinityDB, storing each member as a key made of
 * the entity prefix followed by the string. Membership is therefore key existence, and iteration
 * follows the store's key order. Each operation fetches the item space from the handle, works on a
 * temporary _Cu and disposes it in finally, rethrowing IOException as DbException. Nothing is
 * cached: size, isEmpty and toArray read the store on every call. Iteration is handed to an
 * InfDbIterable that is built once over the prefix.
 */
package com.atlassian.fisheye.db;

import com.atlassian.fecru.util.ListIterable;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

public class PersistentStringSet implements Set<String>, ListIterable<String> {
    private InfinityDbHandle dbh;
    private _EntityClass entity;
    /**
     * Owns the prefix cursor allocated in the constructor, which this class never disposes.
     */
    private InfDbIterable<String> iterable;

    public PersistentStringSet(InfinityDbHandle dbh, _EntityClass entity) {
        this.dbh = dbh;
        this.entity = entity;
        _Cu cu = _Cu.alloc(entity);
        // Right after alloc(entity), cu.length() is the prefix length, so elementOffset points at
        // the stored string.
        iterable = new InfDbIterable<String>(dbh, cu, cu.length()) {
            public String getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                return cu.stringAt(elementOffset);
            }
        };
    }

    public boolean add(String value) throws DbException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(entity).append(value);
        try {
            // The exists check follows the Set.add contract: a duplicate returns false and nothing
            // is inserted.
            if (db.exists(cu)) return false;
            db.insert(cu);
            return true;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public boolean addAll(Collection<? extends String> values) throws DbException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try {
            boolean modified = false;
            for (String value : values) {
                // One cursor is cleared and reused for each value. An empty collection returns
                // false, and a value repeated in the input is inserted once.
                cu.clear().append(entity).append(value);
                if (!db.exists(cu)) {
                    db.insert(cu);
                    modified = true;
                }
            }
            return modified;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public ListIterator<String> iterator() {
        return iterable.iterator();
    }

    public ListIterator<String> iteratorFromEnd() {
        return iterable.iteratorFromEnd();
    }

    public void clear() throws DbException {
        try {
            // Deletes every member under the entity prefix in one call.
            dbh.get().deleteSubspace(entity);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean contains(Object o) {
        // A non-String, including null, gives false without touching the store.
        if (o instanceof String) {
            _Cu cu = _Cu.alloc().append(entity).append((String) o);
            try {
                return dbh.get().exists(cu);
            } catch (IOException e) {
                throw new DbException(e);
            } finally {
                cu.dispose();
            }
        } else {
            return false;
        }
    }

    public boolean containsAll(Collection<?> c) {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try {
            for (Object o : c) {
                if (o instanceof String) {
                    // Stops at the first missing or non-String element. An empty collection gives
                    // true.
                    if (!db.exists(cu.clear().append(entity).append((String) o))) return false;
                } else {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public boolean isEmpty() {
        _Cu cu = _Cu.alloc().append(entity);
        int valueOffset = cu.length();
        try {
            // Only needs to find whether any key exists under the prefix, so it avoids the full
            // scan that size does.
            return !dbh.get().first(cu, valueOffset);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public boolean remove(Object o) {
        if (o instanceof String) {
            final String value = (String) o;
            _Cu cu = _Cu.alloc(entity).append(value);
            try {
                _ItemSpace db = dbh.get();
                // Only an actual deletion returns true.
                if (db.exists(cu)) {
                    db.delete(cu);
                    return true;
                }
            } catch (IOException e) {
                throw new DbException(e);
            } finally {
                cu.dispose();
            }
        }
        return false;
    }

    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        for (Object o : c) {
            // |= keeps looping, so every element is removed even after one has already succeeded.
            modified |= remove(o);
        }
        return modified;
    }

    public boolean retainAll(Collection<?> c) {
        throw new NotImplementedException();
    }

    public int size() {
        int count = 0;
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc(entity);
        int valueOffset = cu.length();
        try {
            // Counts by walking every key under the prefix, so the cost grows with the set's size.
            while (db.next(cu, valueOffset)) {
                ++count;
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        return count;
    }

    public Object[] toArray() {
        List<String> values = new ArrayList<String>();
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc(entity);
        int valueOffset = cu.length();
        try {
            while (db.next(cu, valueOffset)) {
                // The string starts at the prefix length, the same offset the iterable uses.
                values.add(cu.stringAt(valueOffset));
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        return values.toArray();
    }

    public <T> T[] toArray(T[] a) {
        List<String> values = new ArrayList<String>();
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc(entity);
        int valueOffset = cu.length();
        try {
            while (db.next(cu, valueOffset)) {
                values.add(cu.stringAt(valueOffset));
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        // Uses List.toArray(T[]): a large enough array is filled, otherwise a new one of the same
        // runtime type is returned.
        return values.toArray(a);
    }
}
