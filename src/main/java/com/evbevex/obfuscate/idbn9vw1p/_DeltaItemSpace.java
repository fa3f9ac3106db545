package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The pending changes of a transaction, seen over the items of the database:
 * an item is present when it was inserted here, or is in the database and was
 * not deleted here. The database itself only changes on {@link #applyTo}.
 */
public class _DeltaItemSpace extends _ItemSpace {
    private final _n9vw1pIDB idb;

    /** Pending changes: true for an inserted item, false for a deleted one. */
    private final TreeMap<char[], Boolean> changes = new TreeMap<char[], Boolean>(_n9vw1pIDB.KEY_ORDER);

    /** When set, retrievals ignore the pending changes and read the database. */
    private volatile boolean passThroughRetrievals;

    _DeltaItemSpace(_n9vw1pIDB idb) {
        this.idb = idb;
    }

    public void setPassThroughRetrievals(boolean tf) {
        passThroughRetrievals = tf;
    }

    public boolean isPassThroughRetrievals() {
        return passThroughRetrievals;
    }

    public synchronized void insert(_Cu toInsert) throws IOException {
        if (toInsert.length() > 0)
            changes.put(toInsert.toKey(), Boolean.TRUE);
    }

    public synchronized void delete(_Cu toDelete) throws IOException {
        changes.put(toDelete.toKey(), Boolean.FALSE);
    }

    public synchronized boolean exists(_Cu cu) throws IOException {
        if (passThroughRetrievals)
            return idb.exists(cu);
        Boolean change = changes.get(cu.toKey());
        return change != null ? change.booleanValue() : idb.exists(cu);
    }

    public synchronized int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards,
            boolean lazy) throws IOException {
        if (passThroughRetrievals)
            return idb.move(cu, protectedLength, acceptEqual, forwards, lazy);
        char[] key = cu.toKey();
        // the nearest database item that was not deleted here
        char[] stored = step(idb.items, key, acceptEqual, forwards);
        while (stored != null && Boolean.FALSE.equals(changes.get(stored)))
            stored = step(idb.items, stored, false, forwards);
        // the nearest item inserted here
        Map.Entry<char[], Boolean> e = entry(key, acceptEqual, forwards);
        while (e != null && !e.getValue().booleanValue())
            e = entry(e.getKey(), false, forwards);
        char[] found = stored;
        if (e != null && (found == null
                || (_n9vw1pIDB.KEY_ORDER.compare(e.getKey(), found) < 0) == forwards))
            found = e.getKey();
        return _n9vw1pIDB.moveTo(cu, key, found, protectedLength);
    }

    private static char[] step(java.util.NavigableSet<char[]> set, char[] key, boolean acceptEqual,
            boolean forwards) {
        return forwards ? (acceptEqual ? set.ceiling(key) : set.higher(key))
                : (acceptEqual ? set.floor(key) : set.lower(key));
    }

    private Map.Entry<char[], Boolean> entry(char[] key, boolean acceptEqual, boolean forwards) {
        return forwards ? (acceptEqual ? changes.ceilingEntry(key) : changes.higherEntry(key))
                : (acceptEqual ? changes.floorEntry(key) : changes.lowerEntry(key));
    }

    /**
     * Drops the pending changes.
     */
    public synchronized void reset() throws IOException {
        changes.clear();
    }

    /**
     * Makes the pending changes in the database and drops them here.
     */
    synchronized void applyTo(_n9vw1pIDB db) throws IOException {
        _Cu cu = _Cu.alloc();
        try {
            for (Map.Entry<char[], Boolean> e : changes.entrySet()) {
                cu.setKey(e.getKey());
                if (e.getValue().booleanValue())
                    db.insert(cu);
                else
                    db.delete(cu);
            }
        } finally {
            cu.dispose();
        }
        changes.clear();
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return idb.getMaxDiff(lowerBound, upperBound) + changes.size();
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return 0;
    }

    public int getMaxItemLength() {
        return idb.getMaxItemLength();
    }
}
